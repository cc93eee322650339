package app.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import app.map.PackedLocation;

public class PlistTest {

    private static final String RESORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict>\n"
            + " <key>resortName</key><string>Sample Mountain</string>\n"
            + " <key>floor</key><integer>1083</integer>\n"
            + " <key>latitude</key><string>44.1359</string>\n"
            + " <key>northRotation</key><real>-12.5</real>\n"
            + " <key>seasonsEnabled</key><true/>\n"
            + " <key>logoEnabled</key><false/>\n"
            + " <key>endDate</key><date>2026-04-19T16:00:00Z</date>\n"
            + " <key>seasonDates</key><array>\n"
            + "  <dict><key>startMonth</key><string>11</string><key>endMonth</key><string>4</string></dict>\n"
            + "  <dict><key>startMonth</key><string>5</string><key>endMonth</key><string>10</string></dict>\n"
            + " </array>\n"
            + "</dict></plist>";

    @Test
    public void readsResortPlistThroughGettersAndKeepsItAsXmlText() throws Exception {
        Dictionary resort = (Dictionary) Value.parse(RESORT.getBytes("UTF-8"));

        assertEquals("Sample Mountain", resort.getString("resortName"));
        assertEquals(1083, resort.getInt("floor"));
        assertEquals(44.1359, ((DictionaryText) resort.map.get("latitude")).doubleValue(), 1e-9);
        assertEquals(-12.5, ((NumberValue) resort.map.get("northRotation")).value, 1e-9);
        assertTrue(resort.getBoolean("seasonsEnabled"));
        assertFalse(resort.getBoolean("logoEnabled"));
        assertEquals(1776614400000L, resort.getDate("endDate").getTime());
        List<String> months = new ArrayList<>();
        for (Dictionary season : (ObjectArray) resort.map.get("seasonDates"))
            months.add(((DictionaryText) season.map.get("startMonth")).intValue() + "-" + season.getInt("endMonth"));
        assertEquals("[11-4, 5-10]", months.toString());

        // Prefs.setJsonValue stores toXml() text, which getJsonValue parses back.
        resort.put("brirotoDuration", 4 * 60 * 60);
        assertEquals(resort, Value.parse(resort.toXml().getBytes("UTF-8")));
    }

    @Test
    public void trackLogIsABinaryPlistOf48BytePointsReadBackAsPackedLocations() throws Exception {
        ObjectArray log = new ObjectArray(2);
        log.items.add(new PackedLocation(DateValue.toDouble(1700000000000L), 44.13, -72.90, 1100.0, 5.0));
        log.items.add(new PackedLocation(DateValue.toDouble(1700000060000L), 44.14, -72.91, 1050.0, 5.0));

        byte[] file = log.toBinary();
        assertEquals("bplist00", new String(file, 0, 8, "US-ASCII"));

        ObjectArray read = (ObjectArray) Value.parse(file);
        assertEquals(2, read.size());
        assertEquals(48, ((BinaryValue) read.get(1)).bytes.length);
        PackedLocation second = new PackedLocation((BinaryValue) read.get(1));
        assertEquals(1700000060000L, DateValue.fromTime(second.time).getTime());
        assertEquals(44.14, second.point.latitude, 1e-12);
        assertEquals(-72.91, second.point.longitude, 1e-12);
        assertEquals(1050.0, second.altitude, 1e-12);
    }

    private static Dictionary item(String name, int level, Date start) {
        Dictionary d = new Dictionary();
        d.put("name", name);
        d.put("level", level);
        d.put("eventStart", start);
        return d;
    }

    private static String names(ObjectArray array) {
        StringBuilder text = new StringBuilder();
        for (Dictionary d : array)
            text.append(d.getString("name")).append(' ');
        return text.toString().trim();
    }

    @Test
    public void fieldComparatorOrdersByNumberThenNameAndByDate() {
        ObjectArray trails = new ObjectArray(4);
        trails.items.add(item("Ripcord", 3, new Date(4000)));
        trails.items.add(item("birch run", 1, new Date(3000)));
        trails.items.add(item("Angel Food", 3, new Date(1000)));
        trails.items.add(item("Sleeper", 1, new Date(2000)));

        Collections.sort(trails.items, new FieldComparator(trails, new String[] { "level", "name" }));
        assertEquals("birch run Sleeper Angel Food Ripcord", names(trails));

        Collections.sort(trails.items, new FieldComparator(trails, new String[] { "eventStart" }));
        assertEquals("Angel Food Sleeper birch run Ripcord", names(trails));
    }

    @Test
    public void absentKeysAndOtherKindsGiveDefaultsAndBadTextDoesNotParse() throws Exception {
        Dictionary d = new Dictionary();
        d.put("count", 7);
        d.put("name", "Lift 7");
        d.put("tags", new Dictionary());
        d.put("trackEnabled", false);

        assertNull(d.getString("missing"));
        assertNull(d.getString("count"));
        assertNull(d.getDate("name"));
        assertEquals(0, d.getInt("tags"));
        assertEquals(0, d.getInt("name"));
        assertEquals(0f, d.getFloat("missing"), 0f);
        assertFalse(d.getBoolean("missing"));
        assertFalse(d.getBoolean("trackEnabled"));
        assertTrue(d.containsKey("trackEnabled"));
        assertArrayEquals(new String[] { "count", "name", "tags", "trackEnabled" }, d.keys());

        // A missing preference reads as empty text, which must throw: TappedApp then falls back
        // to a new configuration and Prefs.getJsonValue gives null.
        try {
            Value.parse("".getBytes());
            fail("empty text parsed");
        } catch (Exception expected) {
        }
    }
}
