package app.core;

import app.location.api.Component;

/**
 * Session events as a marker type (SessionListener extends it).
 */
public interface SessionEvents extends Component
{
}
