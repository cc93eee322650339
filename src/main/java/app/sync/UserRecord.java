package app.sync;

/**
 *  User entry with cloud properties.
 */
public class UserRecord implements CardEvents
{
	//Cache
	/** User's avatar */
	public String avatarUrl;
	
	/** First name */
	public String firstName;
	
	/** Last name */
	public String lastName;
	
	//Members
	/** General params */
	public ParamsHolder params;
	
	/** Name */
	public String name;
	
	/** Flags */
	public int flags;
	
	/** State */
	public int state;
	
	/** Level */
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
