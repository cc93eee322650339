/*
 * Component whose constructor ignores both its arguments and stores nothing.
 */
package app.sync;

import app.core.Invite;
import app.location.api.Component;

public class StubRecord implements Component
{
    public StubRecord(String name, Invite invite)
    {
    }
}
