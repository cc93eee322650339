package app.sync;

import app.core.Background;

/**
 * The data of a session event that carries a server message.
 */
public interface EventRecord
{
    Background getBackground();
}
