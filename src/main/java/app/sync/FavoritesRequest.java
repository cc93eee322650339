/*
 * Fetches the users/self/favorites path as a batch route and streams its JSON reply into a
 * FavoritesResponse. The response keeps the top-level result, and at depth 2 the version, time,
 * error and error detail. It builds a tree for the "data" member. isReady merges that tree and
 * version into the favorites manager when the result is "ok". cancel replaces the response with a
 * fresh one.
 */
package app.sync;

import app.location.api.RuleFilter;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.JsonTreeBuilder;

public class FavoritesRequest extends BaseRequest
{
	public MapHost host;
	public FavoritesResponse response;

	public static class FavoritesResponse extends ResponseHolder
	{
		public RuleFilter data;
		public String version;
		public JsonTreeBuilder logger;

		public FavoritesResponse()
		{
			super();
		}

		@Override
		public boolean endObject(int num)
		{
			// Closing depth 2 publishes the captured data tree. Closing depth 1 pops this holder
			// so the parser's enclosing context resumes.
			if (2 == num)
			{
				if (this.logger != null)
				{
					this.data = this.logger.root;
				}
			}
			else if (1 == num)
			{
				((JsonParser)this.callback).popContext();
			}
			return true;
		}

		@Override
		public boolean onKey(int num, String key)
		{
			this.message = key;
			if (2 == num)
			{
				// A "data" key at depth 2 starts a tree builder and pushes it, so that value's
				// events build the tree rather than reaching onValue.
				if (this.message.equals("data"))
				{
					this.logger = new JsonTreeBuilder(this.callback, num);
					JsonSource source = this.callback;
					JsonTreeBuilder builder = this.logger;
					((JsonParser)source).pushContext(builder);
				}
			}
			return true;
		}

		@Override
		public boolean onValue(int num, JsonScanner scanner)
		{
			if (1 == num)
			{
				if (this.message.equals("result"))
				{
					this.title = scanner.readStringCopy(true);
				}
			}
			else if (2 == num)
			{
				if (this.message.equals("version"))
				{
					this.version = scanner.readStringCopy(false);
				}
				else if (this.message.equals("time"))
				{
					this.timestamp = scanner.getLong();
				}
				else if (this.message.equals("error"))
				{
					this.detail = scanner.readStringCopy(true);
				}
				else if (this.message.equals("error_detail"))
				{
					this.hint = scanner.readStringCopy(true);
				}
			}
			return true;
		}
	}

	public FavoritesRequest(MapHost session)
	{
		this.host = session;
		this.response = new FavoritesResponse();
		this.request = this.response;
	}

	@Override
	public int compareRoute(RouteRequest anotherTask)
	{
		// Two favorites requests compare as 4; any other kind of request compares as 0.
		if (!(anotherTask instanceof FavoritesRequest)) {
			return 0;
		}
		return 4;
	}

	@Override
	public void cancel() {
		this.response = new FavoritesResponse();
		this.request = this.response;
	}

	@Override
	public boolean appendTo(StringBuilder data)
	{
		data.append("users/self/favorites");
		return false;
	}

	@Override
	public boolean isReady()
	{
		// The merge runs only on "ok", with -1 as its third argument; any other result just
		// returns false.
		if (this.response.title.equals("ok"))
		{
			((Session2)this.host).getFavoritesManager().mergeOperations(this.response.data, this.response.version, -1L);
			return true;
		}
		return false;
	}

}
