/*
 * Loads text resources by URL and keeps the latest body of each in entries, a list of per-URL maps
 * with the keys url, lastUpdate, delegates, data, connection and loadError. loadData either serves
 * a fresh cached body at once, or queues the caller as a delegate and starts at most one load per
 * URL. A load runs either through FetchTask on the AsyncTask pool or through an OkHttp fetch whose
 * CacheCallback stores the body and calls completeEntry. Both paths end by clearing delegates and
 * connection, so the next stale request starts a new load. One static OkHttp client, built on the
 * first execute, serves every instance.
 */
package app.data;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.CacheDispatcher;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkDispatcher;
import com.android.volley.ResponseDelivery;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import com.welriria.app.TappedApp;

import app.net.DataCallback;
import app.plist.Dictionary;
import app.plist.NumberValue;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class AsyncLoader
{
	/**
	 * Matches a non-breaking space or a newline; loaded bodies have each match replaced by a plain
	 * space, so "a\nb" becomes "a b".
	 */
	public static final Pattern whitespacePattern = Pattern.compile( "[\u00A0\n]" );
	static private final Pattern leadingWhitespacePattern = Pattern.compile( "^\\s+" );
	static final Pattern escapePattern = Pattern.compile( "& " );
	/**
	 * Shared by every AsyncLoader and built lazily by execute; clearCache depends on it already
	 * existing.
	 */
	public static OkHttpClient client;
	public ArrayList<HashMap<String, Object>> entries = new ArrayList< HashMap<String, Object>>();

	/**
	 * Sets up a Volley disk cache in the Volley folder of the app cache directory, then starts one
	 * CacheDispatcher thread and eight NetworkDispatcher threads that share the local cache and
	 * network queues and deliver through a main-looper handler.
	 */
	public AsyncLoader()
	{
		// Instantiate the cache
		File cacheDir = new File( TappedApp.appContext.getCacheDir(), "Volley");

		Cache cache = new DiskBasedCache( cacheDir );

		Network network = new BasicNetwork( new HurlStack() );

		Handler mDelivery;
		mDelivery = new Handler( Looper.getMainLooper() );

		// Delivers responses and errors on the main thread.
		ResponseDelivery mDelivery2 = new ExecutorDelivery( mDelivery );

		AtomicInteger mSequenceGenerator = new AtomicInteger();

		Set<com.android.volley.Request<?>> mCurrentRequests = new HashSet<com.android.volley.Request<?>>();

		PriorityBlockingQueue cacheQueue = new PriorityBlockingQueue();


		PriorityBlockingQueue networkQueue = new PriorityBlockingQueue();
		new ArrayList<Object>();
		NetworkDispatcher[] mNetworkDispatchers = new NetworkDispatcher[ 8 ];

		for ( NetworkDispatcher dispatcher : mNetworkDispatchers )
		{
			if ( dispatcher != null ) dispatcher.quit();
		}

		CacheDispatcher mCacheDispatcher = new CacheDispatcher( cacheQueue, networkQueue, cache, mDelivery2 );
		mCacheDispatcher.start();

		// Create network dispatchers (and corresponding threads) up to the pool size.
		for ( int i = 0; i < mNetworkDispatchers.length; i++ )
		{
			NetworkDispatcher networkDispatcher = new NetworkDispatcher( networkQueue, network, cache, mDelivery2 );
			mNetworkDispatchers[ i ] = networkDispatcher;
			networkDispatcher.start();
		}
	}

	/**
	 * Sends content as the body of an asynchronous POST; MediaType.get throws
	 * IllegalArgumentException for a malformed contentType before anything is sent. The string
	 * reply or an error reaches callback through StringResponseHandler, and the returned Call can
	 * be cancelled.
	 */
	public Call postRequest( String url, String contentType, String content, final Callback callback )
	{
		MediaType ct = MediaType.get( contentType );

		Request.Builder builder = new Request.Builder();
		builder = builder.url( url );

		RequestBody body = RequestBody.create( ct, content );

		builder = builder.method( "POST", body );

		Request request = builder.build();

		return execute( request, new StringResponseHandler( this, callback ) );
	}

	public static void finishRequest(AsyncLoader owner, HashMap data, boolean success)
	{
		owner.completeEntry( data, success);
	}

	/**
	 * Reads defaultRefresh as seconds and returns milliseconds, falling back to defaultSeconds: a
	 * value of 2.5 gives 2500, and a missing key with defaultSeconds 60 gives 60000. Fractions
	 * survive the multiply and are cut only by the long cast.
	 */
	public static long getDefaultRefresh( Dictionary data, long defaultSeconds )
	{
		NumberValue refreshValue = ( NumberValue ) data.map.get( "defaultRefresh" );
		return refreshValue != null ? (long) (refreshValue.value * 1000) : defaultSeconds * 1000;
	}

	/**
	 * Enqueues request on the shared client and returns the Call at once; responseHandler is
	 * invoked later on an OkHttp thread.
	 */
	public final Call execute( Request request, okhttp3.Callback responseHandler )
	{
		// Built once: a 2 MiB HTTP cache in the app cache directory, and connection specs tried in
		// the order modern TLS, compatible TLS, then cleartext, each opened up to all enabled TLS
		// versions and cipher suites.
		if ( client == null )
		{
			okhttp3.Cache cache = new okhttp3.Cache( TappedApp.appContext.getCacheDir(), 2 * 1024 * 1024);

			ConnectionSpec.Builder builder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
			builder.allEnabledTlsVersions();
			builder.allEnabledCipherSuites();
			ConnectionSpec modernTls = builder.build();
			ConnectionSpec compatibleTls = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).allEnabledTlsVersions().allEnabledCipherSuites().build();

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
			ArrayList<ConnectionSpec> arrayList = new ArrayList<ConnectionSpec>();
			arrayList.add( modernTls );
			arrayList.add( compatibleTls );
			arrayList.add( ConnectionSpec.CLEARTEXT );
			clientBuilder.connectionSpecs( arrayList );

			client = clientBuilder.build();
			// Caps concurrently running calls at 12; further enqueued calls wait in the dispatcher
			// until one finishes.
			client.dispatcher().setMaxRequests(12);
		}

		Call call = client.newCall(request);
		call.enqueue(responseHandler);
		return call;
	}

	/**
	 * Issues a GET for url; mode 0 delivers the body to callback as a String, any other mode as a
	 * Bitmap decoded from the bytes.
	 */
	public Call fetch( String url, int mode, final Callback callback )
	{
		Request.Builder builder = new Request.Builder();
		builder = builder.url( url );
		Request request = builder.build();

		return execute( request, new BytesResponseHandler( this, callback, mode ) );
	}

	/**
	 * Serves url to delegate. A stored body is handed over synchronously when it is younger than
	 * refresh milliseconds or when a load is already running. Otherwise the delegate is queued
	 * and, unless a load is running, a new one starts. refresh is unboxed, so it must be non-null.
	 */
	public void loadData(DataCallback delegate, String url, Long refresh )
	{
		boolean startLoad = true;

		HashMap<String, Object> entry = getEntry( url );
		Object data = entry.get( "data" );
		if ( data != null)
		{
			// Example: with refresh 60000 and a last update 45000 ms ago, age is 45000 and the
			// cached body is used; at 90000 ms with no load running, a reload starts.
			long age = System.currentTimeMillis() - ( ( Date ) entry.get( "lastUpdate" ) ).getTime();
			// While a reload is running, the stale body is served and the delegate is not added to
			// delegates, so it will not hear about the newer result.
			if ( age < refresh || entry.get( "connection" ) != null )
			{
				delegate.dataLoaded( ( String ) entry.get( "data" ), url);
				startLoad = false;
			}
		}
		if ( startLoad)
		{
			// loadError exists only while completeEntry or onPostExecute is notifying delegates,
			// so a delegate that calls loadData again from dataFailed fails at once instead of
			// starting another load.
			if ( entry.get( "loadError" ) != null ) delegate.dataFailed( null, ( String ) entry.get( "url" ) );
			else
			{
				ArrayList<DataCallback> delegates = ( ArrayList<DataCallback> ) entry.get( "delegates" );
				// A delegate added twice is called twice; delegates is cleared after each
				// completed load.
				delegates.add( delegate );
				if ( entry.get( "connection" ) == null )
				{
					// Dropping the stale body makes later callers wait for the new load instead of
					// receiving old data.
					entry.remove( "data" );
					// URLs starting with ftp:, and every URL when the resort type is JH, take the
					// FetchTask path; the rest use fetch in mode 0 with a CacheCallback.
					// connection holds the running FetchTask or Call, which is how clearCache
					// finds what to cancel.
					if ( entry.get( "url" ).toString().startsWith( "ftp:" ) || TappedApp.resortType == Resort.JH )
					{
						entry.put( "connection", new FetchTask(null).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, entry ) );
					}
					else
					{
						entry.put( "connection", TappedApp.sessionData.fetch( ( String ) entry.get( "url" ), 0, new CacheCallback( this, entry ) ) );
					}
				}
			}
		}
	}

	/**
	 * Finds the entry whose url equals url by linear search, or appends a new one with lastUpdate
	 * at the epoch and an empty delegates list; it has no data key until a load succeeds.
	 */
	public HashMap<String, Object> getEntry(String url)
	{
		Iterator iterator = this.entries.iterator();

		while ( iterator.hasNext() )
		{
			HashMap<String, Object> entry = ( HashMap<String, Object> ) iterator.next();
			if ( ( ( String ) entry.get( "url" ) ).equals( url ) ) return entry;
		}
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put( "lastUpdate", new Date(0) );
		entry.put( "url", url );
		entry.put( "delegates", new ArrayList<DataCallback>() );
		this.entries.add( entry );
		return entry;
	}

	/**
	 * Finishes an OkHttp-path load. On failure every queued delegate gets dataFailed; on success
	 * CacheCallback has already served them. Either way delegates are cleared and connection
	 * removed, so the next loadData can start a fresh load.
	 */
	public final void completeEntry( HashMap<String, Object> entry, boolean success )
	{
		ArrayList<DataCallback> delegates = ( ArrayList<DataCallback> ) entry.get( "delegates" );

		if ( !success )
		{
			entry.put( "loadError", 1);
			for ( DataCallback delegate : delegates )
			{
				delegate.dataFailed( null, entry.get( "url" ).toString() );
			}
		}
		delegates.clear();
		entry.remove( "connection" );
		entry.remove( "loadError" );
	}

	/**
	 * Cancels every call on the shared client, including calls other loaders started, and every
	 * running FetchTask, then drops all entries so each URL is fetched again.
	 */
	public void clearCache()
	{
		client.dispatcher().cancelAll();
		for ( HashMap<String, Object> entry : this.entries )
		{
			Object connection = entry.get( "connection" );
			if ( connection instanceof AsyncTask ) ( ( AsyncTask ) connection ).cancel( true );
		}

		this.entries = new ArrayList< HashMap<String, Object>>();
	}

	/**
	 * Receives results for fetch and postRequest. onSuccess does nothing by default, but onError
	 * throws UnsupportedOperationException, so a subclass that can receive errors overrides it, as
	 * CacheCallback does.
	 */
	public static class Callback
	{
		public void onError( Exception e )
		{
			throw new UnsupportedOperationException( "Not yet implemented" );
		}

		public void onSuccess( Object responseBody )
		{
		}
	}

	/**
	 * Loads an entry's URL with HttpURLConnection on the AsyncTask thread pool, then on the main
	 * thread stores the decoded text in the entry and notifies its delegates; the entry arrives as
	 * the first execute argument.
	 */
	public class FetchTask extends AsyncTask<HashMap, Integer, String>
	{
		public HashMap<String, Object> entry;

		public FetchTask(CacheCallback callback) {
		}

		/**
		 * Opens url, following up to five 301, 302 or 303 redirects through the Location header
		 * and disconnecting each earlier connection first. Only URLs starting with http or HTTP
		 * have their status checked, so ftp: URLs open directly. Any other status ends the loop
		 * and that connection's stream is returned; an exception there is caught by
		 * doInBackground.
		 */
		public final InputStream openStream( String url ) throws IOException
		{
			URLConnection connection = null;
			boolean redirect;
			int redirectCount = 0;
			do
			{
				if ( connection instanceof HttpURLConnection ) ( ( HttpURLConnection ) connection ).disconnect();
				connection = new URL( url ).openConnection();
				// These 30-second connect and read timeouts apply to every hop.
				connection.setConnectTimeout( 30000 );
				connection.setReadTimeout( 30000 );
				redirect = false;
				if ( url.startsWith( "http" ) || url.startsWith( "HTTP" ) )
				{
					int responseType = ( ( HttpURLConnection ) connection ).getResponseCode();
					if ( responseType != HttpURLConnection.HTTP_OK )
					{
						if ( responseType == HttpURLConnection.HTTP_MOVED_TEMP || responseType == HttpURLConnection.HTTP_MOVED_PERM || responseType == HttpURLConnection.HTTP_SEE_OTHER )
						{
							redirect = true;
							url = connection.getHeaderField( "Location" );
						}
					}
				}
				redirectCount += 1;
			}
			while ( redirect && redirectCount > 0 && redirectCount < 6 && url != null );

			return connection.getInputStream();
		}

		/**
		 * Reads the whole stream into memory and decodes it, returning the trimmed text, or null
		 * on any exception or OutOfMemoryError; null makes onPostExecute report failure.
		 */
		@Override
		public String doInBackground( HashMap[] args )
		{
			this.entry = args[ 0 ];


			String string;
			BufferedInputStream is = null;
			try
			{
				is = new BufferedInputStream( this.openStream( (String) this.entry.get( "url" )) );

				ByteArrayOutputStream os = new ByteArrayOutputStream();

				String charset = "UTF-8";
				byte[] buffer = new byte[ 4000 ];
				// mark(3) lets reset rewind over the two peeked bytes; a byte order mark that is
				// found stays consumed, so it never appears in the text.
				is.mark( 3 );
				is.read( buffer, 0, 2 );
				// A byte order mark selects UTF-16; otherwise the bytes are re-read as UTF-8
				if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) charset = "UTF-16BE";
				else if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) charset = "UTF-16LE";
				else is.reset();

				int count;
				while ( ( count = is.read( buffer ) ) != -1 )
				{
					os.write( buffer, 0, count );
				}
				os.flush();
				os.close();
				is.close();

				// trim turns a whitespace-only body into an empty string, which onPostExecute
				// treats as a failure.
				string = os.toString( charset ).trim();
			}
			catch ( Exception | OutOfMemoryError e )
			{
				e.printStackTrace();
				string = null;
			}
			finally
			{
				if ( is != null ) try { is.close(); } catch ( IOException e ) { }
			}
			return string;
		}

		/**
		 * When clearCache cancels the task, onPostExecute is skipped and only connection is
		 * removed; entry is still null if cancellation came before doInBackground ran.
		 */
		@Override
		public void onCancelled() {
			if ( entry != null) entry.remove( "connection");
		}

		/**
		 * Does for the FetchTask path what CacheCallback.onSuccess and completeEntry do for
		 * OkHttp. A non-empty body is cleaned, stored with the current time and sent to each
		 * delegate, and one delegate's exception does not stop the rest. A null or empty body sets
		 * loadError while every delegate gets dataFailed.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onPostExecute( String body )
		{
			String result = body;
			ArrayList<DataCallback> delegates = ( ArrayList<DataCallback> ) this.entry.get( "delegates" );

			if ( result != null && result.length() > 0)
			{


				boolean hasNbsp = whitespacePattern.matcher( result ).find();
				if ( hasNbsp ) result = whitespacePattern.matcher( result ).replaceAll( " " );

				// Bodies that are neither JSON objects nor CDATA-wrapped have each "& " escaped,
				// so "Fish & Chips" becomes "Fish &amp; Chips".
				if ( !result.startsWith( "{" ) && !result.contains( "<![CDATA[" ) ) result = result.replace( "& ", "&amp; " );

				this.entry.put( "lastUpdate", new Date() );
				this.entry.put( "data", result );

				for ( DataCallback delegate : delegates )
				{
					try { delegate.dataLoaded( result, ( String ) this.entry.get( "url" ) ); }
					catch( Exception e ) { e.printStackTrace(); }
				}
			}
			else
			{
				this.entry.put( "loadError", 1);
				for ( DataCallback delegate : delegates )
				{
					delegate.dataFailed( null, ( String ) this.entry.get( "url" ) );
				}
			}
			delegates.clear();
			this.entry.remove( "connection" );
			this.entry.remove( "loadError" );
		}
	}
}
