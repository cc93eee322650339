/*
 * Holds a session, a listener and a last-update time that starts at zero.
 */
package app.sync;

import app.location.api.Component;

public class ServerSession implements Component
{
  public MapHost session;
  public Listener2 listener;
  public long lastUpdate = 0;
}
