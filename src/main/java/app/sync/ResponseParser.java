/*
 * Parses a batch reply whose per-request entries sit at depth 4, moving each answered request from
 * the head of pending to done. The top-level result and the depth-2 time, error and error_detail
 * are kept in fields. A depth-2 "logging" object is captured as a tree and read for file and
 * debug. At depth 5 the current request's own response holder is pushed so it parses that
 * request's body.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.JsonTreeBuilder;
import app.gogo.session.json.NoOpJsonHandler;

public class ResponseParser extends NoOpJsonHandler
{
	public RouteRequest current;
	public SortableVector<RouteRequest> pending;
	public SortableVector<RouteRequest> done;
	public JsonSource output;
	public String result;
	public String error;
	public String errorDetail;
	public long time;
	public String file;
	public String debug;
	public String name;
	public JsonTreeBuilder logger;

	public ResponseParser(SortableVector<RouteRequest> pending, SortableVector<RouteRequest> done, JsonSource output)
	{
		this.pending = pending;
		this.done = done;
		this.output = output;
		// Fields start as empty strings and zero, so they hold values before any reply value
		// arrives.
		StringUtils.init();
		this.result = "";
		this.error = "";
		this.errorDetail = "";
		this.time = 0L;
	}

	@Override
	public boolean onKey(int depth, String key)
	{
		this.name = key;
		
		if (2 == depth)
		{
			if (this.name.equals("logging"))
			{
				this.logger = new JsonTreeBuilder(this.output, depth);
				JsonSource source = this.output;
				JsonTreeBuilder builder = this.logger;
				((JsonParser)source).pushContext(builder);
			}
		}
		return true;
	}

	@Override
	public boolean endObject(int num)
	{
		// The logging tree is read only when its root has type 2. It is then dropped so a later
		// logging key starts a fresh tree.
		if (2 == num)
		{
			if (this.logger != null)
			{
				JsonValue value = (JsonValue)this.logger.root;
				if (2 == value.type)
				{
					StringUtils.log("file");
					this.file = value.getString("file");
					this.debug = value.getString("debug");
				}
				this.logger = null;
			}
		}
		else if (4 == num)
		{
			// Each entry is tied to the pending head when it opens, so the reply entries must come
			// in the same order as pending. Closing an entry moves that head to done.
			if (this.current != null)
			{
				this.done.addElement(this.current);
				this.pending.removeElementAt(0);
				this.current = null;
			}
		}
		return true;
	}

	@Override
	public boolean startObject(int num)
	{
		if (4 == num)
		{
			this.current = this.pending.elementAt(0);
		}
		else if (5 == num)
		{
			BaseRequest req = (BaseRequest)this.current;
			ResponseHolder holder = req.request;
			JsonSource source = this.output;
			holder.callback = source;
			// Example: an object opening at depth 5 gives depth 5 - 4 = 1, so the holder treats
			// the request's body as its own top level.
			int depth = num - 4;
			holder.setDepth(depth);
			((JsonParser)this.output).pushContextAt(holder, depth);
		}
		return true;
	}

	@Override
	public boolean onValue(int depth, JsonScanner scanner)
	{
		if (1 == depth)
		{
			if (this.name.equals("result"))
			{
				this.result = scanner.readStringCopy(true);
			}
		}
		else if (2 == depth)
		{
			if (this.name.equals("time"))
			{
				this.time = scanner.getLong();
			}
			else if (this.name.equals("error"))
			{
				this.error = scanner.readStringCopy(true);
			}
			else if (this.name.equals("error_detail"))
			{
				this.errorDetail = scanner.readStringCopy(true);
			}
		}
		else if (4 == depth)
		{
			// A depth-4 "code" value is stored in the current request's startTime field.
			if (this.name.equals("code"))
			{
				BaseRequest request = (BaseRequest)this.current;
				long code = scanner.getLong();
				request.startTime = code;
			}
		}
		return true;
	}
}
