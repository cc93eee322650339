package com.welriria.apis;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welriria.R;
import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.plist.Dictionary;

import java.net.URLEncoder;

/**
 * A Fragment which displays a full HTML View.
 */
public class WebViewController extends Fragment {
    // Arguments
    public static final String kZoom = "zoom",
                               kHandoff = "handoff";
    // Log tag and content keys
    public static final String LOG_TAG = "WebView",
                                kString = "string",
                                kMessage = "message",
                                kURL = "url";
    /**
     * Created with "rotatable" set and installed as the fragment arguments by the constructor, so
     * the factory methods write into this same bundle; onCreateView re-reads it from
     * getArguments(), which also covers a recreated fragment.
     */
    public Bundle args = new Bundle();
    public BaseActivity host;
    public WebView wView;

    /**
     * Factory method to create a new instance of this Fragment with the given arguments.
     *
     * @param url HTML URL to load.
     * @param pageTitle Title of the page.
     */
    public static WebViewController newInstance(String url, String pageTitle) {
        // Instantiate the fragment
        WebViewController frag = new WebViewController();
        // getArguments() is never null here because the constructor already called setArguments.
        Bundle args = frag.getArguments();
        args.putString(kURL, url);
        args.putString("pageTitle", pageTitle);
        return frag;
    }

    /**
     * Factory method to create a new instance of this Fragment with the given arguments.
     *
     * @param encoded HTML String to load.
     * @param pageTitle Title of the page.
     */
    public static WebViewController newInstanceWithString(String encoded, String pageTitle) {
        WebViewController frag = new WebViewController();
        Bundle args = frag.getArguments();
        args.putString(kString, encoded);
        args.putString("pageTitle", pageTitle);
        return frag;
    }
    
    /**
     * Only the URL is copied from the dictionary, so pageTitle stays unset and the tracked screen
     * name in onStart reads "Web Page: null".
     */
    public static WebViewController newInstance(Dictionary info) {
        WebViewController frag = new WebViewController();
        Bundle args = frag.getArguments();
        args.putString(kURL, info.getString(kURL));
        return frag;
    }

    public WebViewController() {
        args.putBoolean("rotatable", true);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.host = (BaseActivity)getActivity();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // On the home screen any menu items are removed; elsewhere the menu is left as inflated.
        if (host.isHomeScreen()) menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragview_web, container, false);
        args = getArguments();
        // None of the factory methods set kZoom, so zoom is on unless a caller adds the key
        // itself.
        final boolean zoom = args.getBoolean(kZoom, true);
        // Without this call the fragment's onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true);

        // Configure the WebView
        wView = rootView.findViewById(R.id.webview);
        WebSettings wSettings = wView.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setLoadsImagesAutomatically(true);
        wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        wSettings.setSupportZoom(zoom);
        wSettings.setBuiltInZoomControls(zoom);
        wSettings.setLoadWithOverviewMode(true);
        wSettings.setDomStorageEnabled(true);
        wView.setWebChromeClient(new WebChromeClient());
        wView.setWebViewClient(new PageClient());

        /*
         * Attempt to load the WebView with what we have been passed.
         */
        if (savedInstanceState != null)
            wView.restoreState(savedInstanceState);
        else if (args.getString(kString) != null)
            wView.loadDataWithBaseURL(null, AppUtils.mainStyle + args.getString(kString), "text/html", "utf-8", null);
        else {
            // Reached only when there is no saved state and no HTML string.
            String urlString = args.getString(kURL);

            if (urlString != null) {
                Intent actionIntent;
                Uri localContentUri;

                // Handle the url string...
                if (!urlString.contains("://"))
                    urlString = "http://" + urlString; // Turn regular urls into http scheme urls.
                else if (urlString.startsWith("dynamic://"))
                    urlString = TappedApp.resort.getDirectionsUrl();
                else if (urlString.startsWith("file://")) {
                    // Try to correct file URIs whenever possible.
                    if (!urlString.matches(".*\\.[a-z0-9]*$"))
                        urlString = urlString + ".html";
                    else if (urlString.endsWith(".pdf")) {
                        // Handle PDFs with a native viewer. Don't call WebKit.
                        actionIntent = new Intent(Intent.ACTION_VIEW);
                        localContentUri = AppUtils.getFileUri("pdfs", urlString.substring(7), args.getString("pageTitle") + ".pdf");

                        if (localContentUri != null) {
                            actionIntent.setDataAndType(localContentUri, "application/pdf");
                            actionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try {
                                startActivity(actionIntent);
                            } catch (ActivityNotFoundException im) {
                                Toast.makeText(host, "Unable to display PDF document", Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(host, "Unable to display PDF document", Toast.LENGTH_SHORT).show();

                        // Since the webview has no content, back out of the fragment.
                        host.fragmentManager.popBackStack();
                        // No view is returned because the fragment has already been popped and has
                        // nothing to show.
                        return null;
                    }
                }

                if (TappedApp.isNetworkAvailable() || urlString.startsWith("file://")) {
                    // Set only for URL loads; HTML strings keep the default viewport.
                    wView.getSettings().setUseWideViewPort(true);

                    // Show remote PDFs through Google's document viewer.
                    if (urlString.endsWith(".pdf")) {
                        try {
                            urlString = "http://docs.google.com/viewer?embedded=true&url="
                                    + URLEncoder.encode(urlString, "UTF-8");
                        } catch (Exception im) {
                            im.printStackTrace();
                        }
                    }

                    wView.loadUrl(urlString);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so the WebView is still usable when it is blanked.
        wView.loadUrl(""); // Unload any webpage and stop running scripts & video
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        wView.onPause();
        // Hides the spinner that onPageStarted showed, so pausing mid-load does not leave it
        // visible.
        TappedApp.toggleSpinner(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        wView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle filled here is what onCreateView passes to restoreState, and that takes
        // priority over the arguments.
        wView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both values come from the argument bundle, so a string-based page logs "Web URL: null".
        TappedApp.trackScreen(String.format("Web Page: %s", args.getString("pageTitle")),
                String.format("Web URL: %s", args.getString(kURL)), null);
    }

    /**
     * Non-static so it can use the fragment's host, args and startActivity.
     */
    public class PageClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // A resource flag chooses between refusing every invalid certificate outright and
            // asking the user.
            if (TappedApp.appContext.getResources().getBoolean(R.bool.cancelLoadOnSSLError))
                handler.cancel();
            else {
                // Let the user decide whether to continue past the invalid certificate.
                AlertDialog.Builder builder = new AlertDialog.Builder(host);

                builder.setMessage("A Security Certificate is Invalid");
                // The handler is resumed from the dialog buttons: Continue proceeds with the load
                // and Cancel aborts it.
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { handler.proceed(); }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) { handler.cancel(); }
                });
                builder.create().show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Only logs. The WebView is left to show whatever it does for a failed load.
            Log.e("Error", description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Store links leave the WebView. The intent is tried, and the fragment is popped
            // whether or not an app handled it. Returning true keeps the WebView from trying to
            // load the scheme itself.
            if (url.startsWith("market:")) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(url));
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException im) {
                    Log.e(LOG_TAG, "No activity to handle " + url);
                }
                host.fragmentManager.popBackStack();
                return true;
            }
            // Every other URL is loaded by the WebView in place.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // An empty string shows the spinner; null, as in onPageFinished and onPause, hides it.
            TappedApp.toggleSpinner("");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hide the loading panel
            TappedApp.toggleSpinner(null);

            // Show a pending message once the page has loaded
            if (args.containsKey(kMessage)) {
                AppUtils.showAlert(host, 0, "", args.getString(kMessage));
                args.remove(kMessage); // Prevent the message from slipping into subsequent loads
            }
        }
    }
}
