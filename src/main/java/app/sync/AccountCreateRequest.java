package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

/**
 * Requests the creation of an account.
 */
public class AccountCreateRequest extends BaseRequest
{
	//Members
	/** Client to call back */
	public ResponseListener client;
	
	/** Key ID */
	public String keyId;
	
	/** Data */
	public String data;
	
	/** Secret */
	public String secret;
	
	/** API key */
	public String apiKey;
	
	/** Cached message */
	public String cachedUrl;
	
	/** Response parser */
	public AccountCreateResponseParser parser;
	
	/** Create params  */
	public RuleFilter account;
	
	//Const
	/**
	 * Creates the request for the given session and client.
	 */
	public AccountCreateRequest(MapHost core, ResponseListener callback)
	{
		//Init
		super();
		
		// Both constructors go through init, which sets the client, the apiKey and the parser.
		this.init(core, callback);
	}
	
	//Getters
	/**
	 * @see app.sync.BaseRequest#getMessage()
	 */
	@Override
	public String getMessage() {
		//Build
		if(StringUtils.isEmpty(this.cachedUrl) && this.account != null)
			this.cachedUrl = TimeFormat.serialize(this.account);
		// Built once from account. Without an account this stays null.
		return this.cachedUrl;
	}
	
	//Setters
	/**
	 * @see app.sync.BaseRequest#isReady()
	 */
	@Override
	public boolean isReady()
	{
		//Check
		boolean ret = false;
		// Success needs "ok" with non-empty id and password, and only then is true returned.
		// Otherwise "retry" hands the account back, and errors map to codes: access_denied 3,
		// invalid_argument or serialization_error 2, link_failed or required_argument 4, disabled
		// 9, anything else 1.
		if(this.parser.title.equals("ok") && !StringUtils.isEmpty(this.parser.id) && !StringUtils.isEmpty(this.parser.password))
		{
			//Post ready
			this.client.putString(this.parser.id, this.parser.password);
			ret = true;
		}
		else if(this.parser.title.equals("retry"))
		{
			//Pass payload back
			this.client.setPayload(this.account);
		}
		else if(this.parser.detail.equals("access_denied"))
		{
			//Report error
			this.client.onFlaggedResult(true, 2, new ParamsHolder(3, this.parser.detail, this.parser.hint));
		}
		else if(this.parser.detail.equals("invalid_argument") || this.parser.detail.equals("serialization_error"))
		{
			//Report error
			this.client.onFlaggedResult(true, 2, new ParamsHolder(2, this.parser.detail, this.parser.hint));
		}
		else if(this.parser.detail.equals("link_failed") || this.parser.detail.equals("required_argument"))
		{
			//Report error
			this.client.onFlaggedResult(true, 2, new ParamsHolder(4, this.parser.detail, this.parser.hint));
		}
		else if(this.parser.detail.equals("disabled"))
		{
			//Report error
			this.client.onFlaggedResult(true, 2, new ParamsHolder(9, this.parser.detail, this.parser.hint));
		}
		else
		{
			//Report other error
			this.client.onFlaggedResult(true, 2, new ParamsHolder(1, this.parser.detail, this.parser.hint));
		}
		
		//Return response
		return ret;
	}
	
	//Getters
	/**
	 * @see app.sync.BaseRequest#appendTo(java.lang.StringBuilder)
	 */
	@Override
	public boolean appendTo(StringBuilder buf)
	{
		//Build query
		buf.append("account/create?api_key=");
		// apiKey comes from the session's appKey. keyId, data, secret and type are URL-encoded.
		buf.append(StringUtils.urlEncode(this.apiKey));
		
		//Add inputs
		if(this.keyId != null)
		{
			buf.append("&key_id=");
			buf.append(StringUtils.urlEncode(this.keyId));
		}
		if(this.data != null)
		{
			buf.append("&data=");
			buf.append(StringUtils.urlEncode(this.data));
		}
		if(this.secret != null)
		{
			buf.append("&secret=");
			buf.append(StringUtils.urlEncode(this.secret));
		}
		
		//Try type
		if(this.account != null)
		{
			//Get type
			String type = ((JsonValue)this.account).getString("type");
			// type is added only when the account has a "type" member.
			if(type != null)
			{
				//Add
				buf.append("&type=");
				buf.append(StringUtils.urlEncode(type));
			}
		}
		// Always returns true, with or without optional parameters.
		return true;
	}
	
	//Commands
	/**
	 * @see app.sync.BaseRequest#cancel()
	 */
	@Override
	public void cancel() {
		//Recreate
		this.parser = new AccountCreateResponseParser();
		// A fresh parser drops any partly parsed reply.
		this.request = this.parser;
	}
	
	//Const
	/**
	 * Creates the request for the given session, client and params.
	 */
	public AccountCreateRequest(MapHost core, ResponseListener callback, RuleFilter params)
	{
		//Init
		super();
		
		this.init(core, callback);
		// account is set after init, which leaves it untouched.
		this.account = params;
	}
	/**
	 * Inits the request to the given callback client.
	 */
	public final void init(MapHost core, ResponseListener callback)
	{
		//Infer
		this.client = callback;
		
		//Init fields
		this.apiKey = ((Session2)core).appKey;
		
		//Create parser
		this.parser = new AccountCreateResponseParser();
		// The parser doubles as the base request's reply target.
		this.request = this.parser;
	}
	
	/**
	 * @see app.sync.BaseRequest#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}
	/**
	 * @see app.sync.BaseRequest#getStatus()
	 */
	@Override
	public int getStatus() {
		return 2;
	}
	
	//Inner
	/**
	 * Parses the account create response.
	 */
	public static class AccountCreateResponseParser extends ResponseHolder
	{
		//Members
		/** Created from the response */
		public String id;
		
		/** Created from the response  */
		public String password;
		
		//Const
		/**
		 * Inits to empty fields.
		 */
		public AccountCreateResponseParser()
		{
			//Init
			this.id = "";
			// Empty defaults make isReady's isEmpty checks reject a reply lacking id or password.
			this.password = "";
		}
		
		//Event
		/**
		 * Reads the value of the current key.
		 */
		@Override
		public boolean onValue (int nested, JsonScanner value)
		{
			// Keys are matched at any depth, since nested is not checked.
			if(this.message.equals("result"))
				this.title = value.readStringCopy(true);
			else if(this.message.equals("id"))
				this.id = value.readStringCopy(true);
			else if(this.message.equals("password"))
				this.password = value.readStringCopy(true);
			else if(this.message.equals("time"))
				this.timestamp = value.getLong();
			else if(this.message.equals("error"))
				this.detail = value.readStringCopy(true);
			else if(this.message.equals("error_detail"))
				this.hint = value.readStringCopy(true);
			
			return true;
		}
		/**
		 * Pops the context at the end of the top object.
		 */
		@Override
		public boolean endObject (int depth)
		{
			//Check
			if(1 == depth)
				((JsonParser)this.callback).popContext();
			// Only the end of the top-level object pops this parser.
			return true;
		}
	}
}
