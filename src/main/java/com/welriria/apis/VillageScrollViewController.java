/*
 * Shows the village maps and marks contacts on them, in one of two modes set by whether a
 * contactDictionary was passed in the arguments. With a single contact, the view opens on that
 * contact's map, zooms to it on the first layout, and marks it with a callout or a circle. Without
 * one, all contacts are loaded, a circle per contact is gathered into one Path per map, and a
 * touch on the current map lists the contacts under it in a detail fragment. The overlay is drawn
 * only while showContacts is on; that flag is read from Prefs in onStart and toggled from the
 * long-press context menu.
 */
package com.welriria.apis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.data.AppUtils;
import app.data.ContactsManager;
import app.data.Prefs;
import app.detail.ContactDetailFragment;
import app.detail.MapFragment;
import com.welriria.R;

import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.FieldComparator;
import app.plist.ObjectArray;
import app.plist.Value;

import java.util.ArrayList;
import java.util.Collections;

public class VillageScrollViewController extends MapFragment {
    public static final String kContactDictionary = "contactDictionary";
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Dictionary masterContacts;
    /**
     * Set only in the all-contacts mode; touched checks that contactDictionary is null before
     * searching it.
     */
    public ObjectArray contactGroups;
    public Dictionary contactDictionary;
    /**
     * When false, a single contact gets a circle drawn into paths instead of a locatable object.
     */
    public boolean calloutEnabled = true;
    public boolean showContacts;
    /**
     * One overlay path per map, indexed by map number; onDelegateDraw draws only the current map's
     * path.
     */
    public Path[] paths;

    public static VillageScrollViewController newInstance(Dictionary data) {
        VillageScrollViewController retval = new VillageScrollViewController();

        retval.args.putBoolean("rotatable", true);
        retval.kMapIndexType = "villageMapIndex";
        retval.kMapContextType = "villageContext";
        return retval;
    }

    /**
     * Only the first layout with a single contact zooms to its rect's left/top at fraction 1.0 and
     * skips the base layout; later layouts, and the all-contacts mode, go to super.
     */
    @Override
    public void layoutComplete() {
        // On the first layout, zoom to the requested contact if there is one.
        if (!contextRestored) {
            contextRestored = true;

            Dictionary entry = contactDictionary;
            if (entry != null) {
                RectF mapRect = AppUtils.toRectF(entry.map.get("rect"));
                mapView.zoomToFraction(1.0f, mapRect.left, mapRect.top);
                return;
            }
        }
        super.layoutComplete();
    }

    /**
     * Returns the contacts on the current map whose point falls in a HITSIZE square centred on the
     * touch; for example, with a HITSIZE of 40 and a contact point of (100, 50), the box spans 80
     * to 120 by 30 to 70.
     */
    private ObjectArray dictionariesForLocation(PointF location) {
        ObjectArray result = new ObjectArray(4);

        // Each contact group in the root list needs to be separately searched.
        for (Dictionary group : contactGroups) {

            ObjectArray list = (ObjectArray) group.map.get("list");
            if (list == null)
                continue;

            // Search each group in the item list and add the ones with hits into our list.
            for (Dictionary item : list) {
                RectF rect = AppUtils.toRectF(item.map.get("rect"));
                if (rect == null)
                    continue;

                int mapIndex = item.getInt("map");
                // Only the rect's left and top are used, as the contact's point; its width and
                // height are discarded.
                rect.left -= (HITSIZE / 2.0f);
                rect.top -= (HITSIZE / 2.0f);
                rect.right = rect.left + HITSIZE;
                rect.bottom = rect.top + HITSIZE;
                // A contact listed in more than one group is added only once.
                if (rect.contains(location.x, location.y) && this.mapIndex == mapIndex && !result.items.contains(item)) {
                    result.items.add(item);
                }
            }
        }

        // On return sort the list by name just to get a consistent order
        String[] keys = {"name"};
        Collections.sort(result.items, new FieldComparator(result, keys));

        // Returns null, not an empty array, when nothing is hit.
        return result.size() > 0 ? result : null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.map_showContacts) {
            showContacts = !showContacts;
            item.setChecked(showContacts);
            Prefs.setFlag("showContacts", showContacts);

            // Redraw so the overlay appears or disappears at once.
            mapView.invalidate();
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so maps is already set when the base onCreate runs.
        maps = TappedApp.resort.getVillageMaps();
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(kContactDictionary))
            contactDictionary = (Dictionary) AppUtils.fromBytes(getArguments().getByteArray(kContactDictionary));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The display toggle is offered only in the all-contacts mode.
        if (contactDictionary == null) {
            pa.getMenuInflater().inflate(R.menu.villagemap_main_context, menu);
            menu.setHeaderTitle("Display Options");
            menu.findItem(R.id.map_showContacts).setChecked(showContacts);
            menu.setHeaderIcon(R.drawable.ic_launcher);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        int firstIndex = 0;

        // Create one overlay path per map.
        paths = new Path[maps.size()];
        for (int i = 0, c = maps.size(); i < c; i++)
            paths[i] = new Path();

        // In single-contact mode the map opened first is that contact's map.
        if (contactDictionary != null) {
            Dictionary entry = contactDictionary;
            int mapIndex = firstIndex = entry.getInt("map");

            if (calloutEnabled) {
                addLocatableObject(contactDictionary, mapIndex);
            } else {
                RectF rf = AppUtils.toRectF(contactDictionary.map.get("rect"));
                paint.setColor(0xCCFFFF00);
                // Radius is a full HITSIZE here, against half that for the all-contacts circles.
                paths[mapIndex].addCircle(rf.left, rf.top, HITSIZE, Path.Direction.CW);
            }
        } else {
            masterContacts = ContactsManager.getInstance().loadContacts(null);
            contactGroups = (ObjectArray) masterContacts.map.get("contactGroups");

            paint.setColor(0xCCFF00FF);
            for (Dictionary group : contactGroups) {
                ObjectArray list = (ObjectArray) group.map.get("list");
                if (list == null)
                    continue;

                for (Dictionary item : list) {
                    int mapIndex = item.getInt("map");
                    // Contacts with a negative map index are not placed on any map.
                    if (mapIndex < 0)
                        continue;

                    RectF rf = AppUtils.toRectF(item.map.get("rect"));
                    if (rf != null) {
                        paths[mapIndex].addCircle(rf.left, rf.top, HITSIZE / 2.0f, Path.Direction.CW);
                    }
                }
            }
        }

        // The stroke is 2 density units wide.
        paint.setStrokeWidth(TappedApp.displayDensity * 2);
        paint.setStyle(Paint.Style.STROKE);

        // On a fresh start the view opens on firstIndex (0 in the all-contacts mode); otherwise
        // mapIndex keeps whatever value it already holds.
        if (savedInstanceState == null)
            mapIndex = firstIndex;
        loadMap(mapIndex);
        return v;
    }

    @Override
    public void onDelegateDraw(Canvas c) {
        super.onDelegateDraw(c);

        if (showContacts) {
            c.save();
            // Path coordinates are in map image space, so applying the image matrix makes the
            // circles follow zoom and pan.
            c.concat(mapView.getImageMatrix());
            c.drawPath(paths[mapIndex], paint);
            c.restore();
        }
    }

    @Override
    public void touched(PointF pt) {
        // Hit testing runs only with the overlay on and in the all-contacts mode, the only mode in
        // which contactGroups is loaded.
        if (showContacts && contactDictionary == null) {

            // First see if we have hit in any of the objects.
            ObjectArray hits = dictionariesForLocation(pt);
            if (hits != null) {

                // Convert to strings for the display key.
                ArrayList<String> keyGroups = new ArrayList<>();
                for (Value val : ((ObjectArray) masterContacts.map.get("keys")).items) {
                    keyGroups.add(val.toString());
                }

                // Push to a details fragment.
                pa.showFragmentWithTitle(ContactDetailFragment.newInstance(hits, keyGroups, true), "Details");
            }
        }

        // The base handler is always called, whether or not contacts were hit.
        super.touched(pt);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a toggle saved through the context menu is restored.
        showContacts = Prefs.getFlag("showContacts");

        TappedApp.trackScreen("Village Map", null, null);

        // Display the tip that long press will show all contact locations.
        if (!Prefs.getFlag("contactPressNote") && contactDictionary == null) {
            TappedApp.showAlert(0, "View Contact Locations", "Touch and hold on the map to set display of contact locations.");
            Prefs.setFlag("contactPressNote", true);
        }
    }

}
