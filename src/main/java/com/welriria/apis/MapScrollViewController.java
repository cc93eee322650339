package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.plist.BinaryValue;
import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.NumberValue;
import app.plist.ObjectArray;
import app.plist.TrailPath;
import app.plist.Value;

import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Menus;
import app.drawable.StringIds;
import app.detail.BrirotoListFragment;
import app.detail.MapFragment;
import app.data.AppUtils;
import app.data.LiftStatus;
import app.data.LocationTracker;
import app.data.Prefs;
import app.data.TrackLogManager;
import app.data.TrailStatus;
import app.map.GeoPoint;
import app.map.MapMarker;
import app.map.PackedLocation;
import app.map.PanState;

import common.app.tracking.MapLocationListener;
import common.app.tracking.MapTrackingView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MapScrollViewController extends MapFragment implements MapTrackingView, Animation.AnimationListener, MapLocationListener {
    public static final String ktrailMode = "trailMode";
    public static final int VMODE_LOCATE = 0; // location
    public static final int VMODE_TRAILS = 1; // trails
    public static final int VMODE_SUMMER = 2;
    public static final int VMODE_TRACKS = 3; // track log
    /**
     * Indexed by displayMode for screen tracking. Modes 0 and 2 report no detail string.
     */
    public static final String astrings[] = { null, "Show Trail", null, "Show Tracks" };

    public boolean needZoom;
    public boolean needScrollToFriend;

    public int displayMode;

    public BitmapDrawable friendImage; // Drawable friend indicator
    public BitmapDrawable beadImage; // bitmap to hold bead
    public BitmapDrawable headImage; // bitmap to hold head
    public BitmapDrawable markerImage; // bead or head, whichever is shown
    public Paint trackPaint; // style of track log path
    public Paint outlinePaint = new Paint(); // paint for frame path
    public Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // style of frame path
    public Path[] framePaths = new Path[6];
    public Animation an; // animation of bead of track-log-replay
    public Transformation mTransformation = new Transformation();
    public RectF invalidRect = new RectF();
    public Rect roundedRect = new Rect();

    public RectF outlineBounds = new RectF(); // bounds of trail outline
    public AlertDialog boundsAlert; // dialog if initial location is out-of-bounds
    public Location currentLocation = new Location(LocationManager.GPS_PROVIDER); // current location
    public Dictionary dictionary = null;
    public IntentFilter filter;
    public Drawable gpsIcon;
    public PointF markerPoint;
    public RectF errorRect;
    public RectF markerRect = null;
    public RectF friendRect = null;
    public float currentHeading = Float.NaN;

    // track logs

    public Dictionary dayLog; // GPS track points
    public Path[] logPaths; // paths of track log
    public ObjectArray[] logTracks; // array or arrays of track log points

    public boolean showMe; // user has selected to see current location
    public boolean showGroomed;
    public boolean showClosed;

    public int replayTrackIndex; // index into running track segments
    public int replayTrackPoint; // index into segment array of points
    public double replayTrackTime; // time in seconds of previous track point
    public PointF prevPoint; // the previous point in a replay
    public Handler replayHandler;

    public double replayRate;
    public double[] replayrates = { 5.0, 10.0, 15.0, 20.0, 25.0 };

    public Handler brirotoHandler = new Handler();

    // Redraws the map when the trail status is updated
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TrailStatus.trailsUpdatedAction.equals(intent.getAction())) {
                dataUpdated();
            }
        }
    };

    // -------------------------------------------------------------------------
    // region Initialization
    // -------------------------------------------------------------------------

    public static MapScrollViewController newInstance(Dictionary dictionary) {
        return newInstance(dictionary, VMODE_LOCATE);
    }

    public static MapScrollViewController newInstance(Dictionary dictionary, int mode) {
        MapScrollViewController fragment = new MapScrollViewController();
        Bundle args = fragment.args;
        args.putBoolean("rotatable", true);
        args.putInt(ktrailMode, mode);
        // The dictionary is set on the fragment itself rather than in the bundle, so
        // onSaveInstanceState must persist it.
        fragment.dictionary = dictionary;
        fragment.kMapIndexType = "trailMapIndex";
        fragment.kMapContextType = "trailContext";
        return fragment;
    }

    // endregion

    // -------------------------------------------------------------------------
    // region Fragment life cycle
    // -------------------------------------------------------------------------

    /**
     * Called when the fragment is created
     *
     * @param savedInstanceState the saved state
     */
    public void onCreate(Bundle savedInstanceState) {
        maps = TappedApp.resort.getMaps();

        super.onCreate(savedInstanceState);

        // The dictionary is not in the arguments, so it is restored from the bytes written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            dictionary = (Dictionary) AppUtils.fromBytes(savedInstanceState.getByteArray("dictionary"));
        }

        if (dictionary != null && dictionary.map.get("lockedMap") != null) {
            setLockedMap(((DictionaryText) dictionary.map.get("lockedMap")).intValue());
        }

        displayMode = getArguments().getInt(ktrailMode, VMODE_LOCATE);

        beadImage = (BitmapDrawable) ContextCompat.getDrawable(TappedApp.appContext,
                DrawableResources.indicator);
        headImage = (BitmapDrawable) ContextCompat.getDrawable(TappedApp.appContext,
                DrawableResources.headindicator);
        friendImage = (BitmapDrawable) ContextCompat.getDrawable(TappedApp.appContext,
                DrawableResources.friendindicator);
    }

    /**
     * Called when creating this fragment's view
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Mode setup runs on every creation. The map index is taken from it only on a fresh creation.
        {
            if (displayMode == VMODE_TRACKS) // Track Log viewer
            {
                int firstMap = setDayLog(dictionary); // extract Logged Runs from th Log
                if (savedInstanceState == null) {
                    mapIndex = firstMap;
                }

                // The stored preference indexes replayrates: 0 gives a 5x replay and 4 gives a 25x
                // replay.
                replayRate = replayrates[Prefs.getIntPref("replayRate")];
                replayHandler = new Handler();

                trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // track paint color
                trackPaint.setStyle(Paint.Style.STROKE);
                trackPaint.setStrokeWidth(2 * TappedApp.displayDensity);
                trackPaint.setStrokeCap(Paint.Cap.ROUND);
                trackPaint.setColor(0xFFFF00FF); // Magenta
            }
            else {
                if (displayMode == VMODE_TRAILS) // Trail path
                {
                    int firstMap = setTrailPath(dictionary); // Trail's level path
                    if (savedInstanceState == null) {
                        mapIndex = firstMap;
                    }
                }

                filter = new IntentFilter();
                filter.addAction(TrailStatus.trailsUpdatedAction);
            }
        }

        loadMap(mapIndex);

        return view;
    }

    /**
     * Called when the fragment starts
     */
    public void onStart() {
        super.onStart();

        if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS) {
            // The filter exists only in these two modes, and onStop unregisters under the same
            // test.
            TappedApp.localBroadcastManager.registerReceiver(receiver, filter);

            // Get settings indicating display of groomed and closed trails

            showGroomed = Prefs.getFlag("showGroomed");
            showClosed = Prefs.getFlag("showClosed");

            TrailStatus trailStatus = TrailStatus.getInstance();

            trailStatus.refresh(pa, false);

            if (displayMode == VMODE_LOCATE) {
                LiftStatus.getInstance().refresh(pa, false);  // a lift tapped on the map shows its status
                // The long-press hint replaces the status toast on the one start when it is first
                // shown.
                if (!Prefs.getFlag("longPressNote") && !TappedApp.resort.summer) {
                    TappedApp.showAlert(0, "Trail Status",
                            "Touch and hold on the map to set display of groomed and closed trails.");

                    Prefs.setFlag("longPressNote", true);
                }
                else {
                    TrailStatus ts = TrailStatus.getInstance();
                    String message = null;

                    // only if over 5 minutes old

                    if (ts.timestampDate != null && System.currentTimeMillis() > ts.cachedTime + 60 * 5 * 1000) {
                        ts.cachedTime = System.currentTimeMillis();

                        message = String.format("Trail status last updated\n%s", AppUtils.formatDate(ts.timestampDate));
                    }

                    if (message != null) {
                        Toast toast = Toast.makeText(pa, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                }
            }
        }

        TappedApp.trackScreen("Trail Map", astrings[displayMode], null);
    }

    /**
     * Called when the fragment stops
     */
    public void onStop() {
        if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS) {
            TappedApp.localBroadcastManager.unregisterReceiver(receiver);
        }

        super.onStop();
    }

    /**
     * Called to save current state
     *
     * @param outState bundle for storing current state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putByteArray("dictionary", AppUtils.toBytes(dictionary));

        super.onSaveInstanceState(outState);
    }

    /**
     * Called when finished creating the context menu
     *
     * @param menu      the context menu
     * @param v         the view
     * @param menuInfo  details of the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!TappedApp.resort.summer && displayMode == VMODE_LOCATE) {
            pa.getMenuInflater().inflate(Menus.trailmap_main_context, menu);

            menu.setHeaderTitle("Display Options");
            menu.findItem(Ids.map_showGroomed).setChecked(showGroomed);

            if (TrailStatus.getInstance().hideClosed) {
                menu.removeItem(Ids.map_showClosed);
            }
            else {
                menu.findItem(Ids.map_showClosed).setChecked(showClosed);
            }

            menu.setHeaderIcon(DrawableResources.ic_launcher);
        }
    }

    /**
     * Called when a context menu item is selected
     *
     * @param item the item
     * @return true if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == Ids.map_showGroomed) {
            showGroomed = !showGroomed;
            item.setChecked(showGroomed);
            Prefs.setFlag("showGroomed", showGroomed);

            mapView.invalidate();
            return true;
        }

        if (itemId == Ids.map_showClosed) {
            showClosed = !showClosed;
            item.setChecked(showClosed);
            Prefs.setFlag("showClosed", showClosed);

            mapView.invalidate();
            return true;
        }

        return false;
    }

    /**
     * Called when an options item is selected
     *
     *  @param item the item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == Ids.menu_locateMe || itemId == Ids.menu_trackMe) {
            if (LocationTracker.getInstance().trackView != null) // Location available
            {
                if (itemId == Ids.menu_locateMe) {
                    // chase current location

                    LocationTracker.getInstance().setModeFlags(1);
                    TappedApp.trackScreen("Trail Map", "Locate user", null);

                    showMe = true;
                }
                else if (itemId == Ids.menu_trackMe) {
                    // toggle track current location

                    if ((LocationTracker.getInstance().trackMode & LocationTracker.MODE_TRACKING) != 0) {
                        LocationTracker.getInstance().setModeFlags(LocationTracker.MODE_OFF_MAP | LocationTracker.MODE_TRACKING);
                    }
                    else {
                        LocationTracker.getInstance().setModeFlags(LocationTracker.MODE_TRACKING);
                        showMe = true;
                    }

                    // The icon is picked by reading trackMode again after the change.
                    if ((LocationTracker.getInstance().trackMode & LocationTracker.MODE_TRACKING) == 0) {
                        item.setIcon(gpsIcon);
                        TappedApp.trackScreen("Trail Map", "Track User: Off", null);
                    }
                    else {
                        item.setIcon(DrawableResources.theme_gps_icon_active);
                        TappedApp.trackScreen("Trail Map", "Track User: On", null);
                    }
                }
            }
            else {
                AppUtils.showAlert(pa, 0, "Cannot Show Your Location",
                        "Location service is not available for this map");
            }
        }
        else if (itemId == Ids.menu_briroto) {
            BrirotoListFragment fragment = new BrirotoListFragment();
            Bundle args = fragment.args;

            args.putString("pageTitle", "Briroto");
            fragment.setTargetFragment(this, 2);
            pa.showFragment(fragment);
        }
        else if (itemId == Ids.menu_share) {
            String logname = TappedApp.appName + " tracks " + TrackLogManager.formatLogDate(dayLog);

            // First, create (in cache) snapshot PNG image file of what's
            // currently displayed

            Uri shareUri = null;

            View view = mapView;

            // convert map view to bitmap

            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            try {
                // compress bitmap as PNG and store in cache

                File imageFile = new File(TappedApp.appContext.getCacheDir(), logname + ".png");
                FileOutputStream ios = new FileOutputStream(imageFile);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ios);
                ios.flush();
                ios.close();

                // If successful, create a shareable uri

                shareUri = FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, imageFile);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Now, share the image as an attachment

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format("%s Tracks from %s", TrackLogManager.formatLogDate(dayLog), TappedApp.appName));
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s", messageBody()));
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            pa.startActivity(Intent.createChooser(shareIntent, "Share Tracks from " + TappedApp.appName));

            replayHandler.removeCallbacks(nextPathStep);
        }
        else if (itemId == Ids.map_replay) {
            // reset replay to start

            replayTrackIndex = 0;
            replayTrackPoint = 0;

            replayHandler.removeCallbacks(nextPathStep);
            updatePath(); // begin replay
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Called when creating the options menu
     *
     * @param menu      the menu
     * @param inflater  the menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (pa.isHomeScreen()) {
            menu.clear();

            if (displayMode == VMODE_LOCATE) {
                if (((Dictionary) maps.get(mapIndex)).map.get("gridXOrigin") != null) {
                    inflater.inflate(Menus.trailmap_main, menu);

                    MenuItem item = menu.findItem(Ids.menu_trackMe);
                    // The tinted default icon is kept so it can be restored when tracking is
                    // switched off.
                    gpsIcon = item.getIcon();
                    gpsIcon.setColorFilter(TappedApp.resort.themeColor, PorterDuff.Mode.SRC_ATOP);

                    if ((LocationTracker.getInstance().trackMode & LocationTracker.MODE_TRACKING) == 0) {
                        item.setIcon(gpsIcon);
                    }
                    else {
                        item.setIcon(DrawableResources.theme_gps_icon_active);
                    }
                }
            }
            else if (displayMode == VMODE_TRACKS) {
                inflater.inflate(Menus.trailmap_track, menu);
            }

            pa.tintMenuIcons(menu, Ids.menu_briroto, Ids.menu_trackMe);
        }
    }

    /**
     * Called when the fragment resumes
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restore "Track Me" mode

        if (displayMode == VMODE_LOCATE && Prefs.getFlag("mapTracking")) {
            LocationTracker.getInstance().setModeFlags(LocationTracker.MODE_TRACKING);
            showMe = true;
        }
    }

    public void onPause() {
        if (displayMode == VMODE_LOCATE) {
            boolean isTrackingLocation = (LocationTracker.getInstance().trackMode & LocationTracker.MODE_TRACKING) != 0;

            // Turn off location tracking. Track mode is restored when
            // returning to view.

            Prefs.setFlag("mapTracking", isTrackingLocation);
            LocationTracker.getInstance().setModeFlags(LocationTracker.MODE_OFF_MAP | LocationTracker.MODE_TRACKING);
        }

        super.onPause();
    }

    /**
     * Inherit view drawing and draw path if set (e.g., track log)
     *
     * @param canvas the canvas that is drawing
     */
    public void onDelegateDraw(Canvas canvas) {
        super.onDelegateDraw(canvas);

        canvas.save();

        // Paths, markers and the bead are all in map-image pixels. Concatenating the image matrix
        // draws them in place at the current pan and zoom, and the restore at the end undoes it.
        canvas.concat(mapView.getImageMatrix());

        if (displayMode == VMODE_TRACKS) {
            // If replay path, draw the track path

            if (logPaths[mapIndex] != null) {
                canvas.drawPath(logPaths[mapIndex], trackPaint);
            }

            // If animation in progress, draw bead and invalidate it's rect

            if (an != null) {
                // Sampling the transformation here is what drives the replay. When the animation
                // passes its end, onAnimationEnd fires and queues the next step.
                an.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
                canvas.concat(mTransformation.getMatrix());

                beadImage.draw(canvas);
                // Invalidating the bead area every frame keeps redraws coming until the animation
                // ends. Without it the bead would stall between frames.
                invalidateMarkerRect(markerRect);
            }
        }
        else if (displayMode == VMODE_LOCATE && !TappedApp.resort.summer) {
            // Step through trails

            boolean isHardwareAccelerated = canvas.isHardwareAccelerated();
            ObjectArray trailList = TrailStatus.getInstance().trailList;

            if (trailList != null) {
                String pathKey = TrailStatus.levelPathKeys[mapIndex];

                for (Object obj : trailList) {
                    Dictionary trail = (Dictionary) obj;
                    TrailPath path = (TrailPath) trail.get(pathKey);

                    if (path != null) {
                        // On a hardware-accelerated canvas every trail path is drawn. Otherwise
                        // paths lying wholly outside the clip are skipped.
                        if (isHardwareAccelerated || !canvas.quickReject(path.path, Canvas.EdgeType.AA)) {
                            Value v = trail.map.get("runStatus");

                            // A runStatus that is present and false marks a closed trail. Closed
                            // trails are drawn only as closed, never as groomed, and only while
                            // showClosed is set.
                            if (v != null && !((NumberValue) v).booleanValue()) {
                                if (showClosed) {
                                    canvas.drawPath(path.path, TrailStatus.patternPaint);
                                }
                            }
                            else if (trail.getBoolean("groomed")) {
                                if (showGroomed) {
                                    // Type 1 paths are area fills, and all others are drawn as
                                    // lines.
                                    if (path.type == 1) {
                                        canvas.drawPath(path.path, TrailStatus.fillPaint);
                                    }
                                    else {
                                        canvas.drawPath(path.path, TrailStatus.linePaint);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Draw friend indicator

            if (friendRect != null) {
                friendImage.draw(canvas);
            }

            // Draw current location if it is on the map or off and in range

            if (markerRect != null) {
                configureMarkerRect();

                // Rotate the head image to the current heading

                if (markerImage == headImage) {
                    // The rotation is undone by the final canvas.restore. The friend indicator is
                    // drawn before it, so it is never rotated.
                    canvas.rotate(currentHeading, markerRect.centerX(), markerRect.centerY());
                }

                markerImage.draw(canvas);
            }
        }
        else if (displayMode == VMODE_TRAILS) {
            if (logPaths[mapIndex] != null) {
                logPaths[mapIndex].computeBounds(outlineBounds, true);
                // The layer is grown 18 px on each side so that the wide outer highlight stroke is
                // not clipped at the path bounds.
                outlineBounds.inset(-18, -18);

                // Both highlight strokes are composited in one offscreen layer, which must be
                // restored before the outer restore below.
                canvas.saveLayer(outlineBounds, outlinePaint, Canvas.ALL_SAVE_FLAG);

                canvas.drawPath(logPaths[mapIndex], MapFragment.highlightPaintO);
                canvas.drawPath(logPaths[mapIndex], MapFragment.highlightPaintI);

                canvas.restore();
            }
        }

        canvas.restore();
    }

    /**
     * Cleanup on exit
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTrackingFriends();

        // Clearing trackView stops LocationTracker from calling back into this destroyed fragment.
        LocationTracker.getInstance().trackView = null;
    }

    /**
     * Called when a child fragment returns
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the intent initiating the result
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the setTargetFragment call made when the friend screen is opened.
        if (requestCode == 2) {
            if (resultCode == 1) {
                BrirotoManager.getInstance().client = this;

                needZoom = true;
                needScrollToFriend = true;

                // stop tracking after 60000ms (1 min) or on exit

                TappedApp.toggleSpinner("");
                // Friend tracking stops itself after one minute unless stopTrackingFriends runs
                // first.
                brirotoHandler.postDelayed(
                        new Runnable() {
                            public void run() {
                                stopTrackingFriends();
                            }
                        },
                        1 * 60 * 1000);
            }
            else {
                stopTrackingFriends();
            }
        }
    }

    // endregion

    // -------------------------------------------------------------------------
    // region View controller methods
    // -------------------------------------------------------------------------

    /**
     * Called when layout of the fragment is rebuilt
     *
     */
    public void layoutComplete() {
        // We intercept the first layout and do zooming on track logs
        // since display dimensions are not available until now.

        if (!contextRestored) {
            contextRestored = true;
            markerRect = null;

            if (displayMode == VMODE_LOCATE) {
                // Tell top-level to update user location on our map

                if (((Dictionary) maps.get(mapIndex)).map.get("gridXOrigin") != null) {
                    LocationTracker.getInstance().trackView = this;
                }
                else {
                    LocationTracker.getInstance().trackView = null;
                }

                setIndicatorVisibility();
            }
            else if (displayMode == VMODE_TRACKS || displayMode == VMODE_TRAILS) // track log display or trail display
            {
                // Zoom on selected track path

                if (logPaths[mapIndex] != null) {
                    RectF bounds = new RectF();
                    logPaths[mapIndex].computeBounds(bounds, true);

                    mapView.zoomToRect(bounds);
                    // The early return skips the superclass layout handling on this first pass so
                    // the zoom to the path stands.
                    return;
                }
            }
        }

        super.layoutComplete();
    }

    /**
     * Called when an animation starts
     */
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Called when an animation ends
     */
    public void onAnimationEnd(Animation animation) {
        replayHandler.removeCallbacks(nextPathStep);
        // Posting at the front runs the next step before other queued work. The earlier removal
        // keeps a single pending step.
        replayHandler.postAtFrontOfQueue(nextPathStep);
    }

    /**
     * Called when an animation repeats
     */
    public void onAnimationRepeat(Animation animation) {
    }

    // endregion

    // -------------------------------------------------------------------------
    // region Map tracking view methods
    // -------------------------------------------------------------------------

    /*
     * Called when location is updated for the trackView.
     *
     * point is the location in pixels on the map image.
     *
     *  Map indicator is:
     *    Drawn as direction head if a heading is known
     *    Drawn as a heads-up "bead" if there is no heading.
     */
    public void newPoint(PointF point, int map, Location location) {
        if (logPaths == null) // no track log
        {
            // A point is off the map when a coordinate is not positive, or when a map is locked
            // and the fix belongs to another map.
            if (point.x <= 0 || point.y <= 0 || (lockedMap >= 0 && map != mapIndex)) // location is off map or off allowed map
            {
                // Ignore the locations if showing the alert

                // Alert user if a new location is out-of-bounds: either tracking or
                // showMe has been initiated and the current is not yet set

                if (boundsAlert == null || !boundsAlert.isShowing()) {
                    // save location in case the user requests map locating

                    currentLocation = location;

                    if (showMe) {
                        boundsAlert = outOfBoundsAlert();
                        boundsAlert.show();
                    }
                }

                // Fall through to set the currentLocation for now
            }
            else {
                // if showing me, force map to selected.

                if (showMe) {
                    setMap(map);
                }

                if (map == mapIndex) // location is on currently visible map
                {
                    // Without a known heading the bead is shown. Once newHeading has supplied one,
                    // the direction head is shown instead.
                    if (Float.isNaN(currentHeading)) {
                        markerImage = beadImage;
                    }
                    else {
                        markerImage = headImage;
                    }

                    markerPoint = point;

                    // The error bubble is rebuilt only when accuracy changes or on a show-me
                    // request. Its radius is twice the accuracy, clamped to 75..400 m: 20 m gives
                    // 75, 150 m gives 300, and 300 m gives 400.
                    if (location.getAccuracy() != currentLocation.getAccuracy() || showMe) {
                        float radius = location.getAccuracy() * 2;

                        // setup a reasonable error bubble

                        if (radius > 400.0f) {
                            radius = 400.0f;
                        }

                        if (radius < 75.0f) {
                            radius = 75.0f;
                        }

                        errorRect = new RectF(0, 0, horizontalPixelsPerMeter() * radius,
                                verticalPixelsPerMeter() * radius);
                    }

                    // if "show me" specified, zoom in with location centered

                    if (showMe) {
                        mapView.zoomToFraction(1.0f, point.x, point.y);

                        // configureMarkerRect needs markerPoint and markerImage, both set just
                        // above.
                        configureMarkerRect();

                        // Show-me centres the map only once. Later fixes zoom to the marker
                        // rectangle instead.
                        showMe = false;
                    }
                    else {
                        configureMarkerRect();

                        // zoom to a rectangle encompassing the current location
                        mapView.zoomToRect(markerRect);
                    }
                }
                else {
                    // A fix on another map hides the marker on the visible one.
                    markerRect = null;
                }

                // safe to clear this alert now
                if (boundsAlert != null) {
                    boundsAlert.dismiss();
                    boundsAlert = null;
                }
            }
        }

        // This runs in every branch, including track-log mode, so currentLocation always holds the
        // latest fix.
        currentLocation = location;
    }

    public void userLocation(ArrayList<HashMap> results) {
        clearLocatableObjects();

        for (HashMap result : results) {
            GeoPoint loc = (GeoPoint) result.get("brirotoUserLocation");
            PanState pinLoc = TappedApp.resort.locateOnMap(loc);

            // A zero origin coordinate means the friend could not be placed on any map.
            if (pinLoc.origin.x != 0 && pinLoc.origin.y != 0) {
                Dictionary dict = new Dictionary();

                // The pin rectangle string is in the "{{x,y},{w,h}}" form with a fixed 80 by 80
                // size.
                String rect = "{{" + pinLoc.origin.x + "," + pinLoc.origin.y + "},{80,80}}";
                dict.put("rect", rect);

                TappedApp.toggleSpinner(null);

                // append elapsed time from now to the nickname

                long elapsed = System.currentTimeMillis() - (Long) result.get("brirotoLocationTime");

                // value is now in minutes

                elapsed /= 1000 * 60;

                if (elapsed > 5) {
                    dict.put("name", String.format("%s [%d min ago]", result.get("brirotoNickname"), elapsed));
                }
                else {
                    dict.put("name", result.get("brirotoNickname"));
                }

                addLocatableObject(dict, pinLoc.steps);

                // on initial response, force map to selection

                if (needScrollToFriend) {
                    setMap(pinLoc.steps);
                    mapView.zoomToFraction(1.0f, pinLoc.origin.x, pinLoc.origin.y);

                    needScrollToFriend = false;
                }
            }
            else {
                String message;

                if (results.size() > 1) {
                    // A latitude of exactly 0 is treated as an unknown location, and any other
                    // failure as off the map.
                    message = (loc.latitude == 0 ? "One or more user's location is unknown"
                            : "One or more users is off the map");
                }
                else {
                    message = String.format((loc.latitude == 0 ? "%s's location is unknown" : "%s is off the map"),
                            result.get("brirotoNickname"));
                }

                Toast.makeText(pa, message, Toast.LENGTH_SHORT).show();
            }
        }

        mapView.invalidate();
    }

    /**
     * Called when a location provider state has changed
     *
     * @param state     the state
     */
    public void runModeChanged(int state, int error) {
        // When neither of the two low state bits is set, the marker is hidden. The old area is
        // invalidated first, while markerRect still holds it.
        if ((state & 3) == 0) {
            invalidateMarkerRect(markerRect);
            markerRect = null;
        }
    }

    /**
     * Called when location provider's heading changes
     *
     * @param heading   the new heading
     */
    public void newHeading(float heading) {
        // Adding northRotation makes the heading relative to the map image, which canvas.rotate
        // expects.
        heading += northRotation();

        currentHeading = heading;

        invalidateMarkerRect(markerRect);
    }

    /**
     * Called when the data reloads to update the map for changed data set content.
     */
    public void dataUpdated() {
        mapView.invalidate();
    }

    // endregion

    // -------------------------------------------------------------------------
    // region Touch support
    // -------------------------------------------------------------------------

    /**
     * Called for a single touch
     *
     * @param point     the point of the touch
     */
    public void touched(PointF point) {
        // Lift taps are handled only in location mode, when tapping is enabled, and when there is
        // one map or the bottom bar is showing.
        if (displayMode == VMODE_LOCATE && pa.isHomeScreen() && (maps.size() == 1 || bottomBar.getVisibility() == View.VISIBLE)) {
            ObjectArray info = LiftStatus.getInstance().lifts;
            Dictionary selected = null;

            int snapdistance = 25;

            for (Object obj : info) {
                Dictionary dict = (Dictionary) obj;
                NumberValue level = (NumberValue) dict.map.get("map");

                if (level != null) {
                    int map = (int) level.value;

                    if (map == mapIndex) {
                        ObjectArray arr = (ObjectArray) dict.map.get("coordinates");
                        // closestDistance restarts for each lift, so a later lift with a segment
                        // inside the snap distance replaces an earlier choice.
                        double closestDistance = Double.MAX_VALUE;
                        int i = 0;

                        // check each segment of the lift line
                        do {
                            PointF start = AppUtils.parsePoint(arr.get(i));
                            PointF end = AppUtils.parsePoint(arr.get(i + 1));

                            RectF rect = null;

                            if (start.x < end.x) {
                                rect = new RectF(start.x, end.y, end.x, start.y);
                            }
                            else {
                                rect = new RectF(end.x, end.y, start.x, start.y);
                            }

                            rect.sort();

                            // The grown bounding box is a cheap prefilter before the exact
                            // distance test. Both use 25 map pixels.
                            rect.inset(-snapdistance, -snapdistance);

                            if (rect.contains(point.x, point.y)) // within snap rectangle
                            {
                                double segmentdistance = AppUtils.distanceToSegment(start, end, point);

                                if (segmentdistance < snapdistance && segmentdistance < closestDistance) {
                                    closestDistance = segmentdistance;
                                    selected = dict;
                                }
                            }

                            ++i;
                        } while (i + 1 < arr.size());
                    }
                }
            }

            if (selected != null) {
                new LiftsViewController.LiftDetailDialog(pa, selected);
            }
        }

        super.touched(point);
    }

    // endregion

    // -------------------------------------------------------------------------
    // region instance methods
    // -------------------------------------------------------------------------

    /**
     * Called to return the current map index
     *
     * @return the current map index
     */
    public int mapIndex() {
        return mapIndex;
    }

    /**
     * Sets up the current set of position indicators. Bead vs. head bitmap
     * is setup at the time the point is received.
     *
     */
    private void configureMarkerRect() {
        // The marker is drawn in map-image coordinates through the image matrix, so it is scaled
        // up as zoom drops below maximum. A 40 px image at max zoom 4 and current zoom 2 gets 80
        // px bounds.
        float scale = mapView.getMaxZoom() / mapView.getCurrentZoom();
        float halfWidth = markerImage.getIntrinsicWidth() * scale / 2;
        float halfHeight = markerImage.getIntrinsicHeight() * scale / 2;

        Rect drawRect = new Rect((int) (markerPoint.x - halfWidth), (int) (markerPoint.y - halfHeight),
                (int) (markerPoint.x + halfWidth), (int) (markerPoint.y + halfHeight));

        markerImage.setBounds(drawRect);
        // markerRect keeps the float bounds for invalidation and hit areas, while the drawable
        // gets the truncated integer bounds.
        markerRect = new RectF(markerPoint.x - halfWidth, markerPoint.y - halfHeight, markerPoint.x + halfWidth,
                markerPoint.y + halfHeight);
    }

    private void invalidateMarkerRect(RectF region) {
        final int INVALIDATION_INSET = -20;

        if (region != null) {
            // The region is in map-image coordinates. Mapping it through the image matrix gives
            // view pixels, rounded outward, then grown 20 px on every side by the negative inset.
            mapView.getImageMatrix().mapRect(invalidRect, region);
            invalidRect.roundOut(roundedRect);

            // invalidate only if region has valid rect

            roundedRect.inset(INVALIDATION_INSET, INVALIDATION_INSET);
            mapView.invalidate(roundedRect);
        }
    }

    private void stopTrackingFriends() {
        // The old friend area must be invalidated before friendRect is cleared, or the stale
        // indicator stays on screen.
        invalidateMarkerRect(friendRect);

        friendRect = null;

        // Clearing all callbacks also cancels the one-minute stop timer posted in
        // onActivityResult.
        brirotoHandler.removeCallbacksAndMessages(null);
        BrirotoManager.getInstance().client = null;
        BrirotoManager manager = BrirotoManager.getInstance();
        manager.userList.clear();
        manager.setGroupsActive(false);

        clearLocatableObjects();

        TappedApp.toggleSpinner(null);
    }

    public void userLocation(MapMarker loc) {
        PanState pinLoc = TappedApp.resort.locateOnMap(loc.location);

        if (pinLoc.origin.x != 0 && pinLoc.origin.y != 0) {
            TappedApp.toggleSpinner(null);

            if (needZoom) {
                setMap(pinLoc.steps);
                mapView.zoomToFraction(1.0f, pinLoc.origin.x, pinLoc.origin.y);

                needZoom = false;
            }

            if (pinLoc.steps == mapIndex) {
                // Setup Rect for Friend drawing

                float halfWidth = friendImage.getIntrinsicWidth() / 2;
                float halfHeight = friendImage.getIntrinsicHeight() / 2;

                Rect drawRect = new Rect((int) (pinLoc.origin.x - halfWidth), (int) (pinLoc.origin.y - halfHeight),
                        (int) (pinLoc.origin.x + halfWidth), (int) (pinLoc.origin.y + halfHeight));

                friendImage.setBounds(drawRect);
                friendRect = new RectF(pinLoc.origin.x - halfWidth, pinLoc.origin.y - halfHeight, pinLoc.origin.x + halfWidth,
                        pinLoc.origin.y + halfHeight);

                invalidateMarkerRect(friendRect);

                // Check for old location after displaying it

                if (System.currentTimeMillis() > loc.timestamp + 60 * 10 * 1000) {
                    SimpleDateFormat format = new SimpleDateFormat("h:mm a z 'on' MMMM d");

                    AppUtils.showAlert(pa, DrawableResources.ic_launcher, "Old Location",
                            String.format("Location at %s last updated at\n%s", TappedApp.resort.getDisplayName(),
                                    format.format(loc.timestamp)));

                }
            }
        }
        else {
            // An unplaceable friend ends tracking before the alert is shown.
            stopTrackingFriends();

            String message = (loc.location.latitude == 0 ? "%s's location is unknown" : "%s is off the map");
            message = String.format(message, loc.label);

            AppUtils.showAlert(pa, 0, "Location Unavailable", message);
        }
    }

    /**
     * Called to configure the final position indicator
     */
    public void setIndicatorVisibility() {
        if (LocationTracker.getInstance().trackView != null && (LocationTracker.getInstance().trackMode & 3) > 0) {
            PointF point = TappedApp.resort.toMapPoint(new GeoPoint(currentLocation), mapIndex);
            // A projection to (0,0) means the current location is not on this map, so the marker
            // is hidden.
            if (point.x == 0 && point.y == 0) {
                markerRect = null;
            }
        }
    }

    /**
     * Called to configure an array of trails from the track log
     *
     * @param dayLog    A day of log entries for this detail unit
     */
    public int setDayLog(Dictionary dayLog) {
        ObjectArray runs = (ObjectArray) dayLog.map.get("logRuns");

        this.dayLog = dayLog;

        // Create one polygon path and one array of tracks per map. The path
        // is for drawing the track logs and the tracks are for replay.

        logPaths = new Path[6];
        logTracks = new ObjectArray[6];

        int firstValidMap = -1;

        if (runs != null) {
            // There are as many paths as there are maps, so for each map,
            // step through the runs and find all the points which are on
            // that map. They should have the entire track log in order.

            int mapCount = maps.size();

            // Arrays hold six maps, so any further maps are never given track paths.
            for (int map = 0; map < mapCount && map < 6; ++map) {
                for (Object obj : runs) {
                    Dictionary log = (Dictionary) obj;

                    if (log.getBoolean("trackEnabled")) {
                        // extract the Log points and add them to the polygon

                        ArrayList<Value> points = ((ObjectArray) log.map.get("trackPoints")).items;
                        int pointCount = 0;

                        int end = points.size();
                        for (int index = 0; index < end; ++index) {
                            // create a point from the binary data

                            PackedLocation trackPoint = new PackedLocation((BinaryValue) points.get(index));

                            // convert to screen coordinates and add to polygon

                            PointF screenPoint = TappedApp.resort.toMapPoint(trackPoint.point, map);
                            // Track points whose projection is not positive on a coordinate are
                            // off this map and are dropped.
                            if (screenPoint.x > 0 && screenPoint.y > 0) {
                                // trackPoint is valid, begin new segment if first point

                                if (pointCount++ == 0) {
                                    if (logPaths[map] == null) {
                                        logPaths[map] = new Path();
                                        logTracks[map] = new ObjectArray(runs.size());

                                        if (firstValidMap < 0) {
                                            firstValidMap = map;
                                        }
                                    }

                                    // add circle and start of segment

                                    logPaths[map].addCircle(screenPoint.x, screenPoint.y, 10, Path.Direction.CW);
                                    logPaths[map].moveTo(screenPoint.x, screenPoint.y);

                                    // create a new segment representing a run and add circle and points array

                                    ObjectArray run = new ObjectArray(log.size());
                                    logTracks[map].items.add(run);
                                }
                                else {
                                    logPaths[map].lineTo(screenPoint.x, screenPoint.y);
                                }

                                // Add the tracelog point to the current segment of all segments

                                ArrayList<Value> segments = logTracks[map].items;
                                // This is always the list created for the current run, because
                                // pointCount was zero at its first on-map point.
                                ObjectArray currentRun = (ObjectArray) segments.get(segments.size() - 1);

                                currentRun.items.add(trackPoint);
                            }
                        }
                    }
                }
            }
        }

        // This is the first map that got any track points, or map 0 when none did.
        return firstValidMap >= 0 ? firstValidMap : 0;
    }

    /**
     * Configure for the current map by setting up path to either the trail
     * corresponding to the level path of the selected map or the trail area
     * if there is no level path for the map.
     *
     * @param trail     Trail or area for this detail unit
     */
    public int setTrailPath(Dictionary trail) {
        logPaths = new Path[6];

        int validMap = -1;

        if (trail != null) {
            int mapCount = maps.size();

            for (int map = 0; map < mapCount && map < 6; ++map) {
                String path = trail.getString(TrailStatus.levelKeys[map]);

                if (path != null) {
                    // Colon-separated points make a polyline. A single point other than "{0,0}"
                    // with a non-zero x becomes a 30 px marker. "{0,0}" falls back to the trail's
                    // rect.
                    String[] points = path.split(":");

                    if (points.length > 1) {
                        TrailPath trailPath = new TrailPath(points);
                        logPaths[map] = trailPath.path;
                    }
                    // setup for drawing a marker

                    else if (!"{0,0}".equals(path)) {
                        PointF point = AppUtils.parsePoint(points[0]);

                        if (point.x != 0) {
                            logPaths[map] = new TrailPath(point, 30).path;
                        }
                    }
                    else if (trail.map.get("rect") != null) {
                        RectF rect = AppUtils.toRectF(trail.getString("rect"));

                        if (rect != null) {
                            logPaths[map] = new TrailPath(rect).path;
                        }
                    }

                    // The first map that has a level string is chosen, even if no path could be
                    // built for it.
                    if (validMap < 0) {
                        validMap = map;
                    }
                }
            }
        }

        // Map 0 is returned when no map has a level string or the trail is null.
        return validMap >= 0 ? validMap : 0;
    }

    /**
     * Called to advance the log track replay path
     *
     */
    public void updatePath() {
        // If not replaying or no more tracks to replay,
        // stop the animation

        if (logTracks[mapIndex] == null || replayTrackIndex >= logTracks[mapIndex].size()) {
            an = null;
            return;
        }

        ObjectArray runpoints = (ObjectArray) logTracks[mapIndex].get(replayTrackIndex);

        // If no more points to replay in the current track,
        // move on to the next track

        if (replayTrackPoint >= runpoints.size()) {
            ++replayTrackIndex; // next track
            replayTrackPoint = 0; // first point in that track

            replayHandler.removeCallbacks(nextPathStep);
            replayHandler.postDelayed(nextPathStep, 500);

            return;
        }

        // If we haven't returned, we have a track point to replay

        PackedLocation trackPoint = new PackedLocation((BinaryValue) runpoints.get(replayTrackPoint));
        PointF screenPoint = TappedApp.resort.toMapPoint(trackPoint.point, mapIndex);

        // If first point of first logged leg, go to it immediately

        if (replayTrackIndex == 0 && replayTrackPoint == 0) {
            mapView.zoomToFraction(1.0f, screenPoint.x, screenPoint.y);
        }

        // Set animation delta to 2 sec if first point in track, otherwise
        // set the delta to the time between points in seconds

        double delta = 2;

        // The post-increment advances the point index for the next call. The first point of each
        // run gets a fixed 2 second slide, and prevPoint restarts there so the bead does not cross
        // from the previous run's last point.
        if (replayTrackPoint++ == 0) {
            delta = 2;
            prevPoint = screenPoint;
        }
        else {
            // calc time delta in seconds

            delta = trackPoint.time - replayTrackTime;

            if (delta > 20 || delta < 0) {
                delta = 20;
            }

            delta /= replayRate;
        }

        // setup the rect for the bead by center on the previous point

        float halfWidth = beadImage.getIntrinsicWidth() / 2;
        float halfHeight = beadImage.getIntrinsicHeight() / 2;

        Rect drawRect = new Rect((int) (prevPoint.x - halfWidth), (int) (prevPoint.y - halfHeight),
                (int) (prevPoint.x + halfWidth), (int) (prevPoint.y + halfHeight));

        beadImage.setBounds(drawRect);

        // Set the rectangle used for invalidation using the current point

        markerRect = new RectF(prevPoint.x - halfWidth, prevPoint.y - halfHeight, screenPoint.x + halfWidth,
                screenPoint.y + halfHeight);

        invalidateMarkerRect(markerRect);

        // translate the rect and invalidate it

        an = new TranslateAnimation(0, screenPoint.x - prevPoint.x, 0, screenPoint.y - prevPoint.y);

        an.setDuration((long) (delta * 1000));
        // An animation not attached to a view must be initialized before getTransformation is
        // called. The sizes do not matter here because the four-float constructor uses absolute
        // offsets.
        an.initialize(10, 10, 10, 10);
        an.setAnimationListener(this);
        // Timing follows AnimationUtils.currentAnimationTimeMillis, the same clock onDelegateDraw
        // samples. The replay therefore only advances while the map keeps redrawing.
        an.startNow();

        prevPoint = screenPoint;

        replayTrackTime = trackPoint.time;

        mapView.zoomToRect(markerRect);
    }

    /**
     * This single Runnable instance is shared so that removeCallbacks can cancel any pending step
     * before another is posted.
     */
    public Runnable nextPathStep = new Runnable() {
        @Override
        public void run() {
            updatePath();
        }
    };

    /*
     * Create an alert for a location outside the map area
     */

    public AlertDialog outOfBoundsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(pa);

        builder.setTitle(getString(TappedApp.resort.summer ? StringIds.summerOutsideMapArea :
                StringIds.outsideMapArea));

        builder.setIcon(DrawableResources.ic_dialog_alert);

        String message = String.format("Latitude: %.5f\nLongitude: %.5f", currentLocation.getLatitude(),
                currentLocation.getLongitude());

        builder.setMessage(message);
        builder.setCancelable(true);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

                // Clearing the field lets newPoint raise a fresh alert for a later out-of-bounds
                // fix.
                boundsAlert = null;
            }
        };

        builder.setNegativeButton("OK", clickListener);

        // lose interest for the moment - this will reset when current or track mode selected again

        showMe = false;
        return builder.create();
    }

    /*
     * Create the display string for the number of "runs"
     */

    public String messageBody() {
        int trackCount = 0;
        float totalTrackDrop = 0;
        ObjectArray runs = (ObjectArray) dayLog.map.get("logRuns");
        String message = "";
        String selector = "trackDrop";

        if (TappedApp.resort.summer) {
            selector = "trackDistance";
            message = "%d Tracks (%s).\n";
        }
        else {
            message = "%d Runs (%s).\n";
        }

        for (Object obj : runs) {
            Dictionary run = (Dictionary) obj;

            if (run.getBoolean("trackEnabled")) {
                ++trackCount;
                // Enabled runs are summed by vertical drop, or by distance in summer. Every
                // enabled run must carry that number.
                totalTrackDrop += (float) ((NumberValue) run.map.get(selector)).value;
            }
        }

        return String.format(message, trackCount, AppUtils.formatDistance(totalTrackDrop, true));
    }

    // endregion
}
