// The start (README): Robolectric stands in for the Android host. main() runs this class through
// JUnitCore; it starts the stub servers (feeds on 18088, location sharing on 18089), lets Robolectric
// create TappedApp from the manifest and launch IconViewController, then prints the screen's views
// (with a dialog on top, if one shows) and saves a screenshot (target/start/NN-step.png). Each
// argument is one tap: a home icon's title while the home grid shows, else a view's visible text
// or #id, else a toolbar menu item's title (submenus too); "back" presses Back; "allow"/"deny"
// answer the permission prompt. Toasts, permission prompts and started activities (another app's
// or the app's own, which Robolectric does not show) are printed.
// "sign in"/"cancel" answer the sign-in screen that the app started; Drive's replacement is on 18090.
package start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import drive.DriveServer;
import feeds.FeedServer;
import sync.SyncServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    static File out = new File(System.getProperty("start.out", "target/start"));
    static String toast;
    static ShadowActivity.PermissionsRequest prompt;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader: the taps go over as a property.
        System.setProperty("start.taps", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        HttpServer sync = SyncServer.start(SyncServer.PORT);
        HttpServer drive = DriveServer.start(DriveServer.PORT);
        try {
            String taps = System.getProperty("start.taps");
            // A phone has GPS and telephony; Robolectric's package manager lists neither, and it made TappedApp first.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            TappedApp.hasGps = true;
            TappedApp.isNoTelephony = false;
            IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
            home = show(home, 0, "home");
            int step = 0;
            for (String tap : taps.isEmpty() ? new String[0] : taps.split("\n")) {
                Dialog dialog = dialog();
                if (tap.equals("back") && dialog != null)
                    dialog.onBackPressed();
                else if (tap.equals("back"))
                    home.getOnBackPressedDispatcher().onBackPressed();
                else if (tap.equals("allow") || tap.equals("deny"))
                    answerPermissionPrompt(home, tap.equals("allow"));
                else if (tap.equals("sign in") || tap.equals("cancel"))
                    answerSignIn(home, tap.equals("sign in"));
                else {
                    View view = dialog != null ? null : homeIcon(home, tap);
                    if (view == null)
                        view = find(dialog != null ? dialog.getWindow().getDecorView() : home.getWindow().getDecorView(), tap);
                    MenuItem item = view != null || dialog != null ? null : menuItem(home, tap);
                    // As the toolbar hands a tapped item on: the activity first, then its fragments.
                    if (item != null)
                        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    else if (view == null)
                        throw new IllegalArgumentException("nothing on the screen reads \"" + tap + "\"");
                    else {
                        // A tap lands on the innermost clickable view under the text, or on a list's row.
                        View target = view;
                        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView))
                            target = (View) target.getParent();
                        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                            AdapterView<?> list = (AdapterView<?>) target.getParent();
                            int position = list.getPositionForView(target);
                            list.performItemClick(target, position, list.getItemIdAtPosition(position));
                        } else
                            (target.isClickable() ? target : view).performClick();
                    }
                }
                home = show(home, ++step, tap);
            }
        } finally {
            feeds.stop(0);
            sync.stop(0);
            drive.stop(0);
        }
    }

    /** Answers the app's last permission request as Android's prompt does. */
    static void answerPermissionPrompt(IconViewController home, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Answers the sign-in screen that the app started for a result (FirebaseUI's or Google
     * Sign-In's, stand-ins), as that screen does: signed in, with the screen's result data, or
     * cancelled.
     */
    static void answerSignIn(IconViewController home, boolean signIn) {
        ShadowActivity.IntentForResult screen = shadowOf(home).getNextStartedActivityForResult();
        if (screen == null)
            throw new IllegalArgumentException("no sign-in screen was started");
        Intent data = !signIn ? null
                : screen.intent.getAction().equals("com.firebase.ui.auth.SIGN_IN") ? AuthUI.signInScreen()
                : GoogleSignIn.signInScreen(home);
        shadowOf(home).receiveResult(screen.intent, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The dialog on top: the last shown that still shows. */
    static Dialog dialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                top = dialog;
        return top;
    }

    /** The home grid's icon whose MasterViews title is the given one, while the grid shows. */
    static View homeIcon(IconViewController home, String title) {
        if (home.getSupportFragmentManager().getBackStackEntryCount() > 0)
            return null;
        ObjectArray items = home.configItem;
        for (int i = 0; i < items.size(); i++)
            if (title.equalsIgnoreCase(((Dictionary) items.get(i)).getString("fragmentTitle")))
                return ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(i);
        return null;
    }

    /** The toolbar menu's items, submenus' items included. */
    static List<MenuItem> menuItems(Menu menu, List<MenuItem> items) {
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu())
                menuItems(menu.getItem(i).getSubMenu(), items);
        }
        return items;
    }

    static MenuItem menuItem(IconViewController home, String title) {
        for (MenuItem item : menuItems(home.toolbar.getMenu(), new ArrayList<>()))
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle())))
                return item;
        return null;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equals("#" + idName(view)))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Lets two seconds pass (loads on other threads post back), then prints the views and saves a PNG.
     * Returns the home shown: a season switch recreates it, as Android does.
     */
    static IconViewController show(IconViewController home, int step, String name) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (TappedApp.mainActivity instanceof IconViewController)
            home = (IconViewController) TappedApp.mainActivity;
        System.out.println("== " + step + " " + name);
        for (Intent intent; (intent = shadowOf(home).getNextStartedActivity()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
                System.out.println("started: " + intent.toUri(0));
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
            System.out.println("toast: " + (toast = ShadowToast.getTextOfLatestToast()));
        if (shadowOf(home).getLastRequestedPermission() != prompt && (prompt = shadowOf(home).getLastRequestedPermission()) != null)
            System.out.println("permission prompt (allow/deny): " + Arrays.toString(prompt.requestedPermissions));
        View decor = home.getWindow().getDecorView();
        print(decor, "");
        if (home.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            StringBuilder titles = new StringBuilder("home icons:");
            for (Dictionary item : home.configItem)
                titles.append(" \"").append(item.getString("fragmentTitle")).append('"');
            System.out.println(titles);
        }
        StringBuilder menu = new StringBuilder("menu:");
        for (MenuItem item : menuItems(home.toolbar.getMenu(), new ArrayList<>()))
            menu.append(" \"").append(item.getTitle()).append('"');
        System.out.println(menu);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            print(top, "  ");
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        out.mkdirs();
        File file = new File(out, String.format("%02d-%s.png", step, name.replaceAll("\\W+", "_")));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + file);
        return home;
    }

    static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException unnamed) {
            return String.valueOf(view.getId());
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE)
            return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() > 0)
            line += " #" + idName(view);
        if (view instanceof Checkable)
            line += ((Checkable) view).isChecked() ? " [on]" : " [off]";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line += " \"" + ((TextView) view).getText() + "\"";
        // A WebView draws nothing under Robolectric: what it was given stands in for it.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null)
            line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
            line += " \"" + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*?</style>|<[^>]*>|\\s+", " ").trim() + "\"";
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
