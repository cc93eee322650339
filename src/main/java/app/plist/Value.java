package app.plist;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Base of the plist values: dictionaries, arrays, text, numbers, dates and data. Values are
 * Serializable, so a whole tree can be put in a Bundle. Reading and writing plist files hands on
 * to dd-plist; its objects are converted to and from these classes.
 */
public abstract class Value implements Serializable {

    /** The dd-plist object with the same content. */
    abstract NSObject toPlist();

    /** The value as XML plist text. */
    public String toXml() {
        return toPlist().toXMLPropertyList();
    }

    /** The value as a binary plist. */
    public byte[] toBinary() throws IOException {
        return BinaryPropertyListWriter.writeToArray(toPlist());
    }

    /** Parses an XML, binary or ASCII plist; input that holds none (empty text too) throws. */
    public static Value parse(byte[] bytes) throws Exception {
        return read(PropertyListParser.parse(bytes));
    }

    public static Value parse(InputStream in) throws Exception {
        return read(PropertyListParser.parse(in));
    }

    public static Value parse(File file) throws Exception {
        return read(PropertyListParser.parse(file));
    }

    private static Value read(NSObject object) throws PropertyListFormatException {
        if (object == null)
            throw new PropertyListFormatException("no property list");
        return fromPlist(object);
    }

    private static Value fromPlist(NSObject object) {
        if (object instanceof NSDictionary) {
            Dictionary dict = new Dictionary();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
                dict.map.put(entry.getKey(), fromPlist(entry.getValue()));
            return dict;
        }
        if (object instanceof NSArray) {
            NSObject[] items = ((NSArray) object).getArray();
            ObjectArray array = new ObjectArray(items.length);
            for (NSObject item : items)
                array.items.add(fromPlist(item));
            return array;
        }
        if (object instanceof NSString)
            return new DictionaryText(((NSString) object).getContent());
        if (object instanceof NSNumber)
            return new NumberValue((NSNumber) object);
        if (object instanceof NSDate)
            return new DateValue(((NSDate) object).getDate());
        if (object instanceof NSData) {
            BinaryValue data = new BinaryValue();
            data.bytes = ((NSData) object).bytes();
            return data;
        }
        return null;
    }
}
