/*
 * Shows one of several map sets in a zoomable MapView and keeps a pan position and zoom (a
 * "context") for each map, saved to preferences as JSON. When the view is created it loads saved
 * contexts or builds defaults from each map's dictionary, and it wires up to four bottom-bar
 * buttons to setMap. Calls that reset layoutCount (onResume, loadMap, onConfigurationChanged) make
 * the layout listener act on the next pass: it sets the minimum zoom and restores the current
 * map's context. Each map has its own list of locatable objects and callouts, and on every
 * delegate draw the current map's list is laid out in the view overlay. onPause saves the contexts
 * and the map index.
 */
package app.detail;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.ui.controls.BarsHost;
import app.ui.controls.MapControlsListener;
import app.data.AppUtils;
import app.data.Prefs;
import app.drawable.Ids;
import app.drawable.Layouts;
import app.map.BitmapCache;
import app.map.MapCallout;
import app.map.TiledDrawable;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;

import com.welriria.app.TappedApp;
import com.welriria.core.FadingPanel;
import com.welriria.core.MapView;

import java.util.ArrayList;
import java.util.HashMap;

public class MapFragment extends Fragment
implements MapControlsListener, BarsHost {
    public static final String LOG_TAG = "MapViewController";
    /**
     * Keys in each HashMap held in calloutLists, one for the locatable's dictionary and one for
     * its MapCallout.
     */
    public static final String kLocatableDictionary = "odic";
    public static final String kLocatableAnnotation = "aview";
    public static final String kLocatableCallout = "cview";

    public static final Paint highlightPaintO = new Paint(Paint.ANTI_ALIAS_FLAG); // outside
    public static final Paint highlightPaintI = new Paint(Paint.ANTI_ALIAS_FLAG); // inside
    static { // initialize highlight paints
        // Base stroke width scales with density, e.g. density 1.5 gives 10 px and density 3 gives
        // 20 px; the outer paint is 10 px wider.
        final float W1 = 10F * TappedApp.displayDensity / 1.5F;

        highlightPaintO.setStyle(Paint.Style.STROKE);
        highlightPaintO.setStrokeCap(Paint.Cap.ROUND);
        highlightPaintO.setColor(0xFFFF00FF);
        highlightPaintO.setStrokeWidth(W1 + 10);

        highlightPaintI.setStyle(Paint.Style.STROKE);
        highlightPaintI.setStrokeCap(Paint.Cap.ROUND);
        highlightPaintI.setStrokeWidth(W1);
        highlightPaintI.setAlpha(255);
        // CLEAR erases the pixels it covers, so drawing this stroke over one made with
        // highlightPaintO leaves only a 5 px rim on each side.
        highlightPaintI.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.CLEAR));
    };

    /**
     * Sizes contextInited and calloutLists, which are indexed by map number, so maps must hold at
     * most six entries.
     */
    public static final int MAXMAPCONTEXTS = 6; // maximum # of maps
    public static final int MAXDISPLAYCONTEXTS = 4; // max # of map buttons
    public static final String kMapScale = "mapScale";
    public static final String kMapLocation = "mapLocation";
    /**
     * Preference key under which contexts is stored as JSON.
     */
    public String kMapContextType;
    /**
     * Key for mapIndex in both preferences and the saved-instance bundle.
     */
    public String kMapIndexType;

    public int mapIndex; // index of map(s) for this map view
    /**
     * Negative means unlocked; a value of 0 or more also becomes mapIndex through setLockedMap and
     * stops showBars from toggling the bottom bar.
     */
    public int lockedMap; // disables switching to different map sets

    // map and calloutview ids, dictionaries, and display/saved state
    public ObjectArray maps; // array of map set dictionaries
    public Dictionary mapDictionary; // current map set in this view
    /**
     * Each entry is a Dictionary with kMapLocation and kMapScale. The defaults built in
     * onCreateView store the location as a fraction of the map rect.
     */
    public ObjectArray contexts; // map # x pan & scale [NaN = default]
    /**
     * Cleared by setMap when it switches to a map whose context has not been marked initialized.
     */
    public boolean contextRestored; // is map current or saved attributes
    /**
     * Set for a map when setMap leaves it.
     */
    public boolean[] contextInited = new boolean[MAXMAPCONTEXTS];
    @SuppressWarnings("unchecked")
    public ArrayList<HashMap>[] calloutLists = new ArrayList[MAXMAPCONTEXTS];

    public Button[] bottomButtons; // bottom bar buttons
    public float HITSIZE = 40; // hitbox size for locatable objects

    // controller
    public BaseActivity pa;
    /**
     * The fragment's argument bundle, created in the constructor so newInstance can write to it
     * before the fragment is attached.
     */
    public Bundle args;

    // UI
    public MapView mapView;
    public ViewGroupOverlay overlay;
    public FadingPanel bottomBar;

    // count of layout passes; the first pass sets min scale and restores the map context
    public int layoutCount;
    /**
     * Held in a field so onDestroyView removes the same instance that onCreateView added.
     */
    public LayoutListener layoutListener = new LayoutListener();

    //------------------------------------------------------------------
    // MARK: constructors
    //------------------------------------------------------------------
    public MapFragment() {
        super();
        // Gives the fragment an empty argument bundle at once, so args is never null.
        setArguments(new Bundle());
        args = getArguments();
    }

    /* create new instance of fragment */
    public static MapFragment newInstance(Dictionary page) {
        MapFragment fragment = new MapFragment();
        fragment.args.putBoolean("rotatable", true);
        return fragment;
    }

    //------------------------------------------------------------------
    // MARK: fragment lifecycle
    //------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Saves pan and zoom before the configuration change so the next restore uses them.
        saveCurrentMapContext();
        super.onConfigurationChanged(newConfig);
        // The listener acts while layoutCount is below 1. Starting at -1 in landscape, it acts on
        // the first two layout passes (-1 and 0); starting at 0 in portrait, it acts only on the
        // first.
        layoutCount = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? -1 : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pa = (BaseActivity)getActivity();
        args = getArguments();
        setHasOptionsMenu(true);
        // -1 unlocks without changing the index.
        setLockedMap(-1);
        // Takes the index from saved state when the fragment is recreated, otherwise from
        // preferences.
        setMapIndex(savedInstanceState != null ? savedInstanceState
                .getInt(kMapIndexType) : Prefs.getIntPref(kMapIndexType));
        // Falls back to the current map's displayName, which needs setMapIndex to have set
        // mapDictionary first.
        if (args.getString("pageTitle") == null)
            args.putString("pageTitle",
                           mapDictionary.getString("displayName"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (pa.isHomeScreen())
            menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup root, Bundle bun) {
        final View view = inf.inflate(Layouts.fragview_map, root, false);
        // Callouts are drawn in this overlay instead of being added as child views.
        overlay = (ViewGroupOverlay)view.findViewById(Ids.overlayContainer)
                .getOverlay();
        mapView = (MapView)view.findViewById(Ids.mapView);
        // Caps zoom at the display density.
        mapView.setMaxZoom(TappedApp.displayDensity);
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        mapView.delegate = this;

        // bottom bar
        bottomBar = (FadingPanel)view.findViewById(Ids.bottomPanel);
        // Four buttons, matching MAXDISPLAYCONTEXTS.
        bottomButtons = new Button[] {
                (Button)view.findViewById(Ids.b1),
                (Button)view.findViewById(Ids.b2),
                (Button)view.findViewById(Ids.b3),
                (Button)view.findViewById(Ids.b4) };

        int mapLength = maps.size();
        for (int i = 0; i < mapLength; i++)
            // init callout lists
            calloutLists[i] = new ArrayList<HashMap>(10);

        // If nothing is saved, a default context is built for each map in order, so contexts stays
        // aligned with maps by index.
        contexts = (ObjectArray)Prefs.getJsonValue(kMapContextType);
        if (contexts == null) { // initialize to defaults
            contexts = new ObjectArray(maps.size());
            for (Dictionary map : maps) {
                Dictionary mapContext = new Dictionary();
                PointF postn = AppUtils.parsePoint(map.map
                        .get("defaultPosition"));
                RectF mapRect = AppUtils.toRectF(map.map.get("mapRect"));
                // Turns the default position into fractions of the map rect, e.g. (1000, 500) in a
                // 2000 by 1000 rect becomes (0.5, 0.5).
                postn.x /= mapRect.right - mapRect.left;
                postn.y /= mapRect.bottom - mapRect.top;
                mapContext.put(kMapLocation, AppUtils.fromPointF(postn));
                // E.g. density 2.0 and defaultScale 0.5 give a stored scale of 1.0.
                float scale = TappedApp.displayDensity
                        * (float)((NumberValue)map.map.get("defaultScale")).value;
                mapContext.put(kMapScale, scale);
                contexts.items.add(mapContext);
            }
        }

        // Only with more than one map; with three maps, buttons 0 to 2 are labelled and button 3
        // is hidden.
        if (maps.size() > 1) { // setup bottom buttons if multiple maps
            for (int i = 0; i < MAXDISPLAYCONTEXTS; i += 1)
                if (i < maps.size()) {
                    final Dictionary map = (Dictionary)maps.get(i);
                    // The listener captures a final copy of the loop index.
                    final int index = i;
                    bottomButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMap(index);
                        }
                    });
                    bottomButtons[i].setText(map.getString("displayName"));
                } else
                    bottomButtons[i].setVisibility(View.GONE);
        }
        // The context menu callback adds no items.
        mapView.setOnCreateContextMenuListener(this);
        return view;
    }

    @Override
    public void onDelegateDraw(Canvas canvas) {
        // Callouts are rebuilt on every map draw, so they follow pan and zoom.
        drawLocatableObjects();
    }

    @Override
    public void onDestroyView() {
        // Stops layout callbacks from reaching the fragment after its view is gone.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(
                layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The live pan and zoom are copied into contexts before contexts is written out.
        saveCurrentMapContext();
        Prefs.setJsonValue(kMapContextType, contexts);
        Prefs.setInt(kMapIndexType, mapIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the next layout pass set the minimum zoom and restore the context.
        layoutCount = 0; // on entering a view, trigger full layout
        pa.cancelBarHide();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate.
        outState.putInt(kMapIndexType, mapIndex);
        super.onSaveInstanceState(outState);
    }

    //------------------------------------------------------------------
    // MARK: map locatables
    //------------------------------------------------------------------

    /* adds locatable object to a map's callout list */
    public void addLocatableObject(Dictionary obj, int mapIndex) {
        HashMap hash = new HashMap();
        hash.put(kLocatableDictionary, obj);
        // create callout for annotation objects
        MapCallout callout = new MapCallout(pa, obj, mapView);
        hash.put(kLocatableCallout, callout);
        calloutLists[mapIndex].add(hash);
    }

    /* clear locatable objects */
    public void clearLocatableObjects() {
        // Empties every map's list, not only the current one.
        for (int i = 0, mapLength = maps.size(); i < mapLength; i++)
            calloutLists[i].clear();
    }

    /* draw locatable objects and callouts */
    public void drawLocatableObjects() {
        // Clearing first means the overlay holds only the current map's callouts after each draw.
        overlay.clear();
        for (HashMap hash : calloutLists[mapIndex]) {
            MapCallout callout = (MapCallout)hash.get(kLocatableCallout);
            MapView mapView = callout.mapView;
            RectF rect = callout.bounds;
            // Converts the top-left of the callout bounds from image to view coordinates.
            PointF pos = mapView
                    .imageToViewPoint(rect.left, rect.top);
            // Puts the arrow on the point and the callout's bottom edge at the point, e.g. a point
            // at (200, 300) with arrowX 40 and contentHeight 80 gives left 160 and top 220.
            int left = (int)(pos.x - callout.arrowX);
            int top = (int)pos.y - callout.contentHeight;
            callout.contentView.layout(left, top,
                    left + callout.contentWidth,
                    top + callout.contentHeight);
            overlay.add(callout);
        }
    }

    //------------------------------------------------------------------
    // MARK: data model
    // ------------------------------------------------------------------
    /* return current mapview object */
    public MapView getMapView() {
        return mapView;
    }

    /* return pixels per meter in horizontal direction */
    public float horizontalPixelsPerMeter() {
        return (float)((NumberValue)mapDictionary.map
                .get("hPixelsPerMeter")).value;
    }

    /* layout is complete, so scroller offsets are available */
    public void layoutComplete() {
        // Called by the layout listener on a pass it acts on.
        restoreCurrentMapContext();
    }

    /* load map at the given index */
    public void loadMap(int index) {
        Dictionary mapDict = (Dictionary)maps.items.get(index);
        String mapKey = mapDict.getString("baseName");
        RectF mapRect = AppUtils.toRectF(mapDict.map.get("mapRect"));
        // Makes the layout after the drawable change restore this map's context.
        layoutCount = 0;

        // set up tiled map drawable
        TiledDrawable base = new TiledDrawable();
        Context context = TappedApp.appContext;
        float tileSize = (float)((NumberValue)TappedApp.resort.resortData.map.get("tileSize")).value;
        // Takes the map size from the rect's right and bottom edges.
        float width = mapRect.right, height = mapRect.bottom;
        base.keyPrefix = mapKey;
        // The tile cache limit is a fifth of the max heap in KB, e.g. a 256 MB heap gives 262144 /
        // 5 = 52428.
        base.tileCache = new BitmapCache(base,
                                         (int)(Runtime.getRuntime().maxMemory() / 1024) / 5, context);
        base.resources = context.getResources();
        base.tileSize = tileSize;
        // E.g. a width of 5000 with 256-pixel tiles gives ceil(19.53) = 20 columns.
        base.columns = Math.ceil(width / tileSize);
        base.width = width;
        base.height = height;
        mapView.setImageDrawable(base);

        mapDictionary = (Dictionary)maps.items.get(index);
        setActiveButton();
    }

    /* return north rotation angle for current map */
    public float northRotation() {
        return (float)((NumberValue)mapDictionary.map.get("northRotation"))
                .value;
    }

    //------------------------------------------------------------------
    // MARK: MapControlsListener
    //------------------------------------------------------------------
    @Override
    public void mapMoved() {
    } // nothing needed for mapmoved

    @Override
    public void touched(PointF point) {
        pa.cancelBarHide();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

    /* return pixels per meter in vertical direction */
    public float verticalPixelsPerMeter() {
        return (float)((NumberValue)mapDictionary.map
                .get("vPixelsPerMeter")).value;
    }

    //------------------------------------------------------------------
    // MARK: state management
    //------------------------------------------------------------------
    /* check if map pan/scale saved values exists; if so restore them; */
    /* else compute default center/scale and apply them to mapView */
    public void restoreCurrentMapContext() {
        // Does nothing when contexts has no entry for the current map.
        if (contexts.size() > mapIndex) {
            Dictionary dict = (Dictionary)contexts.get(mapIndex);
            PointF position = AppUtils.parsePoint(dict.map.get(kMapLocation));
            float scale = (float)((NumberValue)dict.map.get(kMapScale)).value;
            // If any value is NaN, it uses the map's default position divided by the drawable's
            // intrinsic size, at a scale equal to the display density rather than defaultScale.
            if (Float.isNaN(scale) || Float.isNaN(position.x)
                    || Float.isNaN(position.y)) {
                Dictionary mapDict = (Dictionary)maps.get(mapIndex);
                position = AppUtils.parsePoint(mapDict.map.get("defaultPosition"));
                position.x /= (float)mapView.getDrawable()
                        .getIntrinsicWidth();
                position.y /= (float)mapView.getDrawable()
                        .getIntrinsicHeight();
                scale = TappedApp.displayDensity;
            }
            mapView.setZoom(scale, position.x, position.y);
        }
    }

    /* save x,y translation as % of size, scale */
    public void saveCurrentMapContext() {
        // The entry for mapIndex in contexts is updated in place; without one, nothing is saved.
        if (contexts.size() <= mapIndex)
            return;
        Dictionary dict = (Dictionary)contexts.get(mapIndex);
        // Overwrites the current map's entry in place; the location is whatever getScrollPosition
        // reports.
        dict.put(kMapScale, new NumberValue(mapView.getCurrentZoom()));
        dict.put(kMapLocation, AppUtils.fromPointF(mapView.getScrollPosition()));
    }

    /* set active color for buttons in bottom row */
    public void setActiveButton() {
        // The current map's button is grey and the others use the tint colour; the loop stops at
        // the number of maps or of buttons, whichever is smaller.
        for (int i = 0; i < maps.size() && i < MAXDISPLAYCONTEXTS; i += 1)
            bottomButtons[i].setTextColor(i == mapIndex ? 0xFF777777
                                          : TappedApp.resort.tintColor);
    }

    /* set index of locked map for this display set */
    public void setLockedMap(int index) {
        lockedMap = index;
        if (index >= 0)
            setMapIndex(index);
    }

    /**
     * Sets the minimum zoom so the map fills the view in both directions, e.g. a 1080 by 1920 view
     * on a 4000 by 3000 map gives max(0.27, 0.64) = 0.64, and raises the current zoom to it if
     * lower.
     */
    public void setMinScale() {
        Drawable drawable = mapView.getDrawable();
        if (drawable != null) {
            int mapW = drawable.getIntrinsicWidth();
            int mapH = drawable.getIntrinsicHeight();
            if (mapW > 0 && mapH > 0) {
                float scale = Math.max((float)mapView.getWidth() / mapW,
                                       (float)mapView.getHeight() / mapH);
                mapView.setMinZoom(scale);
                if (mapView.getCurrentZoom() < scale)
                    mapView.setZoom(scale);
            }
        }
    }

    /* change active map */
    public void setMap(int newIndex) {
        // Ignores negative indexes and the current map. The old context must be saved before
        // mapIndex changes, because saving writes to the entry at mapIndex.
        if (newIndex >= 0 && newIndex != mapIndex) {
            // save current map before changing
            saveCurrentMapContext();
            contextInited[mapIndex] = true;
            if (!contextInited[newIndex])
                contextRestored = false;
            setMapIndex(newIndex);
            // Lets the options menu rebuild for the new map.
            pa.invalidateOptionsMenu();
            loadMap(mapIndex);
        }
    }

    /* set index of current map */
    public void setMapIndex(int index) {
        // Only updates the fields; loadMap is what swaps the drawable.
        mapDictionary = (Dictionary)maps.items.get(index);
        mapIndex = index;
    }

    //------------------------------------------------------------------
    // MARK: child, inner & anonymous classes
    //------------------------------------------------------------------

    @Override
    public void showBars(boolean flag) {
        // The bottom bar shows or hides only when there are several maps, none is locked, and the
        // bar exists.
        if (maps.size() > 1 && lockedMap < 0 && bottomBar != null)
            bottomBar.setVisible(flag);
    }

    /* listener to handle view layout changes; acts on the first pass only */
    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // The post-increment counts every pass, so later passes do nothing until layoutCount
            // is reset.
            if (layoutCount++ < 1) {
                setMinScale();
                layoutComplete();
            }
        }
    }
}
