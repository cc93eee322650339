package app.data;

import e.b.a.k_2;

import java.util.ArrayList;

/**
 * Base class for item stores keyed by path. pending holds path strings.
 */
public abstract class SyncStore {
    public boolean ready;
    public boolean dirty;
    public final ArrayList<String> pending = new ArrayList<String>();

    public abstract <X extends k_2> X getItem(String path);

    public abstract void setItem(k_2 item, String path);

    public abstract void reload();

    public abstract void removeItem(String path);
}
