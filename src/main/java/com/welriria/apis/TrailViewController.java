/*
 * Shows the resort's trails as a sectioned list, one section per trail group, with a row per trail
 * carrying difficulty, run status, grooming and snowmaking icons. Data comes from the shared
 * TrailStatus instance when the fragment is created, and again through a local broadcast receiver
 * that is registered only between onResume and onPause. Typing in the search view rebuilds a
 * filtered copy of the group structure and feeds it through setTrailGroups, the same path a data
 * refresh uses, which also re-stamps the title. Tapping a row opens either a text detail page or
 * the trail map, depending on which keys the trail's dictionary holds. The icon bitmaps are
 * static, shared by all instances and decoded again in each onCreate.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.data.TrailStatus;
import app.detail.PathDetailFragment;
import app.detail.TableFragment;
import com.welriria.R;

import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;
import app.plist.TrailPath;

import java.util.Date;

public class TrailViewController extends TableFragment implements SearchView.OnQueryTextListener {
    public static final String LOG_TAG = "TrailView";
    /**
     * Indexed directly by a trail's "level" number, so the order of entries is the order of level
     * values; slot 0 is used for level 0.
     */
    public static final int[] winterLevels = {
            R.drawable.trailunknown,
            R.drawable.yellow,
            R.drawable.green,
            R.drawable.double_green,
            R.drawable.blue,
            R.drawable.double_blue,
            R.drawable.black,
            R.drawable.double_black,
            R.drawable.triple_black,
            R.drawable.park,
            R.drawable.snowshoe
    };
    public static final int[] summerLevels = {
            R.drawable.trailunknown,
            R.drawable.yellow,
            R.drawable.green,
            R.drawable.double_green,
            R.drawable.blue,
            R.drawable.double_blue,
            R.drawable.black,
            R.drawable.double_black,
            R.drawable.triple_black,
            R.drawable.park,
            R.drawable.snowshoe
    };
    /**
     * Indexed by runStatus + 1, so a missing runStatus (-1) maps to trailunknown, 0 to
     * trailclosed, 1 to trailopen and 5 to trailhold.
     */
    public static final int[] rstatus = {
            R.drawable.trailunknown,
            R.drawable.trailclosed,
            R.drawable.trailopen,
            R.drawable.trailpartopen,
            R.drawable.trailopenupper,
            R.drawable.trailopenlower,
            R.drawable.trailhold,
    };
    /**
     * Sized 20 but onCreate fills only as many slots as the chosen level array has, so a level
     * past that range binds a null bitmap and the icon is left empty.
     */
    public static Bitmap[] levelImage = new Bitmap[20];
    public static Bitmap[] statusImage = new Bitmap[rstatus.length];
    public static Bitmap groomedImage;
    public static Bitmap groomedImage1;
    public static Bitmap snowImage;

    /**
     * The title as first passed in args; buildTitle always starts from this value because it
     * overwrites the "pageTitle" argument itself.
     */
    public String baseTitle;

    public SearchView searchView;
    public IntentFilter filter;

    public ObjectArray trailGroups;
    /**
     * Layout resource taken from TrailStatus.levelIconRes in onCreate; each TrailCellHolder
     * inflates it as its row view.
     */
    public int cellType;

    /**
     * The data argument is not used; content comes from TrailStatus.
     */
    public static TrailViewController newInstance(Dictionary data) {
        TrailViewController retval = new TrailViewController();
        return retval;
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Refresh our cached data line from the stored value.
            if (TrailStatus.trailsUpdatedAction.equals(intent.getAction())) {
                setTrailGroups(TrailStatus.getInstance().groups);
            }
        }
    };

    /**
     * Every change of content goes through here, so the table reload and the title refresh in
     * dataUpdated both happen.
     */
    public void setTrailGroups(ObjectArray trailGroups) {
        this.trailGroups = trailGroups;
        dataUpdated();
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();

        buildTitle();
    }

    // TableFragment implementation.


    @Override
    public CellHolder holderForType(int type) {
        // Every row type gets the same holder.
        return new TrailCellHolder();
    }

    @Override
    public String titleForHeaderInSection(int s) {
        Dictionary dict = (Dictionary) trailGroups.items.get(s);
        return dict.getString("groupName");
    }

    public class TrailCellHolder extends CellHolder {
        public TextView titleView;
        public ImageView levelIcon;
        public ImageView statusIcon;
        public ImageView snowIcon;
        public ImageView groomedIcon;

        public TrailCellHolder() {
            super(vInflater.inflate(cellType, recyclerView, false));
            titleView = (TextView) itemView.findViewById(R.id.mainText);
            levelIcon = (ImageView) itemView.findViewById(R.id.levelIcon);
            statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);
            // With hideClosed set, the status column is removed from the layout for every row
            // rather than blanked per row.
            if (TrailStatus.getInstance().hideClosed)
                statusIcon.setVisibility(View.GONE);
            groomedIcon = (ImageView) itemView.findViewById(R.id.groomedIcon);
            snowIcon = (ImageView) itemView.findViewById(R.id.snowIcon);

        }

        @Override
        public void bind(IndexPath ix) {
            Dictionary dict = dictionaryForSectionRow(ix);

            NumberValue num;
            if (dict.map.get("image") != null) {
                levelIcon.setImageResource(TappedApp.getDrawableId(dict.getString("image")));
            } else {
                num = (NumberValue) dict.map.get("level");
                // A trail with an "image" name uses that drawable; otherwise the numeric level
                // picks a bitmap, and no level leaves the icon empty.
                levelIcon.setImageBitmap(num != null ? levelImage[(int) num.value] : null);
            }

            num = (NumberValue) dict.map.get("runStatus");
            int rs = (num != null ? (int) num.value : -1);
            // Example: runStatus 2 gives index 3, the trailpartopen bitmap.
            statusIcon.setImageBitmap(statusImage[rs + 1]);

            NumberValue gTag = (NumberValue) dict.map.get("groomed");
            // num still holds runStatus here, so a closed trail (runStatus 0) never shows a
            // grooming icon; a trail with no runStatus can. A groomed value of 2 picks the second
            // grooming image, any other positive value the first.
            if ((num == null || rs >= 1) && gTag != null && (int) (gTag.value) > 0) {
                groomedIcon.setImageBitmap((int) gTag.value == 2 ? groomedImage1 : groomedImage);
            } else {
                groomedIcon.setImageBitmap(null);
            }

            // Only the presence of the key matters, not its value.
            if (dict.containsKey("snowmaking")) {
                snowIcon.setVisibility(View.VISIBLE);
                snowIcon.setImageBitmap(snowImage);
            } else {
                snowIcon.setVisibility(View.GONE);
            }

            titleView.setText(dict.getString("name"));
        }
    }

    @Override
    public int numberOfSections() {
        return (trailGroups != null) ? trailGroups.size() : 0;
    }

    @Override
    public int numberOfRowsInSection(int s) {
        // Assumes every group has a "groupTrails" array.
        ObjectArray array = (ObjectArray) ((Dictionary) trailGroups.items.get(s)).map.get("groupTrails");
        return array.size();
    }

    public Dictionary dictionaryForSectionRow(IndexPath ix) {
        // Resolves a row through the current trailGroups, which may be the search-filtered list
        // rather than TrailStatus's groups.
        Dictionary group = (Dictionary) trailGroups.get(ix.section);
        ObjectArray trails = (ObjectArray) group.map.get("groupTrails");
        Dictionary path = (Dictionary) trails.get(ix.row);
        return path;
    }

    @Override
    public void tappedAt(IndexPath ix) {
        // Action performed when a trail is tapped.
        final Dictionary entry = dictionaryForSectionRow(ix).copy();

        // searchView is assigned in onCreateOptionsMenu, and only when the host is the home
        // screen.
        if (!searchView.isIconified()) {
            // If a search is engaged, defer the push until after it closes just so it doesn't
            // leave the keyboard up in the MapView.
            searchView.onActionViewCollapsed();
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    TrailViewController.this.pushMap(entry);
                }
            }, 300);
        } else
            pushMap(entry);

    }

    /**
     * A trail with "hz_description" opens a text detail page; otherwise one with "hasPath" opens
     * the trail map; a trail with neither does nothing.
     */
    private void pushMap(Dictionary entry)
    {
        if (entry.map.get("hz_description") != null) {
            BaseActivity activity = host;
            // Units are chosen only by whether the data has an "SIUnits" key.
            boolean metric = TrailStatus.getInstance().data.containsKey("SIUnits");
            PathDetailFragment frag = new PathDetailFragment();
            frag.args.putString("pageTitle", entry.getString("name"));
            frag.dictionary = entry;
            frag.metric = metric;
            activity.showFragment(frag);
        }  else if (entry.map.get("hasPath") != null) {
            // Peel off the level path entries before pushing the map.
            int levelCount = TappedApp.resort.gridCount;
            // Removes each level path entry among the first gridCount keys of levelPathKeys from
            // entry, the dictionary returned by copy() in tappedAt, so the dictionary held in
            // trailGroups keeps them.
            for (int i = 0; i < levelCount; i++) {
                TrailPath level = (TrailPath) entry.get(TrailStatus.levelPathKeys[i]);
                if (level != null)
                    entry.remove(TrailStatus.levelPathKeys[i]);
            }
            MapScrollViewController m2 = MapScrollViewController.newInstance(entry, MapScrollViewController.VMODE_TRAILS);
            host.showFragmentWithTitle(m2, entry.getString("name"));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each keystroke, so submit only consumes the event.
        return true;
    }

    /**
     * Always filters from the full TrailStatus groups, not from the current list, so deleting
     * characters widens the result again. Matching trails are kept in their original order under a
     * new group carrying the same groupName; groups with no match are left out entirely.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        // Walk the list and compile a set of items with a matching name.
        ObjectArray filteredList = new ObjectArray(20);
        if (TrailStatus.getInstance().groups != null) {
            for (Dictionary group : TrailStatus.getInstance().groups) {
                Dictionary dupGroup = null;
                ObjectArray glist = (ObjectArray) group.map.get("groupTrails");
                for (Dictionary item : glist) {
                    String name = item.getString("name");
                    if (AppUtils.matches(name, newText)) {

                        // If this is the first match in a group, create the destination group now
                        if (dupGroup == null) {
                            dupGroup = new Dictionary();
                            dupGroup.put("groupTrails", new ObjectArray(10));
                            dupGroup.put("groupName", group.getString("groupName"));
                            filteredList.items.add(dupGroup);
                        }

                        ((ObjectArray) dupGroup.map.get("groupTrails")).items.add(item);
                    }
                }
            }
        }

        // Hands the filtered groups to the table and refreshes the title.
        setTrailGroups(filteredList);

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The search menu, and therefore searchView, exists only when this fragment is on the home
        // screen.
        if (host.isHomeScreen()) {
            menu.clear();
            inflater.inflate(R.menu.refresh_search_main, menu);
            host.tintMenuIcons(menu, new int[0]);

            // Set up search handling
            MenuItem item = menu.findItem(R.id.action_search);
            searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(this);

            // Set the hint and search text color based on the resort.
            TextView search_text = (TextView) searchView.findViewById(R.id.search_src_text);
            search_text.setTextColor(TappedApp.resort.barTintColor);
            search_text.setHintTextColor(TappedApp.resort.barTintColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A forced refresh; the spinner is started only when refresh returns true, and any open
        // search is collapsed so the full list will show.
        if (item.getItemId() == R.id.menu_generalrefresh) {
            if (TrailStatus.getInstance().refresh(host, true))
                TappedApp.toggleSpinner("");

            searchView.onActionViewCollapsed();
        }

        // Returns true for every item, including ones this method does not act on.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observe that we have new trail data
        filter = new IntentFilter();
        filter.addAction(TrailStatus.trailsUpdatedAction);

        // Figure the right icons for the layout and resort.
        if (TappedApp.resort.summer) {
            for (int i = 0; i < summerLevels.length; i++)
                levelImage[i] = BitmapFactory.decodeResource(getResources(), TrailViewController.summerLevels[i]);
        } else {
            for (int i = 0; i < winterLevels.length; i++)
                levelImage[i] = BitmapFactory.decodeResource(getResources(), TrailViewController.winterLevels[i]);
        }

        for (int i = 0; i < TrailViewController.rstatus.length; i++)
            statusImage[i] = BitmapFactory.decodeResource(getResources(), TrailViewController.rstatus[i]);
        groomedImage = BitmapFactory.decodeResource(getResources(), R.drawable.groomed);
        groomedImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.groomed1);
        snowImage = BitmapFactory.decodeResource(getResources(), R.drawable.snowmaking);

        // Read before buildTitle can overwrite the "pageTitle" argument.
        baseTitle = args.getString("pageTitle");
        trailGroups = TrailStatus.getInstance().groups;
        cellType = TrailStatus.getInstance().levelIconRes;
        // Applies the settings in the trail data to this table.
        configureFromDictionary(TrailStatus.getInstance().data);
    }

    public void buildTitle() {
        Date date = TrailStatus.getInstance().timestampDate;
        // With a timestamp, the title is built from the date and baseTitle; without one, baseTitle
        // is used as it is.
        args.putString("pageTitle", date != null ? AppUtils.formatTitle(date, baseTitle) : baseTitle);
        host.updateTitle();
    }

    @Override
    public void onStart() {
        super.onStart();

        TappedApp.trackScreen("Trails", null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so updates arrive only while the fragment
        // is resumed.
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
        // Non-forced refresh; the spinner starts only when refresh returns true.
        if (TrailStatus.getInstance().refresh(host, false))
            TappedApp.toggleSpinner("");

        if (TrailStatus.getInstance().data != null) {
            // The "periodicAlert" entry, possibly null, is passed on to showPeriodicAlert.
            Dictionary alert = (Dictionary) TrailStatus.getInstance().data.map.get("periodicAlert");
            AppUtils.showPeriodicAlert(host, alert);
        }

        buildTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called with null before unregistering, so a spinner started by a refresh this fragment
        // asked for is not left to its broadcast.
        TappedApp.toggleSpinner(null);
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);
    }

}
