package app.plist;

import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text value. The numeric readers parse the leading number of the text and give 0 when there
 * is none.
 */
public class DictionaryText extends Value {

    private static final Pattern NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    public String text;

    public DictionaryText(String text) {
        this.text = text;
    }

    public int intValue() {
        return (int) doubleValue();
    }

    public float floatValue() {
        return (float) doubleValue();
    }

    public double doubleValue() {
        Matcher m = NUMBER.matcher(text);
        return m.find() ? Double.parseDouble(m.group().trim()) : 0;
    }

    @Override
    NSObject toPlist() {
        return new NSString(text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DictionaryText && text.equals(((DictionaryText) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
