package app.core;

import app.location.api.Component;

/**
 * One recipient of a ticket or group invite; app.sync.ShareTarget implements it.
 */
public interface Invite extends Component
{
    /**
     * True when the other invite goes to the same recipient (type, subtype and address).
     */
    boolean isSameAs(Component other);
}
