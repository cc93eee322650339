package app.plist;

import com.dd.plist.NSDate;
import com.dd.plist.NSObject;

import java.util.Date;

/**
 * A date. Plist time counts seconds from 2001-01-01 00:00 UTC.
 */
public class DateValue extends Value {

    /** 2001-01-01 00:00 UTC in Java milliseconds. */
    private static final long EPOCH_2001 = 978307200000L;

    public Date date;

    public DateValue(Date date) {
        this.date = date;
    }

    /** The date of a plist time. */
    public static Date fromTime(double seconds) {
        return new Date(Math.round(seconds * 1000) + EPOCH_2001);
    }

    /** The plist time of Java milliseconds. */
    public static double toDouble(long millis) {
        return (millis - EPOCH_2001) / 1000.0;
    }

    @Override
    NSObject toPlist() {
        return new NSDate(date);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateValue && date.equals(((DateValue) other).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
