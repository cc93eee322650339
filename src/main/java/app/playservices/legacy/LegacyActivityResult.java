package app.playservices.legacy;

import app.playservices.api.ApiResult;

/**
 * Result handed to the connection failure callback.
 * */
public class LegacyActivityResult extends ApiResult
{
	public static Class<?> resultClass = null;

	/**
	 * The platform object is not kept; instances carry no data.
	 */
	public LegacyActivityResult(final Object res)
	{
	}
}
