/*
 * Accumulates an int hash by starting at 17 and, for each added value, multiplying by 37 and
 * adding the value, with overflow wrapping. For example, addInt(5) on a new builder gives 17*37+5
 * = 634.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.Component;

public class HashCodeBuilder implements Component
{
    public HashCodeBuilder()
    {
        multiplier = 37;
        hash = 17;
    }

    public void addDouble(double value)
    {
        addLong(Double.doubleToLongBits(value));
    }

    public void addLong(long value)
    {
        // The high 32 bits are XORed into the low 32 bits before narrowing, so both halves affect
        // the hash.
        addInt((int)(value ^ value >> 32));
    }

    public void addInt(int value)
    {
        hash = hash * multiplier + value;
    }

    public void addString(String value)
    {
        // A null string throws NullPointerException here.
        addInt(value.hashCode());
    }

    public int multiplier;
    public int hash;
}
