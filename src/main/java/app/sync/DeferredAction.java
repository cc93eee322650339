package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.location.api.Component;

/**
 * Event delivery that is posted to the handler of the session and
 * performed later.
 */

public class DeferredAction implements Listener2 {

  public Event target;
  public int what;
  public int arg;
  public Component data;

  public DeferredAction(Event target, int what, int arg, Component data)
  {
    this.target = target;
    this.what = what;
    this.arg = arg;
    this.data = data;
  }

  public void invoke(EventSource source)
  {
    target.onEvent(source,what,arg,data);
  }

  /**
   * source must be a Session2. The action runs later on the session's main handler, not during
   * this call.
   */
  public static void post(EventSource source, Event target, int what, int arg, Component data)
  {
    DeferredAction action = new DeferredAction(target,what,arg,data);
    Session2 session = (Session2) source;

    session.mainHandler.handler.post(
    new DeferredActionTask(source,action));
  }

  /**
   * Task that performs the action if the session is still running.
   */

  public static class DeferredActionTask implements Runnable {

    public EventSource target;
    public Listener2 action;

    public DeferredActionTask(EventSource target, Listener2 action)
    {
      this.target = target;
      this.action = action;
    }

    public void run()
    {
      EventSource v = target;

      Session2 session = (Session2) v;

      // An action whose session stopped before it ran is dropped without being delivered.
      if (session.started) {
        ((DeferredAction) action).invoke(v);
      }
    }
  }

}
