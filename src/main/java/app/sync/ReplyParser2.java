/*
 * Streams a JSON reply into response-holder fields. The top-level result becomes title, and
 * depth-2 time, error and error_detail fill timestamp, detail and hint. When the flags ask for it,
 * the depth-1 "response" and "meta" members are captured as trees through pushed builders.
 * getResult returns the meta tree or an empty object, and overwrites the streamed fields from it
 * only when a meta tree exists.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.JsonTreeBuilder;

public class ReplyParser2 extends ResponseHolder
{
	public boolean wantResponse;
	public boolean wantMeta;
	public JsonTreeBuilder responseLog;
	public JsonTreeBuilder metaLog;

	public ReplyParser2()
	{
		this.wantResponse = false;
		this.wantMeta = false;
	}

	public ReplyParser2(boolean wantResponse, boolean wantMeta)
	{
		this.wantResponse = wantResponse;
		this.wantMeta = wantMeta;
	}

	@Override
	public boolean endObject(int num)
	{
		// Closing depth 1, the top level, pops this holder so the parser's previous context
		// resumes.
		if (1 == num)
		{
			((JsonParser)this.callback).popContext();
		}
		return true;
	}

	@Override
	public boolean onKey(int num, String key)
	{
		this.message = key;
		if (1 == num)
		{
			if (this.message.equals("response"))
			{
				// Without wantResponse no builder is pushed and no tree is kept for the response
				// member; the meta branch works the same way with wantMeta.
				if (this.wantResponse)
				{
					this.responseLog = new JsonTreeBuilder(this.callback, num);
					JsonSource source = this.callback;
					JsonTreeBuilder builder = this.responseLog;
					((JsonParser)source).pushContext(builder);
				}
			}
			else if (this.message.equals("meta"))
			{
				if (this.wantMeta)
				{
					this.metaLog = new JsonTreeBuilder(this.callback, num);
					JsonSource metaSource = this.callback;
					JsonTreeBuilder metaBuilder = this.metaLog;
					((JsonParser)metaSource).pushContext(metaBuilder);
				}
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
			if (this.message.equals("time"))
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

	public RuleFilter getResult()
	{
		RuleFilter meta = null;
		if (this.metaLog != null)
		{
			meta = this.metaLog.root;
		}
		// With no meta tree, the getters below read an empty object, and their results are
		// discarded because the overwrite needs a captured root.
		if (null == meta)
		{
			meta = new JsonValue(2);
		}

		StringUtils.log("time");
		long time = ((JsonValue)meta).getLong("time");
		String errorFromJson = ((JsonValue)meta).getString("error");
		String errorDetail = ((JsonValue)meta).getString("error_detail");
		// Fields read while streaming are overwritten from meta only when a meta tree was captured.
		if (this.metaLog != null && this.metaLog.root != null)
		{
			this.timestamp = time;
			this.detail = errorFromJson;
			this.hint = errorDetail;
		}
		return meta;
	}
}
