/*
 * Keeps a set of viewers with unique ids, held both in an ordered vector and in a map by id; the
 * two must stay in step. Adds and removes go through addViewer and removeViewer. When a caller is
 * given, these fire event 27 to listeners through an EventBus, with id 1 for an add and 2 for a
 * removal. mergeViewers folds in another instance's viewers and can drop the ones that instance
 * lacks.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.core.Event;
import app.location.api.RuleFilter;
import java.util.Enumeration;
import java.util.Vector;

public class InviteViewers implements EventSink
{
  public SortableVector<ViewerInfo> viewers = new SortableVector<ViewerInfo>();

  public RuleFilter listener;
  public EventBus helper;

  public SynchronizedMap<String,ViewerInfo> viewersByName = new SynchronizedMap<String,ViewerInfo>();

  public InviteViewers()
  {
    StringUtils.trace("InviteViewers");
    this.helper = new EventBus("InviteViewers");
  }

  /**
   * Returns false for an id already present and only moves the existing entry's time forward when
   * the new time is later. In that case the new object is not stored.
   */
  public boolean addViewer(app.core.EventSource caller, ViewerInfo nu)
  {
    String key = nu.id;

    ViewerInfo old = viewersByName.get(key);

    if (old != null)
    {
      // keep the newer time on the existing entry
      if (nu.time > old.time)
        old.time = nu.time;

      return false;
    }

    viewers.addElement(nu);
    viewersByName.put(key, nu);

    if (caller != null)
      onEvent(caller, 27, 1, nu);

    return true;
  }

  public void removeViewer(app.core.EventSource caller, ViewerInfo remove)
  {
    String key = remove.id;

    ViewerInfo existing = viewersByName.get(key);

    // An id that is not present is ignored.
    if (existing == null)
      return;

    // an older entry does not remove a newer one
    if (remove.time < existing.time)
      return;

    viewers.removeElement(existing);
    viewersByName.remove(key);

    if (caller != null)
      onEvent(caller, 27, 2, existing);
  }

  /**
   * With pruneUnseen, a snapshot of the current ids is taken first. Each incoming id that was
   * already present is struck from the snapshot, and the ids left over are removed. For example,
   * local {a,b} merged with incoming {b,c}: c is added, b is kept, and a is removed.
   */
  public void mergeViewers(app.core.EventSource caller, EventSink aMap, boolean pruneUnseen)
  {
    SynchronizedMap<String,ViewerInfo> prune = viewersByName;

    if (pruneUnseen)
    {
      prune = new SynchronizedMap<String,ViewerInfo>();
      int count = viewers.size();

      for (int i = 0; i < count; i++)
      {
        ViewerInfo elem = viewers.elementAt(i);
        prune.put(elem.id, elem);
      }
    }

    // aMap must be an InviteViewers.
    Vector src = ((InviteViewers)aMap).viewers;
    int copyCount = src.size();
    for (int i = 0; i < copyCount; i++)
    {
      ViewerInfo nu = (ViewerInfo)src.elementAt(i);
      boolean added = addViewer(caller, nu);

      if (pruneUnseen && !added)
      {
        prune.remove(nu.id);
      }
    }

    // whatever is left in the prune map was not in the merged set
    if (pruneUnseen)
    {
      for (Enumeration oldViewers = prune.keys(); oldViewers.hasMoreElements();)
      {
        ViewerInfo removeMe = prune.get((String)oldViewers.nextElement());
        removeViewer(caller, removeMe);
      }
    }
  }

  @Override
  public void setProperty(long key, Object val)
  {
    helper.values.put(key, val);
  }

  @Override
  public boolean addListener(app.core.Event l)
  {
    return helper.addListener(l);
  }

  @Override
  public boolean removeListener(app.core.Event l)
  {
    return helper.removeListener(l);
  }

  @Override
  public void onEvent(app.core.EventSource caller, int type, int id, Object payload)
  {
    StringUtils.checkOwner(this);
    helper.dispatch(this, caller, type, id, payload);
  }

  @Override
  public ItemCollection<Event> getListeners()
  {
    return helper.listeners;
  }
}
