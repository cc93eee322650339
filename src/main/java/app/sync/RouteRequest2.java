/*
 * Requests a route between a directions task's origin and destination from the given host, and
 * reports the outcome back to that task. The optional provider comes from the overlay's data
 * element at construction. handleResponse needs result "ok" and a response summary, then records
 * the duration and, when a line is present, the decoded shape. onComplete completes the task with
 * these values or cancels it.
 */
package app.sync;

import app.device.HttpConnection;
import app.device.StringUtils;
import app.location.api.Coordinates;
import app.location.api.RuleFilter;
import java.util.Hashtable;

public class RouteRequest2 extends HttpJob
{
	public NavListener progress;
	public UserSession shape;
	public long duration;
	public String host;
	public String tag;
	public String provider;
	public boolean ok;

	public RouteRequest2(String host, RuleFilter overlay, String token, NavListener progress)
	{
		this.host = host;
		this.tag = token;
		this.progress = progress;
		this.duration = 0L;
		this.ok = false;
		StringUtils.log("data");
		RuleFilter data = ((JsonValue)overlay).getElement("data");
		if (data != null)
		{
			this.provider = ((JsonValue)data).getString("provider");
		}
	}

	@Override
	public void onComplete()
	{
		super.onComplete();

		if (this.ok)
		{
			((DirectionsTask)this.progress).complete(((DirectionsTask)this.progress).timeout, this.duration, this.shape);
		}
		else
		{
			((DirectionsTask)this.progress).cancel();
		}
	}

	@Override
	public void onCancelled()
	{
		((DirectionsTask)this.progress).cancel();
	}

	@Override
	public int scheduleRetry(int status)
	{
		return -1;
	}

	@Override
	public boolean hasValidResponse(int status, int length) {
		return (200 == status) && (0 != length);
	}

	@Override
	public void handleResponse()
	{
		// Each early return leaves ok false, so onComplete cancels the task. ok becomes true only
		// once a summary is found.
		if (!this.succeeded) {
			return;
		}
		String body = ((HttpConnection)this.request).getResponseString();
		if (StringUtils.isEmpty(body))
		{
			return;
		}

		RuleFilter json = TimeFormat.parse(body);
		if (json == null)
		{
			return;
		}

		StringUtils.log("result");
		String result = ((JsonValue)json).getString("result");
		if (StringUtils.isEmpty(result) || !result.equals("ok"))
		{
			return;
		}

		RuleFilter response = ((JsonValue)json).getElement("response");
		if (response == null)
		{
			return;
		}

		RuleFilter summary = ((JsonValue)response).getElement("summary");
		if (summary == null)
		{
			return;
		}

		this.ok = true;
		// The distance is narrowed to int and stored as the shape's state, so it is kept only when
		// a line exists.
		int distance = (int)((JsonValue)summary).getLong("distance");
		Hashtable values = ((JsonValue)summary).members;
		// traffic_time is used when the summary has that key, otherwise travel_time. A summary
		// with no members map also uses travel_time. Example: traffic_time 900 and travel_time 700
		// give 900.
		long dur = (values == null ? false : values.containsKey("traffic_time")) ? ((JsonValue)summary).getLong("traffic_time") : ((JsonValue)summary).getLong("travel_time");
		this.duration = dur;
		RuleFilter line = ((JsonValue)response).getElement("line");
		if (line != null)
		{
			String points = ((JsonValue)line).getString("points");
			this.shape = LocationList.parsePoints(points);
			((LocationList)this.shape).setCapacity(4);
			((LocationList)this.shape).state = distance;
		}
	}

	@Override
	public void prepareRequest()
	{
		StringBuilder builder = new StringBuilder(256).append("https://");
		builder.append(this.host);
		builder.append("/v2/maps/route");

		Coordinates origin = ((DirectionsTask)this.progress).origin;
		builder.append("?start=");
		builder.append(origin.latitude());
		builder.append(',');
		builder.append(origin.longitude());

		Coordinates destination = ((DirectionsTask)this.progress).destination;
		builder.append("&end=");
		builder.append(destination.latitude());
		builder.append(',');
		builder.append(destination.longitude());

		if (!StringUtils.isEmpty(this.provider))
		{
			builder.append("&provider=");
			builder.append(this.provider);
		}

		builder.append("&travel_mode=");

		// Modes 1, 2, 3 and 5 map to drive, cycle, walk and transit; any other mode falls back to
		// drive.
		switch (((DirectionsTask)this.progress).mode) {
			case 1:
				builder.append("drive");
				break;
			case 3:
				builder.append("walk");
				break;
			case 2:
				builder.append("cycle");
				break;
			case 5:
				builder.append("transit");
				break;
			default:
				builder.append("drive");
				break;
		}


		String url = builder.toString();

		((HttpConnection)this.request).setUrl(url);
		HttpJob.addAuthorization(this.request, this.tag);
	}
}
