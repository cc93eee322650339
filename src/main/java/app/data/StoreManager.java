/*
 * Holds the e-store configuration in a lazily created singleton. Construction configures an Apache
 * HttpClient builder for TLS and then runs loadStore. loadStore reads the store plist, picks out
 * productGroups, rewrites each category's startDate and endDate through AppUtils.convertDate, and
 * restores the saved store token from Prefs. The notify constants are action names made unique by
 * the app's package name.
 */
package app.data;

import android.os.AsyncTask;

import com.welriria.app.TappedApp;

import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import cz.msebera.android.httpclient.conn.ssl.DefaultHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLContextBuilder;
import cz.msebera.android.httpclient.conn.ssl.TrustStrategy;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class StoreManager
{
	/**
	 * Each value is the package name followed by a suffix such as ".estoreLoggedIn";
	 * TappedApp.packageName must already be set when this class is first loaded.
	 */
	public static final String notifyEstoreTokenChanged = TappedApp.packageName + ".estoreTokenChanged";
	public static final String notifyEstoreLoggedIn = TappedApp.packageName + ".estoreLoggedIn";
	public static final String notifyEstoreGroupAdded = TappedApp.packageName + ".estoreGroupAdded";
	public static final String notifyEstoreItemAdded = TappedApp.packageName + ".estoreItemAdded";
	public static final String notifyEstoreItemRemoved = TappedApp.packageName + ".estoreItemRemoved";
	public static final String notifyEstoreCartReceived = TappedApp.packageName + ".estoreCartReceived";
	public static final String notifyEstoreCartChanged = TappedApp.packageName + ".estoreCartChanged";
	public static final String notifyEstoreListComplete = TappedApp.packageName + ".estoreListComplete";
	public static final String notifyEstoreUpdated = TappedApp.packageName + ".estoreUpdated";
	public static final String notifyEstorePurchaseOrderReceived = TappedApp.packageName + ".estorePurchaseOrderReceived";
	public static final String notifyEstoreOrderComplete = TappedApp.packageName + ".estoreOrderComplete";
	public static final String notifyEstoreOrderFailed = TappedApp.packageName + ".estoreOrderFailed";
	public static final String notifyEstoreFamilyReceived = TappedApp.packageName + ".estoreFamilyReceived";
	public static final String notifyEstoreReleaseFailed = TappedApp.packageName + ".estoreReleaseFailed";
	public static final String notifyEstoreMissingUser = TappedApp.packageName + ".estoreMissingUser";
	public static final String notifyEstoreErrorBadToken = TappedApp.packageName + ".estoreErrorBadToken";
	public static final String notifyEstoreErrorBadProduct = TappedApp.packageName + ".estoreErrorBadProduct";
	public static final String notifyEstoreErroreBadDate = TappedApp.packageName + ".estoreErroreBadDate";
	public static final String notifyEstoreBadAssignment = TappedApp.packageName + ".estoreBadAssignment";
	public static final String notifyEstoreBadPaymentMethod = TappedApp.packageName + ".estoreBadPaymentMethod";
	public static final String notifyEstoreInvalidRefresh = TappedApp.packageName + ".estoreInvalidRefresh";
	/**
	 * Set by the first getInstance call and reused afterwards.
	 */
	public static StoreManager instance = null;
	public Dictionary store;
	public ObjectArray productGroups;
	public JSONObject storeToken;
	public StoreTask storeTask;
	Dictionary account = new Dictionary();
	private SimpleDateFormat cartItemDateFormat = new SimpleDateFormat("MMddyyyy");
	private SimpleDateFormat passFamilyDateFormat = new SimpleDateFormat("yyy-MM-dd'T'00:00:00");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM d, yyy");

	/**
	 * Any exception while building the TLS context is printed and ignored, so loadStore runs
	 * whether or not the client could be built.
	 */
	public StoreManager()
	{
		try
		{
			final HttpClientBuilder client = HttpClientBuilder.create();
			// DefaultHostnameVerifier checks that the server certificate names the host being
			// connected to.
			client.setSSLHostnameVerifier( new DefaultHostnameVerifier() );
			// With SSLContextBuilder, a false result from isTrusted passes the chain on to the
			// default trust managers, so certificates still need normal validation.
			TrustStrategy trustManager = new TrustStrategy()
			{
				public boolean isTrusted( final X509Certificate[ ] cert, final String authType )
				throws CertificateException
				{
					// Trust no certificate outright
					return false;
				}
			};
			SSLContextBuilder factory = new SSLContextBuilder();
			// A null keystore makes the builder fall back to the platform's default trust store.
			factory.loadTrustMaterial( null, trustManager );
			client.setSSLContext( factory.build() );
			client.build();
		} catch( Exception e ) { e.printStackTrace(); }

		if ( TappedApp.resortType == Resort.BULLER || TappedApp.resortType == Resort.PERISHER || TappedApp.resortType == Resort.HOTHAM || TappedApp.resortType == Resort.FALLSCREEK ) {
		}
		loadStore();
	}

	/**
	 * Creates the instance on first use, which also runs loadStore.
	 */
	public static StoreManager getInstance()
	{
		if ( instance == null ) instance = new StoreManager();
		return instance;
	}

	/**
	 * In summer Estore_summer is tried first and Estore is the fallback; otherwise only Estore is
	 * read. When nothing loads, store becomes null and productGroups and storeToken keep their
	 * earlier values.
	 */
	public void loadStore()
	{
		Dictionary store = null;
		if ( TappedApp.resort.summer ) store = ( Dictionary ) AppUtils.loadPlist( ( File ) null, "Estore_summer" );
		if ( store == null ) store = ( Dictionary ) AppUtils.loadPlist( ( File ) null, "Estore" );
		this.store = store;
		if ( store != null)
		{
			// A loaded store must contain productGroups, and each group productCategories, since
			// both are cast and iterated without null checks.
			this.productGroups = ( ObjectArray ) this.store.map.get( "productGroups" );
			for ( Object o : this.productGroups)
			{
				Dictionary group = (Dictionary) o;
				ObjectArray productCategories = ( ObjectArray ) group.map.get( "productCategories" );
				for ( Object c : productCategories)
				{
					Dictionary category = (Dictionary) c;
					DateValue d = ( DateValue ) category.map.get( "startDate" );
					// Only keys that are present are converted; a category without startDate or
					// endDate keeps that key absent.
					if ( d != null ) category.put( "startDate", new DateValue( AppUtils.convertDate(d.date) ) );
					d = ( DateValue ) category.map.get( "endDate" );
					if ( d != null ) category.put( "endDate", new DateValue( AppUtils.convertDate(d.date) ) );
				}
			}

			this.store.get( "loginURL" );
			this.store.get( "creditCardURL" );
			Dictionary header = ( Dictionary ) this.store.map.get( "headItem" );

			// storeURL must exist; debuggable builds read its testStore entry, others
			// productionStore.
			Dictionary storeUrls = ( Dictionary ) this.store.map.get( "storeURL" );
			if ( TappedApp.isDebuggable ) storeUrls.get( "testStore" );
			else storeUrls.get( "productionStore" );

			String tokenData = Prefs.getString( "storeToken" );

			this.storeToken = null;
			// If the saved string does not parse as a JSON object, the exception is swallowed and
			// storeToken stays null.
			try { this.storeToken = new JSONObject( tokenData ); }
			catch( Exception e ){}

			if ( this.storeToken != null )
			{
				// issuedUtc is expected without a zone suffix: parseUtcDate appends Z and parses
				// it as GMT. An absent field gives an empty string, so "Z" is parsed and the
				// result is null.
				Date issuedUtc = DateParser.parseUtcDate(this.storeToken.optString("issuedUtc"));
			}
		}
	}

	public class StoreTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			throw new AbstractMethodError();
		}
	}
}
