/*
 * Tracks one image's load state and forwards events through its own bus named "Image". tryFlush
 * returns true at once for states 1 and 2, and a supplied image sets state 2. An empty key clears
 * the image and counts as done. A non-empty key asks the attached image cache to load it, and the
 * call returns false when no cache is set.
 */
package app.sync;

import app.device.StringUtils;
import app.core.Event;
import app.core.EventSource;
import app.location.api.ItemCollection;
import app.location.api.Marker;

public class ImageRequest implements Stateful
{
	public int state;
	public EventBus loader;

	public String key;
	public Marker image;
	public ProviderContext imageCache;

	public String url;
	public int priority = 3;

	public ImageRequest(String key, Marker image)
	{
		this.state = (image != null) ? 2 : 0;
		this.key = key;
		this.image = image;
		StringUtils.log("Image");
		this.loader = new EventBus("Image");
	}

	public ImageRequest()
	{
		this.state = 0;
		StringUtils.log("Image");
		this.loader = new EventBus("Image");
	}

	@Override
	public boolean addListener(Event listener)
	{
		return this.loader.addListener(listener);
	}

	@Override
	public boolean removeListener(Event listener)
	{
		return this.loader.removeListener(listener);
	}

	@Override
	public ItemCollection<Event> getListeners()
	{
		return this.loader.listeners;
	}

	@Override
	public void onEvent(EventSource source, int event, int code, Object extra)
	{
		// Events are dispatched with this request passed along with the original source, so
		// listeners can tell the image from the cache that raised the event.
		EventBus bus = this.loader;
		StringUtils.release(this);
		bus.dispatch(this, source, event, code, extra);

	}

	public boolean tryFlush()
	{
		if ((2 == this.state) || (1 == this.state)) {
			return true;
		}
		
		boolean result = false;
		if (StringUtils.isEmpty(this.key))
		{
			result = true;
			this.image = null;
		}
		else
		{
			if (this.imageCache != null)
			{
				String imageKey = this.key;
				result = ((ImageCache)this.imageCache).loadImage(this, imageKey);
			}
		}
		return result;
	}

	@Override
	public void setProperty(long key, Object value)
	{
		this.loader.values.put(key, value);
	}

}
