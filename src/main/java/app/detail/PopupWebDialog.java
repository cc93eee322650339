/*
 * Shows the web page whose URL is in the fragment's "url" argument, inside an AlertDialog built
 * from a layout that contains a WebView. Its host activity is set in onCreate, before the dialog
 * is built, and the window is resized once the fragment resumes.
 */
package app.detail;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.base.BaseActivity;
import app.drawable.Ids;
import app.drawable.Layouts;
import app.drawable.Styles;

import com.welriria.app.TappedApp;

/**
 * Popup dialog containing a webview to display a URL.
 */

public class PopupWebDialog extends DialogFragment {

    /** web view */
    public WebView webView;

    /** activity */
    public BaseActivity host;

    //==================================================================
    // MARK: creation
    //==================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // inflate the web view layout
        View view = host.getLayoutInflater().inflate(Layouts.popupwebview, null);
        webView = (WebView)view.findViewById(Ids.webView);
        AlertDialog.Builder builder
            = new AlertDialog.Builder(host, Styles.PopupDialog);
        builder.setView(view);
        AlertDialog alert = builder.create();
        // Loading starts before the dialog is shown, and the arguments must contain "url".
        webView.loadUrl(getArguments().getString("url"));
        return alert;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so host is set by the time the layout is inflated.
        host = (BaseActivity)getActivity();
    }

    //==================================================================
    // MARK: fragment lifecycle
    //==================================================================

    @Override
    public void onResume() {
        super.onResume();
        float density = TappedApp.displayDensity;
        // Sets a fixed size in density-scaled pixels once the dialog window exists, e.g. density 2
        // gives 600 by 800 px.
        getDialog().getWindow().setLayout((int)(300F * density), (int)(400 * density));
    }
}
