package app.net;

/**
 * Receives the text that AsyncLoader.loadData fetched (or served from its cache) for a URL.
 */
public interface DataCallback
{
	void dataLoaded( String data, String url );

	void dataFailed( String message, String url );
}
