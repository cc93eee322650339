package app.sync;

import app.location.api.Component;

/**
 * An image location as the url handlers see it: the whole url (tag), its scheme (label) and its
 * host part (value).
 */
public class LocationPoint implements Component
{
    public String tag;
    public String label;
    public String value;

    public LocationPoint(String url)
    {
        this.tag = url;
    }
}
