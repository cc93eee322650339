// The start (README): Robolectric stands in for the Android host. main() runs this class through
// JUnitCore; it starts the stub servers (feeds on 18088, location sharing on 18089, Drive on 18090),
// lets Robolectric create TappedApp from the manifest and launch IconViewController, then prints the
// screen's views (with a dialog on top, if one shows) and saves a screenshot (target/start/NN-step.png).
// Each argument is one tap: a home icon's title while the home grid shows, else a view's visible text
// or #id, else a toolbar menu item's title (submenus too); "back" presses Back; "allow"/"deny"
// answer the permission prompt. The rest is the phone's part: "gps LAT,LON[,ALT]" a GPS fix,
// "open URL" a tapped link, "push TEXT|JSON" a push, "touch X,Y"/"hold X,Y" a touch at a point of
// the screenshot, "type TEXT" the keyboard, "pick NAME" the contacts app's answer to a pick, "sign in"
// or "cancel" the sign-in screen's answer. With "-" alone the taps are read from standard input, one
// a line. Services and the app's own activities that the app starts are created and run as Android
// does; toasts, permission prompts and other apps' activities are printed.
package start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import drive.DriveServer;
import feeds.FeedServer;
import sync.SyncServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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
    static Application app;
    /** The activities shown, the home first: the last is on top and takes the taps. */
    static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The running services, one per class, and the activities started since the last print. */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    static final List<String> started = new ArrayList<>();
    /** What the app started for a result (another app's screen), waiting for its answer. */
    static final List<Intent> waiting = new ArrayList<>();
    static int startId;
    /** Work that WorkManager has run and the start has printed. */
    static final Set<UUID> workDone = new HashSet<>();

    /** The phone's contacts (name, phone number, e-mail): a person's phone row is data/2i+1, the e-mail row data/2i+2. */
    static final String[][] PEOPLE = {
            {"Ann Example", "(802) 555-0100", "ann@example.com"},
            {"Bob Example", "(802) 555-0101", "bob@example.com"},
            {"Cat Example", "(802) 555-0102", "cat@example.com"}};

    /** The phone's contacts provider, as much as a picked row's query needs. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            int id = Integer.parseInt(uri.getLastPathSegment()) - 1;
            String[] person = PEOPLE[id / 2];
            MatrixCursor row = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = columns[i].equals(ContactsContract.Data.DATA1) ? person[1 + id % 2]
                        : columns[i].equals(ContactsContract.Data.MIMETYPE) ? (id % 2 == 0 ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        : columns[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? person[0] : null;
            row.addRow(values);
            return row;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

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
            app = RuntimeEnvironment.getApplication();
            // A phone has GPS (switched on), telephony, contacts and a messaging app; Robolectric's package manager lists none, and it made TappedApp first.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            // The messaging app takes text messages and shared text.
            ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
            IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
            smsto.addDataScheme("smsto");
            smsto.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, smsto);
            IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            text.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, text);
            TappedApp.hasGps = true;
            TappedApp.isNoTelephony = false;
            activities.add(Robolectric.buildActivity(IconViewController.class).setup());
            show(0, "home");
            int step = 0;
            BufferedReader input = taps.equals("-") ? new BufferedReader(new InputStreamReader(System.in)) : null;
            List<String> given = taps.isEmpty() || input != null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(taps.split("\n")));
            for (String tap; (tap = input != null ? input.readLine() : given.isEmpty() ? null : given.remove(0)) != null; ) {
                if (tap.isBlank())
                    continue;
                try {
                    tap(tap.trim());
                } catch (IllegalArgumentException wrong) {
                    if (input == null)
                        throw wrong;
                    System.out.println(wrong.getMessage());  // typed: the next line can do better
                }
                show(++step, tap.trim());
            }
        } finally {
            feeds.stop(0);
            sync.stop(0);
            drive.stop(0);
        }
    }

    static Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    static void tap(String tap) throws Exception {
        Activity top = top();
        Dialog dialog = dialog();
        String command = tap.split(" ")[0], rest = tap.substring(command.length()).trim();
        if (tap.equals("back") && dialog != null)
            dialog.onBackPressed();
        else if (tap.equals("back"))
            top.onBackPressed();
        else if (tap.equals("allow") || tap.equals("deny"))
            answerPermissionPrompt(top, tap.equals("allow"));
        else if (command.equals("gps"))
            gps(rest.split(","));
        else if (command.equals("open"))
            open(rest);
        else if (command.equals("push"))
            push(rest);
        else if (command.equals("touch") || command.equals("hold"))
            touch(rest.split(","), command.equals("hold"));
        else if (command.equals("type"))
            type(rest);
        else if (command.equals("pick"))
            pick(rest);
        else if (tap.equals("sign in") || tap.equals("cancel"))
            answerSignIn(tap.equals("sign in"));
        else {
            View view = dialog != null ? null : homeIcon(top, tap);
            if (view == null)
                view = find(dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView(), tap);
            MenuItem item = view != null || dialog != null ? null : menuItem(top, tap);
            // As the toolbar hands a tapped item on: the activity first, then its fragments; a collapsed action view expands.
            if (item != null)
                ((MenuBuilder) ((IconViewController) top).toolbar.getMenu()).performItemAction(item, 0);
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
    }

    /** The GPS provider reports a fix, stamped with the app's clock. */
    static void gps(String[] values) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(values[0].trim()));
        fix.setLongitude(Double.parseDouble(values[1].trim()));
        if (values.length > 2)
            fix.setAltitude(Double.parseDouble(values[2].trim()));
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** A tapped link goes to the activity whose intent filter takes it. */
    static void open(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        if (info == null)
            throw new IllegalArgumentException("no activity opens " + url);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        launch(view);
    }

    /** A push, as the push SDK delivers one: to the extension that the manifest names. */
    static void push(String text) throws Exception {
        JSONObject payload = text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("title", text);
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.pushwoosh.notification_service_extension");
        NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(name).getDeclaredConstructor().newInstance();
        if (!extension.onMessageReceived(new PushMessage(payload)))
            started.add("push left to the notification bar: " + payload);
    }

    /** A tap or a long press at a point of the screenshot: touch events to the window under it. */
    static void touch(String[] point, boolean hold) {
        float x = Float.parseFloat(point[0].trim()), y = Float.parseFloat(point[1].trim());
        View window = top().getWindow().getDecorView();
        Dialog dialog = dialog();
        if (dialog != null) {  // the screenshot draws a dialog in the middle
            View top = dialog.getWindow().getDecorView();
            x -= (window.getWidth() - top.getWidth()) / 2f;
            y -= (window.getHeight() - top.getHeight()) / 2f;
            window = top;
        }
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The keyboard types into the focused text field, else the first empty one shown. */
    static void type(String text) {
        Dialog dialog = dialog();
        View window = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View field = window.findFocus();
        if (!(field instanceof EditText))
            field = emptyField(window);
        if (field == null)
            throw new IllegalArgumentException("no text field to type into");
        field.requestFocus();
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    static EditText emptyField(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = emptyField(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The contacts app answers the pick that the app started for a result: the person's row of the kind asked for. */
    static void pick(String name) {
        Intent pick = answer(Intent.ACTION_PICK);
        int person = 0;
        while (!PEOPLE[person][0].toLowerCase().startsWith(name.toLowerCase()))
            if (++person == PEOPLE.length)
                throw new IllegalArgumentException("no contact named " + name + " (" + Arrays.deepToString(PEOPLE) + ")");
        boolean email = ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(pick.getData());
        Uri row = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(2 * person + (email ? 2 : 1)));
        shadowOf(top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
    }

    /**
     * Answers the sign-in screen that the app started for a result (FirebaseUI's or Google
     * Sign-In's, stand-ins), as that screen does: signed in, with the screen's result data, or
     * cancelled.
     */
    static void answerSignIn(boolean signIn) {
        Intent screen = answer("com.firebase.ui.auth.SIGN_IN", "com.google.android.gms.auth.GOOGLE_SIGN_IN");
        Intent data = !signIn ? null
                : screen.getAction().equals("com.firebase.ui.auth.SIGN_IN") ? AuthUI.signInScreen()
                : GoogleSignIn.signInScreen(top());
        shadowOf(top()).receiveResult(screen, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The last screen with one of these actions that the app started for a result and that has not answered yet. */
    static Intent answer(String... actions) {
        for (int i = waiting.size() - 1; i >= 0; i--)
            if (Arrays.asList(actions).contains(waiting.get(i).getAction()))
                return waiting.remove(i);
        throw new IllegalArgumentException("no " + String.join(" or ", actions) + " screen is waiting for an answer");
    }

    /** Runs the services and the app's own activities that the app started or stopped, as Android does. */
    @SuppressWarnings("unchecked")
    static void host() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf())
                services.remove(name).destroy();
        for (ShadowActivity.IntentForResult request; (request = shadowOf(top()).getNextStartedActivityForResult()) != null; )
            waiting.add(request.intent);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                launch(intent);
            else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
                started.add("started: " + describe(intent));
        // An activity that finished gives the screen back to the one below it.
        while (activities.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> gone = activities.remove(activities.size() - 1);
            gone.pause();
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            below.restart().resume();
            gone.stop().destroy();
        }
    }

    /** An intent as a URI, with the extras that a URI leaves out (a chooser's intent, attachments). */
    static String describe(Intent intent) {
        String text = intent.toUri(0);
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                if (value instanceof Intent)
                    text += "\n  " + key + ": " + describe((Intent) value);
                else if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean))
                    text += "\n  " + key + ": " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        return text;
    }

    /** Launches one of the app's activities over the one on top (a single-top one on top takes the intent). */
    @SuppressWarnings("unchecked")
    static void launch(Intent intent) {
        try {
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            if (below.get().getClass().getName().equals(info.name) && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                below.newIntent(intent);
                return;
            }
            below.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent).create();
            if (next.get().isFinishing()) {  // done in onCreate: shows nothing
                next.destroy();
                below.resume();
                return;
            }
            next.start().postCreate(null).resume().visible();
            below.stop();
            activities.add(next);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the app's last permission request as Android's prompt does. */
    static void answerPermissionPrompt(Activity top, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null)
            throw new IllegalArgumentException("no permission prompt shows");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The dialog on top: the last shown that still shows, but for one of an activity below the top one. */
    static Dialog dialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (dialog.isShowing() && (context == top() || !(context instanceof Activity)))
                top = dialog;
        }
        return top;
    }

    /** The home grid's icon whose MasterViews title is the given one, while the grid shows. */
    static View homeIcon(Activity top, String title) {
        if (!(top instanceof IconViewController) || ((IconViewController) top).getSupportFragmentManager().getBackStackEntryCount() > 0)
            return null;
        ObjectArray items = ((IconViewController) top).configItem;
        for (int i = 0; i < items.size(); i++)
            if (title.equalsIgnoreCase(((Dictionary) items.get(i)).getString("fragmentTitle")))
                return ((ViewGroup) top.findViewById(Ids.iconView)).getChildAt(i);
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

    static MenuItem menuItem(Activity top, String title) {
        if (top instanceof IconViewController)
            for (MenuItem item : menuItems(((IconViewController) top).toolbar.getMenu(), new ArrayList<>()))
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
     * Lets two seconds pass (loads on other threads post back; the host runs what the app started),
     * then prints the views of the activity on top and saves a PNG.
     */
    static void show(int step, String name) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
            Thread.sleep(100);
        }
        Activity top = top();
        System.out.println("== " + step + " " + name);
        if (top != activities.get(0).get())
            System.out.println("activity: " + top.getClass().getName());
        for (String line : started)
            System.out.println(line);
        started.clear();
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED)).build()).get())
            if (workDone.add(work.getId()))
                System.out.println("work " + work.getState().name().toLowerCase() + ": " + work.getTags());
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
            System.out.println("toast: " + (toast = ShadowToast.getTextOfLatestToast()));
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request != null && request != prompt)
            System.out.println("permission prompt (allow/deny): " + Arrays.toString((prompt = request).requestedPermissions));
        View decor = top.getWindow().getDecorView();
        print(decor, "");
        if (top instanceof IconViewController) {
            IconViewController home = (IconViewController) top;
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
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View over = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            print(over, "  ");
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - over.getWidth()) / 2f, (decor.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        out.mkdirs();
        File file = new File(out, String.format("%02d-%s.png", step, name.replaceAll("\\W+", "_")));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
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
