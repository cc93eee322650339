/*
 * Shows one day of logged tracks, taken from TrackLogManager's logs at the "dictionaryIndex"
 * argument, as a grouped two-section table. Section 0 has two action rows that export the day's
 * "logRuns" as KML. The first opens Google Earth and the second starts a share intent. Section 1
 * lists each run with a checkbox bound to its "trackEnabled" flag. The view type is the section
 * index, which selects the action or run cell. On stop the target fragment, which must be a
 * TrackViewController, reloads its section 1 so toggled runs show there.
 */
package app.detail;

import app.plist.ObjectArray;
import app.plist.NumberValue;
import app.plist.DateValue;
import app.plist.Dictionary;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.welriria.apis.TrackViewController;
import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.data.Resort;
import app.data.TrackLogManager;
import app.drawable.DrawableResources;


import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrackDetailFragment extends TableFragment
{
    public DateFormat timeFormat;
    public Dictionary dictionary;

    @Override
    public int numberOfSections()
    {
        return 2;
    }

    @Override
    public int numberOfRowsInSection(int sectionIndex)
    {
        // Section 0 always has two rows, matching the two cases handled in tappedAt; section 1 has
        // one row per entry in "logRuns".
        if (sectionIndex == 0)
            return 2;
        else
            return ((ObjectArray)dictionary.map.get("logRuns")).size();
    }

    @Override
    public String titleForHeaderInSection(int sectionIndex)
    {
        if (sectionIndex == 1)
            return "Track Vertical Distance";
        else
            return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set here so host is available to the menu, tap and toast code below.
        host = (BaseActivity)getActivity();
        // Grouped layout, so section 1 is drawn with the header "Track Vertical Distance".
        isGrouped = true;
        args = getArguments();
        dictionary = (Dictionary)TrackLogManager.instance.getLogs().get(args.getInt("dictionaryIndex"));
        // Run start times are shown in the device locale's short time style.
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //Frag is on the home screen
        if (host.isHomeScreen())
            menu.clear();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        TappedApp.trackScreen("Tracks: Detail View", null, null);
    }

    @Override
    public void onStop()
    {
        // The target fragment must be a TrackViewController; the cast and reload run on every
        // stop.
        super.onStop();
        //Refresh the track list in the target fragment
        ((TrackViewController)getTargetFragment()).reloadSection(1);
    }

    @Override
    public int viewTypeAt(IndexPath indexPath)
    {
        // Section 0 gets action cells and section 1 gets run cells.
        return indexPath.section;
    }

    @Override
    public CellHolder holderForType(int viewType)
    {
        if (viewType == 0)
            return new TrackActionHolder();
        else
            return new TrackRowHolder();
    }

    @Override
    public void tappedAt(IndexPath indexPath)
    {
        // Taps on run rows in section 1 do nothing; only the checkboxes there act.
        if (indexPath.section == 0)
        {
            switch (indexPath.row)
            {
                case 0:
                //Open in Google earth
                    try
                    {
                        // Throws when the com.google.earth package is not installed. Any exception
                        // in this block, including one from the KML export, shows the same alert.
                        host.getPackageManager().getApplicationInfo("com.google.earth", 0);
                        ObjectArray array = (ObjectArray)dictionary.map.get("logRuns");
                        String kml = TrackLogManager.instance.toKml(array);
                        Uri uri = AppUtils.createFileUri("ge_file.kml", kml);
                        // A null file uri makes this row do nothing, with no message, unlike the
                        // email row.
                        if (uri != null)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
                            intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "my_tracks");
                            startActivity(intent);
                            TappedApp.trackScreen("Tracks: Google Earth", null, null);
                        }
                    }
                    catch (Exception e)
                    {
                        AppUtils.showAlert(host, 0, "Unable to Display Tracks", "To use this feature you must have Google Earth installed.");
                    }
                    break;

                case 1:
                //Email as attachment
                    SimpleDateFormat format = new SimpleDateFormat("MMM-d-yyy-'Tracks'");
                    ObjectArray array = (ObjectArray)dictionary.map.get("logRuns");
                    // The name is the log date as abbreviated month, day and full year, joined by
                    // dashes, then "-Tracks.kml".
                    String fileName = format.format(((DateValue)dictionary.map.get("logDate")).date) + ".kml";
                    String kml = TrackLogManager.instance.toKml(array);
                    Uri uri = AppUtils.createFileUri(fileName, kml);
                    if (uri != null)
                    {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // The read grant lets the receiving app open the generated file through
                        // the uri.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, TappedApp.appName + " Log");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "The attached file contains tracks from " + TappedApp.resort.getDisplayName() + '.');
                        sendIntent.setType("application/vnd.google-earth.kml+xml");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(sendIntent, "Tracks from " + TappedApp.appName));
                        TappedApp.trackScreen("Tracks: Email", null, null);
                    }
                    else
                        Toast.makeText(host, "Unable to Create Attachment", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    //==[View Holders]=============================================================================================

    public class TrackActionHolder extends DetailCell
    {
        @Override
        public void bind(IndexPath indexPath)
        {
            cellImage.setImageResource(DrawableResources.kmldoc);
            if (indexPath.row == 0)
                label.setText("View in Google Earth");
            else
                label.setText("Email as KML Document");
        }
    }

    public class TrackRowHolder extends CheckboxCell
    {
        @Override
        public void bind(IndexPath indexPath)
        {
            // Each row binds the run dictionary at the same index in "logRuns".
            Dictionary dict = (Dictionary)((ObjectArray)dictionary.map.get("logRuns")).get(indexPath.row);
            double startTime = ((NumberValue)dict.map.get("trackStartTime")).value;
            String strTime = timeFormat.format(DateValue.fromTime(startTime));
            double distance = ((NumberValue)dict.map.get("trackDistance")).value;
            double drop = ((NumberValue)dict.map.get("trackDrop")).value;
            double duration = ((NumberValue)dict.map.get("trackDuration")).value;
            // Summer runs show the distance and duration; other runs show the drop, an optional
            // lift, and speeds.
            if (TappedApp.resort.summer)
            {
                label.setText(String.format("%d (%s)  %s", indexPath.row + 1, strTime, AppUtils.formatHeight((float)distance, true)));
                detail.setText(String.format("%s", AppUtils.formatDuration(duration)));
            }
            else
            {
                float maxSpeed = (float)((NumberValue)dict.map.get("trackMaxSpeed")).value;
                Object lift = dict.map.get("tracklift");
                String liftname = "";
                // Runs without a "tracklift" entry get no prefix; with one, "From <name>" sits on
                // its own line above the duration.
                if (lift != null)
                    liftname = "From " + ((Dictionary)lift).map.get("name") + "\n";
                label.setText(String.format("%d (%s)  %s", indexPath.row + 1,
                        strTime, AppUtils.formatHeight((float)drop, true)));
                // Resort.JH shows only the lift and duration and leaves out the speed figures.
                if (TappedApp.resortType == Resort.JH)
                    detail.setText(String.format("%s%s",
                            liftname, AppUtils.formatDuration((long)duration)));
                else
                    detail.setText(String.format("%s%s, %s (max %s)",
                            liftname, AppUtils.formatDuration((long)duration),
                            AppUtils.formatSpeed((float)(distance / duration * 3600 / 1000), true), AppUtils.formatSpeed(maxSpeed * 3600 / 1000, true)));
            }
            // A nonzero "trackEnabled" value shows the run as checked.
            checkBox.setChecked(((NumberValue)dict.map.get("trackEnabled")).booleanValue());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Looks up the run by the holder's current position at the moment of the change and
            // stores the new flag in that run's dictionary.
            Dictionary dict = (Dictionary)((ObjectArray)dictionary.map.get("logRuns")).get(indexPath().row);
            dict.put("trackEnabled", new NumberValue(isChecked));
        }
    }
}
