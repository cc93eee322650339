package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {

    @Test
    public void feedTimesInEachZoneFormReadAsTheSameInstant() {
        long noonUtc = DateParser.parseDate("2026-12-16T12:00:00Z").getTime();
        assertEquals(noonUtc, DateParser.parseDate("2026-12-16T07:00:00-05:00").getTime());  // NOAA's DWML form
        assertEquals(noonUtc, DateParser.parseDate("2026-12-16T07:00:00-0500").getTime());
        assertEquals(noonUtc, DateParser.parseUtcDate("2026-12-16T12:00:00").getTime());
        assertNull(DateParser.parseDate("December 16"));
    }
}
