package app.sync;

import app.location.api.Component;

/**
 * One viewer of an invite: the viewing user's id and when that user last viewed.
 */
public class ViewerInfo implements Component
{
    public String id;
    public long time;

    public ViewerInfo(String id, long time)
    {
        this.id = id;
        this.time = time;
    }
}
