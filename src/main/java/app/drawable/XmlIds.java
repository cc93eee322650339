/*
 * Holds four ascending int ids: file_paths and pw_provider_paths are inline constants, and the two
 * preferences_ fields are blank finals set in the static block.
 */
package app.drawable;

/** XML resource ids. */
@SuppressWarnings("all")
public final class XmlIds {
    public static final int file_paths=2131951616;
    public static final int preferences_main;
    public static final int preferences_refresh;
    public static final int pw_provider_paths=2131951620;

    static {
        preferences_main=2131951618;
        preferences_refresh=2131951619;
    }
}
