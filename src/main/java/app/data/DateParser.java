/*
 * Parses timestamps with a format chosen from the string's tail, and returns null after printing
 * the stack trace when parsing fails; null input also gives null because its exception is caught.
 */
package app.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateParser
{
	public static final SimpleDateFormat plainFormat = new SimpleDateFormat( "yyy-MM-dd'T'HH:mm:ssZ" );
	public static final SimpleDateFormat zoneFormat = new SimpleDateFormat( "yyy-MM-dd'T'HH:mm:ssXXX" );
	public static final SimpleDateFormat utcFormat;

	static
	{
		utcFormat = new SimpleDateFormat( "yyy-MM-dd'T'HH:mm:ss'Z'" );
		utcFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
	}

	public static Date parseUtcDate( String string )
	{
		return parseDate( string + "Z" );
	}

	public static Date parseDate( String dateString )
	{
		Date result = null;
		try
		{
			// A trailing Z selects utcFormat in GMT, a colon third from the end as in +10:00
			// selects zoneFormat, and anything else, such as +1000, goes to plainFormat.
			if ( dateString.lastIndexOf( 'Z' ) == dateString.length() - 1 )
			{
				result = utcFormat.parse( dateString );
			}
			else if ( dateString.lastIndexOf( ':' ) == dateString.length() - 3 )
			{
				result = zoneFormat.parse( dateString );
			}
			else
			{
				result = plainFormat.parse( dateString );
			}
		}
		catch( Exception e ){ e.printStackTrace(); }

		return result;
	}
}
