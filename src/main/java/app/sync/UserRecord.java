package app.sync;

/**
 *  User entry with cloud properties: one linked account as users/self/linked_accounts lists it
 *  (type, id, username, displayname, status, auth_enabled).
 */
public class UserRecord implements CardEvents
{
	//Cache
	/** User's avatar */
	public String avatarUrl;
	
	/** User name at the account's provider */
	public String username;
	
	/** Display name */
	public String displayName;
	
	/** Provider type */
	public String type;
	
	//Members
	/** General params */
	public ParamsHolder params;
	
	/** Name: the account's id */
	public String name;
	
	/** Flags: auth_enabled, 1 true, 2 false, 0 not sent */
	public int flags;
	
	/** State: status, 1 ok, 2 refresh_required, 0 not sent */
	public int state;
	
	/** Level: the kind of record (2 for a linked account) */
	public int level;
	
	//Const
	/**
	 * Inits to zero state.
	 */
	public UserRecord(String name)
	{
		//Infer
		this.name = name;
		// Only the name is supplied. Flags, state and level all start at zero.
		this.flags = 0;
		this.state = 0;
		this.level = 0;
	}
}
