/*
 * Shows a single-section table of the path attributes found in a plist dictionary. onCreate keeps
 * only the KEYS entries that the dictionary holds. Each row's view type is its row index, and
 * holderForType maps that back through keys to a text, subtitle or HTML cell. Tapping any row
 * opens a trails-mode map for the same dictionary. The dictionary must be assigned before onCreate
 * unless it is restored from saved state, and it is saved again in onSaveInstanceState.
 */
package app.detail;

import app.plist.Value;
import app.plist.DictionaryText;
import app.plist.Dictionary;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welriria.apis.MapScrollViewController;
import com.welriria.app.TappedApp;

import app.data.AppUtils;


import java.util.ArrayList;

public class PathDetailFragment extends TableFragment
{
    /**
     * The trailing null marks the end for the filtering loop in onCreate, so new keys must go
     * before it.
     */
    public static final String[] KEYS =
    {
            "hasPath",
            "hf_slope",
            "he_difficulty",
            "ha_elevation",
            "hb_verticalRise",
            "hc_miles",
            "hd_minutes",
            "hz_description",
            null,
    };

    /**
     * Holds the shown keys in KEYS order; 6 is only an initial capacity, and up to eight keys can
     * be added.
     */
    public ArrayList<String> keys = new ArrayList<>(6);
    public Dictionary dictionary;
    /**
     * Passed to the height and distance formatters to choose metric or imperial output.
     */
    public boolean metric;

    @Override
    public int numberOfSections()
    {
        return 1;
    }

    @Override
    public int numberOfRowsInSection(int sectionIndex)
    {
        return keys.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Check for saved dictionary
        if (savedInstanceState != null)
            dictionary = (Dictionary)AppUtils.fromBytes(savedInstanceState.getByteArray("dictionary"));

        //Build rows that will be shown
        for (int index = 0; KEYS[index] != null; index++)
        {
            // A missing key gives null and is skipped, so each row stands for a value that exists.
            Value value = dictionary.get(KEYS[index]);
            // A key is shown when its value exists. For a DictionaryText value, its text must also be
            // non-empty.
            if (value != null && (!(value instanceof DictionaryText) || value.toString().length() > 0))
                keys.add(KEYS[index]);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putByteArray("dictionary", AppUtils.toBytes(dictionary));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        TappedApp.trackScreen("Tracks", "View detail", null);
    }

    @Override
    public int viewTypeAt(IndexPath indexPath)
    {
        // Giving each row its own type lets holderForType pick a cell class from that row's key.
        return indexPath.row;
    }

    @Override
    public CellHolder holderForType(int viewType)
    {
        // Example: with keys ["hasPath", "hc_miles", "hz_description"], view type 2 resolves to
        // "hz_description" and gets a PathActionHolder.
        String identifier = keys.get(viewType);

        if (identifier.equals("hz_description"))
            return new PathActionHolder();
        else if (identifier.equals("hf_slope") || identifier.equals("he_difficulty"))
            return new PathDetailHolder();
        else
            return new PathTextHolder();
    }

    @Override
    public void tappedAt(IndexPath indexPath)
    {
        // The tapped row is ignored; every tap opens the map for the whole path, titled with the
        // dictionary's "name".
        Fragment fragment = MapScrollViewController.newInstance(dictionary, MapScrollViewController.VMODE_TRAILS);
        fragment.getArguments().putString("pageTitle", dictionary.getString("name"));
        host.showFragment(fragment);
    }

    //==[Cell Holders]=============================================================

    public class PathTextHolder extends DetailCell
    {
        @Override
        public void bind(IndexPath indexPath)
        {
            String identifier = keys.get(indexPath.row);
            if (identifier.equals("hasPath"))
            {
                label.setText("Map");
                detail.setText(null);
            }
            else if (identifier.equals("ha_elevation"))
            {
                label.setText("Elevation");
                detail.setText(AppUtils.formatHeight(dictionary.getFloat(identifier), metric));
            }
            else if (identifier.equals("hb_verticalRise"))
            {
                label.setText("Rise/Fall");
                detail.setText(AppUtils.formatHeight(dictionary.getFloat(identifier), metric));
            }
            else if (identifier.equals("hc_miles"))
            {
                label.setText("Distance");
                // The stored string may hold several numbers; only the first parsed float is shown
                // as the distance.
                detail.setText(AppUtils.formatDistance(AppUtils.parseFloats(dictionary.getString(identifier))[0], metric));
            }
            else if (identifier.equals("hd_minutes"))
            {
                label.setText("Duration");
                detail.setText(AppUtils.formatMinutes(dictionary.getString(identifier)));
            }
            // Only the Map row stays enabled; the measurement rows show values without an action.
            itemView.setEnabled(identifier.equals("hasPath"));  //Disabled if it doesn't do anything
        }
    }

    public class PathDetailHolder extends SubtitleCell
    {
        @Override
        public void bind(IndexPath indexPath)
        {
            String identifier = keys.get(indexPath.row);
            // This holder is only created for the "hf_slope" and "he_difficulty" keys, so every
            // other identifier reaching it is treated as difficulty.
            if (identifier.equals("hf_slope"))
                label.setText("Gradient");
            else
                label.setText("Difficulty");
            detail.setText(dictionary.getString(identifier));
        }
    }

    public class PathActionHolder extends WebTextCell
    {
        @Override
        public void bind(IndexPath indexPath)
        {
            String identifier = keys.get(indexPath.row);
            loadHtml(dictionary.getString(identifier));
        }
    }
}
