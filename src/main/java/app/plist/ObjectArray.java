package app.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A plist array. It iterates as dictionaries, the common case: loops that hold other values
 * iterate as Object.
 */
public class ObjectArray extends Value implements Iterable<Dictionary> {

    public ArrayList<Value> items;

    public ObjectArray(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public ObjectArray(ArrayList<Value> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public Value get(int index) {
        return items.get(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Dictionary> iterator() {
        return (Iterator<Dictionary>) (Iterator<?>) items.iterator();
    }

    @Override
    NSObject toPlist() {
        NSArray array = new NSArray(items.size());
        for (int i = 0; i < items.size(); i++)
            array.setValue(i, items.get(i).toPlist());
        return array;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectArray && items.equals(((ObjectArray) other).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
