package app.plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist dictionary. The typed getters give null, 0 or false when the key is absent or holds a
 * value of another kind; the numeric ones also read numbers written as text.
 */
public class Dictionary extends Value {

    public HashMap<String, Value> map = new LinkedHashMap<>();

    public Dictionary() {
    }

    public Value get(String key) {
        return map.get(key);
    }

    /** Stores a Value as it is; a String, Number, Boolean, Date or byte[] is wrapped. */
    public void put(String key, Object value) {
        Value v;
        if (value instanceof Value)
            v = (Value) value;
        else if (value instanceof String)
            v = new DictionaryText((String) value);
        else if (value instanceof Boolean)
            v = new NumberValue((Boolean) value);
        else if (value instanceof Double || value instanceof Float)
            v = new NumberValue(((Number) value).doubleValue());
        else if (value instanceof Number)
            v = new NumberValue(((Number) value).longValue());
        else if (value instanceof Date)
            v = new DateValue((Date) value);
        else if (value instanceof byte[]) {
            BinaryValue data = new BinaryValue();
            data.bytes = (byte[]) value;
            v = data;
        } else {
            map.remove(key);
            return;
        }
        map.put(key, v);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    public String[] keys() {
        return map.keySet().toArray(new String[0]);
    }

    public String getString(String key) {
        Value v = map.get(key);
        return v instanceof DictionaryText ? ((DictionaryText) v).text : null;
    }

    public int getInt(String key) {
        return (int) number(key);
    }

    public long getLong(String key) {
        return (long) number(key);
    }

    public float getFloat(String key) {
        return (float) number(key);
    }

    /** True for a true or non-zero number and for the text "true", "yes" or a non-zero number. */
    public boolean getBoolean(String key) {
        Value v = map.get(key);
        if (v instanceof DictionaryText) {
            String text = ((DictionaryText) v).text;
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))
                return true;
        }
        return number(key) != 0;
    }

    private double number(String key) {
        Value v = map.get(key);
        if (v instanceof NumberValue)
            return ((NumberValue) v).value;
        if (v instanceof DictionaryText)
            return ((DictionaryText) v).doubleValue();
        return 0;
    }

    public Date getDate(String key) {
        Value v = map.get(key);
        return v instanceof DateValue ? ((DateValue) v).date : null;
    }

    /** A new dictionary holding the same values. */
    public Dictionary copy() {
        Dictionary copy = new Dictionary();
        copy.map.putAll(map);
        return copy;
    }

    @Override
    NSObject toPlist() {
        NSDictionary dict = new NSDictionary();
        for (Map.Entry<String, Value> entry : map.entrySet())
            dict.put(entry.getKey(), entry.getValue().toPlist());
        return dict;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dictionary && map.equals(((Dictionary) other).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
