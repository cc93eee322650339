package app.sync;

import app.location.api.Component;

/**
Keeps the offset between the local clock and the server clock.
*/

public class ServerClock implements Component
{
public boolean synced = false;
//added to the local clock to get the server time
public long offsetMillis = 0;

public long createdAt = System.currentTimeMillis();
//when touch() was last called
public long lastTouch = System.currentTimeMillis();

//how many times touch() was called
public int count = 0;

/**
 * With offsetMillis 2000 and a local clock at 10000, this returns 12000. It equals local time
 * until synced.
 */
public long serverTime()
	{return System.currentTimeMillis() + offsetMillis;}

public void touch()
	{
	lastTouch = System.currentTimeMillis();
	++count;
	}
}
