package app.plist;

import com.dd.plist.NSData;
import com.dd.plist.NSObject;

/**
 * A data value. Subclasses (app.map.PackedLocation) fill {@link #bytes} themselves.
 */
public class BinaryValue extends Value {

    public byte[] bytes;

    public BinaryValue() {
    }

    @Override
    NSObject toPlist() {
        return new NSData(bytes);
    }
}
