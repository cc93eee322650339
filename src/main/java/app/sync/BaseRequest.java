/*
 * Base for route requests whose URL and group key are the title and hint of the shared holder in
 * request; the RouteRequest callbacks return fixed defaults, and build joins scheme, host and
 * path.
 */
package app.sync;

import app.device.StringUtils;

public abstract class BaseRequest implements RouteRequest
{
public ResponseHolder request;

public long startTime;

public BaseRequest() {}

public String getUrl() {return request.title;}
public String getGroupKey() {return request.hint;}

@Override
public boolean isAvailable()
	{return false;}
@Override
public int getStatus()
	{return 0;}
@Override
public String getMessage()
	{return null;}
@Override
public boolean update(boolean success, int delta)
	{return true;}
@Override
public int compareRoute(RouteRequest jp2)
	{return 0;}

public static String build
(boolean secure, final String host, RouteRequest request)
	{
	//build the request
	StringBuilder wd = new StringBuilder(256);
	// With a null host only the request's own path is returned, without a scheme.
	if (null != host)
		{
		String s2 = "https://";
		if (secure)
			{
			StringUtils.checkKey("https://");
			}
		else
			{
			StringUtils.checkKey("http://");
			s2 = "http://";
			}
		wd.append(s2);
		wd.append(host);
		}
	boolean hasQuery = request.appendTo(wd);
	if (Log2.effectiveLevel() <= 2)
		{
		// appendTo's result picks '&' after an existing query or '?' to start one.
		wd.append(hasQuery ? '&' : '?');
		wd.append("warnings=true");
		}
	return wd.toString();
	}
}
