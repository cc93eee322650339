package app.plist;

import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * An integer, real or boolean value. The number is kept in {@link #value}; the kind decides how
 * it is written back to a plist.
 */
public class NumberValue extends Value {

    public double value;

    private final int kind;

    public NumberValue(int value) {
        this((long) value);
    }

    public NumberValue(long value) {
        this.value = value;
        this.kind = NSNumber.INTEGER;
    }

    public NumberValue(double value) {
        this.value = value;
        this.kind = NSNumber.REAL;
    }

    public NumberValue(boolean value) {
        this.value = value ? 1 : 0;
        this.kind = NSNumber.BOOLEAN;
    }

    /** Reads "yes"/"no", "true"/"false" or a number. */
    public NumberValue(String text) {
        this(new NSNumber(text));
    }

    NumberValue(NSNumber number) {
        this.value = number.doubleValue();
        this.kind = number.type();
    }

    public boolean booleanValue() {
        return value != 0;
    }

    @Override
    NSObject toPlist() {
        if (kind == NSNumber.BOOLEAN)
            return new NSNumber(value != 0);
        if (kind == NSNumber.INTEGER)
            return new NSNumber((long) value);
        return new NSNumber(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumberValue && value == ((NumberValue) other).value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        if (kind == NSNumber.BOOLEAN)
            return String.valueOf(value != 0);
        if (kind == NSNumber.INTEGER)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }
}
