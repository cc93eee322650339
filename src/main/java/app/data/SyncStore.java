package app.data;

import app.plist.Value;

import java.util.ArrayList;

/**
 * Base class for item stores keyed by path. pending holds path strings.
 */
public abstract class SyncStore {
    public boolean ready;
    public boolean dirty;
    /** True for the cloud stores: their logs are only reliably at hand with a connection. */
    public boolean requiresNetwork;
    public final ArrayList<String> pending = new ArrayList<String>();

    public abstract <X extends Value> X getItem(String path);

    public abstract void setItem(Value item, String path);

    public abstract void reload();

    public abstract void removeItem(String path);
}
