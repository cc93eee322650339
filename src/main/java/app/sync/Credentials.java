package app.sync;

import app.location.api.Component;

/**
 * Holds no state, and the constructor discards all six arguments.
 */
public class Credentials implements Component
{
	//Const
	/**
	 * Takes the given fields without storing them.
	 */
	public Credentials(String clientId, String clientSecret, String redirectUrl, String scope, String autoId, String autoSecret)
	{
	}
}
