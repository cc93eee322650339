package app.core;

import app.location.api.Component;

/**
 * One recipient of a ticket or group invite; app.sync.ShareTarget implements it.
 */
public interface Invite extends Component
{
}
