package app.plist;

import java.util.Comparator;

/**
 * Orders dictionaries by the given keys in turn: numbers by value, text ignoring case, dates in
 * time order. A missing key, or one that holds a dictionary, array or data, sorts first.
 */
public class FieldComparator implements Comparator<Value> {

    private final String[] keys;

    public FieldComparator(ObjectArray array, String[] keys) {
        this.keys = keys;
    }

    @Override
    public int compare(Value first, Value second) {
        for (String key : keys) {
            Value a = ((Dictionary) first).map.get(key);
            Value b = ((Dictionary) second).map.get(key);
            int result;
            if (a instanceof NumberValue && b instanceof NumberValue)
                result = Double.compare(((NumberValue) a).value, ((NumberValue) b).value);
            else if (a instanceof DictionaryText && b instanceof DictionaryText)
                result = ((DictionaryText) a).text.compareToIgnoreCase(((DictionaryText) b).text);
            else if (a instanceof DateValue && b instanceof DateValue)
                result = ((DateValue) a).date.compareTo(((DateValue) b).date);
            else
                result = Boolean.compare(sortable(a), sortable(b));
            if (result != 0)
                return result;
        }
        return 0;
    }

    private static boolean sortable(Value v) {
        return v instanceof NumberValue || v instanceof DictionaryText || v instanceof DateValue;
    }
}
