/*
 * Completes an OkHttp-path load for one AsyncLoader entry. A non-empty String body is cleaned the
 * way FetchTask cleans its text, stored with the current time and sent to the entry's delegates.
 * finishRequest then closes the entry, as a success only when the body was non-empty; errors close
 * it as failed.
 */
package app.data;

import app.net.DataCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CacheCallback extends AsyncLoader.Callback
{
	public final AsyncLoader owner;
	public final HashMap entryData;

	public CacheCallback( AsyncLoader owner, HashMap entry )
	{
		this.owner = owner;
		this.entryData = entry;
	}

	@Override
	public void onSuccess(Object body)
	{
		String result = (String) body;
		if ( result.length() > 0 )
		{
			ArrayList delegates = ( ArrayList ) this.entryData.get( "delegates" );

			boolean hasNbsp = AsyncLoader.whitespacePattern.matcher( result ).find();
			if ( hasNbsp ) result = AsyncLoader.whitespacePattern.matcher( result ).replaceAll( " " );

			// Text that is neither JSON nor CDATA gets each bare "& " escaped to "&amp; " so
			// markup parsing accepts it.
			if ( !result.startsWith( "{" ) && !result.contains( "<![CDATA[" ) ) result = result.replace( "& ", "&amp; " );

			this.entryData.put( "lastUpdate", new Date() );
			this.entryData.put( "data", result );

			for ( Object o : delegates )
			{
				DataCallback delegate = ( DataCallback ) o;
				// A throwing delegate is logged and skipped, so the others are still served and
				// finishRequest still runs.
				try { delegate.dataLoaded( result, ( String ) this.entryData.get( "url" ) ); }
				catch( Exception e ) { e.printStackTrace(); }
			}
		}
		AsyncLoader.finishRequest( this.owner, this.entryData, result.length() > 0);
	}

	@Override
	public void onError( Exception e )
	{
		AsyncLoader.finishRequest( this.owner, this.entryData, false);
	}
}
