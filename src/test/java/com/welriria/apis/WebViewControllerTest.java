package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.SslErrorHandler;

import androidx.fragment.app.Fragment;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.drawable.Ids;
import app.plist.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    IconViewController home;

    Fragment shown() {
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    @Test
    public void aWebIconLoadsItsPageAndAnInvalidCertificateStopsTheLoad() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        int icon = 0;
        while (!"DiningTitle".equals(((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("baseTitle")))
            icon++;
        ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        WebViewController page = (WebViewController)shown();
        assertEquals("http://localhost:18088/dining.html", shadowOf(page.wView).getLastLoadedUrl());
        assertEquals(TappedApp.getStringResource("DiningTitle"), home.toolbar.getTitle());

        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        shadowOf(page.wView).getWebViewClient().onReceivedSslError(page.wView, handler, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void textPagesTakeTheAppStyleRemotePdfsTheDocumentViewerAndMissingLocalPdfsBackOut() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        home.showFragment(WebViewController.newInstanceWithString("<p>Torchlight parade</p>", "Events"));
        assertEquals(AppUtils.mainStyle + "<p>Torchlight parade</p>", shadowOf(((WebViewController)shown()).wView).getLastLoadDataWithBaseURL().data);

        home.showFragment(WebViewController.newInstance("http://localhost:18088/map.pdf", "Map"));
        assertEquals("http://docs.google.com/viewer?embedded=true&url=http%3A%2F%2Flocalhost%3A18088%2Fmap.pdf",
                shadowOf(((WebViewController)shown()).wView).getLastLoadedUrl());

        home.showFragment(WebViewController.newInstance("file://nothere.pdf", "Missing"));
        assertEquals("Map", ((WebViewController)shown()).getArguments().getString("pageTitle"));
        assertEquals("Unable to display PDF document", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoreLinkWithNoStoreAppIsTakenWithoutACrash() {
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        home.showFragment(WebViewController.newInstanceWithString("<p>Get the app</p>", "Apps"));
        WebViewController page = (WebViewController)shown();
        shadowOf(home.getApplication()).checkActivities(true);  // no app takes market: links
        assertTrue(shadowOf(page.wView).getWebViewClient().shouldOverrideUrlLoading(page.wView, "market://details?id=com.welriria"));
    }
}
