/*
 * Access-request loader callback; the dialog argument is unused and errors are ignored.
 */
package app.detail;

import app.data.AsyncLoader;

public class AccessCallback extends AsyncLoader.Callback
{
    public AccessCallback(AccessDialog accessDialog)
    {
    }

    @Override
    public void onError(Exception e)
    {
    }
}
