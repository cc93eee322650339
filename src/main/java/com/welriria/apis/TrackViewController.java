/*
 * Shows a two-section tracking screen backed by the shared TrackLogManager.instance: section 0
 * holds tracking help, an on/off switch, the replay rate and, when the cloud preference is 1, a
 * Google Drive notice; section 1 holds a season summary row followed by one row per day log. Taps
 * open help pages, list dialogs, the map or the detail screen. Dialog results come back through
 * onActivityResult, keyed by request code. Long presses delete logs after a confirmation. A local
 * broadcast receiver, registered in onStart and removed in onStop, refreshes the switch row or the
 * whole table. The season range in TrackLogManager is recomputed from the stored preference after
 * every reset.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.data.LocationTracker;
import app.data.Prefs;
import app.data.TrackLogManager;
import app.detail.ListDialogFragment;
import app.detail.SettingsFragment;
import app.detail.TableFragment;
import app.detail.TrackDetailFragment;
import app.drawable.DrawableResources;
import app.drawable.StringIds;
import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;

import java.io.File;

public class TrackViewController extends TableFragment {
    /**
     * Log picked by the last tap, accessory tap or long press; the delete dialog's Yes handler
     * reads it when clicked.
     */
    public Dictionary activeDictionary;
    /**
     * Hosting activity, cast in onCreate and used to show fragments, dialogs and alerts.
     */
    public BaseActivity pa;

    /**
     * View types returned by viewTypeAt and mapped to holders in holderForType.
     */
    public static final int TC_INFO = 0;
    public static final int TC_SWITCH = 1;
    public static final int TC_TRACKDETAIL = 2;

    /**
     * Replay choices loaded in onCreate from the ReplayParameters plist; its "state" key holds the
     * chosen rate and feeds the Replay Rate row.
     */
    public static Dictionary replayDictionary;

    /**
     * Request codes passed to setTargetFragment and matched in onActivityResult.
     */
    public static int SET_REPLAY = 1;
    public static int SET_SEASON = 2;
    public static int SET_DETAIL = 3;
    public static final int TRACKRETURN = 201;


    /**
     * Looks up the label for the current "state" in the "values" map, keyed by the state's string
     * form; if that key has no entry, it falls back to the label under "0".
     */
    private String nameForActiveRow(Dictionary data) {
        Dictionary values = (Dictionary) data.map.get("values");
        String label = values.getString(data.map.get("state").toString());
        if (label == null)
            label = values.getString("0");
        return label;
    }


    // one log update when the class loads
    static {
        // Runs once, when the class is first initialised, before any instance exists.
        TrackLogManager.instance.updateSeasons();
    }


    /**
     * Actions that the receiver listens for while the fragment is started.
     */
    public IntentFilter filter;

    /**
     * Turns the "seasonYear" preference into TrackLogManager's startYear/endYear range. A value of
     * 0 means all seasons; any other value n counts back from resort.year, so with resort.year 10,
     * n = 1 gives season 10 and n = 3 gives season 8. The value used is written back to
     * seasonYearParameters so the picker shows it.
     */
    private void setLogSeason() {
        int year = Prefs.getIntPref("seasonYear");
        if (TappedApp.resort.year - year + 1 < TrackLogManager.instance.currentYear) { // stored season out of range: use the latest
            year = 1;
            Prefs.setInt("seasonYear",year);
        }
        if (year == 0) {    //all seasons
            TrackLogManager.instance.startYear = TrackLogManager.instance.currentYear;
            TrackLogManager.instance.endYear = TappedApp.resort.year;
        }
        else {
            // A computed season of 0 (n = resort.year + 1) is treated like "all seasons".
            int season = TappedApp.resort.year - year + 1;
            if (season == 0) {
                TrackLogManager.instance.startYear = TrackLogManager.instance.currentYear;
                TrackLogManager.instance.endYear = TappedApp.resort.year;
            }
            else {
                // A single season: start and end are the same year.
                TrackLogManager.instance.endYear = TrackLogManager.instance.startYear = season;
            }
        }
        TrackLogManager.seasonYearParameters.put("state",Integer.valueOf(year));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pa = (BaseActivity) getActivity();
        // args is inherited from TableFragment.
        args = getArguments();
        setHasOptionsMenu(true);

        filter = new IntentFilter();
        filter.addAction(SettingsFragment.settingsChangedAction);
        filter.addAction(LocationTracker.ACTION_LOGGING_CHANGED);
        filter.addAction(TrackLogManager.logsUpdatedAction);

        // The "state" key is filled from the saved preference so the dialog and row start on the
        // stored rate.
        replayDictionary = (Dictionary) AppUtils.loadPlist((File) null, "ReplayParameters");
        replayDictionary.put("state", Prefs.getIntPref("replayRate"));

        // The log manager is reset before the season range is applied, the same order used after a
        // season change in onActivityResult.
        TrackLogManager.instance.reset(false);
        setLogSeason();

        // show tracking warning if network is needed
        if (TappedApp.dataStore.requiresNetwork && !TappedApp.isNetworkAvailable()) {
            AppUtils.showAlert(pa, 0, "Logs May Be Unavailable", "Tracking logs are reliably available only when you have an Internet connection.");
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On the home screen this fragment removes every menu item.
        if (pa.isHomeScreen())
            menu.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the table each time the fragment returns to view, so logs and settings changed
        // elsewhere show up.
        dataUpdated();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; onCreate has already built the filter.
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
        TappedApp.trackScreen("Tracks", null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 triggers any refresh; any other code leaves the table as it is.
        if (resultCode == 2) {
            if (requestCode == SET_REPLAY) {
                // Row (0, 2) is the Replay Rate row, so only that row is redrawn.
                reloadRow(new IndexPath(0, 2));
            } else if (requestCode == SET_SEASON) {
                // A new season needs a reset, the new range and a full reload, in that order.
                TrackLogManager.instance.reset(false);
                setLogSeason();
                dataUpdated();
            } else if (requestCode == SET_DETAIL) {
                dataUpdated();
            }
        }
    }


    @Override
    public String titleForHeaderInSection(int section) {
        if (section == 1) {
            return "View and Share Logs";
        }
        return null;
    }

    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        if (section == 0) {
            // Row 3, the Google Drive notice, exists only when the cloud preference equals 1.
            return Prefs.getIntValue("pref_useCloud") == 1 ? 4 : 3;
        }
        // One summary row plus one row per log; with no logs, only the summary row remains.
        return TrackLogManager.instance.getLogs().size() + 1;
    }

    @Override
    public CellHolder holderForType(int viewType) {
        if (viewType == TC_INFO) {
            return new InfoRowHolder();
        }
        if (viewType == TC_SWITCH) {
            return new TrackingSwitchHolder();
        }
        return new TrackRowHolder();
    }

    @Override
    public int viewTypeAt(IndexPath idx) {
        if (idx.section == 0) {
            // In section 0 only row 1 is the switch; rows 0, 2 and 3 are info rows.
            return idx.row != 1 ? TC_INFO : TC_SWITCH;
        }
        return TC_TRACKDETAIL;
    }


    @Override
    public void tappedAt(IndexPath indexPath) {
        // Section 0, row 1, the switch, has no tap action because the switch handles its own
        // change.
        if (indexPath.section == 0)  {
            if (indexPath.row == 0) {
                pa.showFragment(WebViewController.newInstance("file:///android_asset/help/Logging.html",
                        "Tracking Tips"));
            }
            else if (indexPath.row == 2) {

                ListDialogFragment f = ListDialogFragment.newInstance(replayDictionary, getString(StringIds.replayRate));
                f.setTargetFragment(this, SET_REPLAY);
                pa.showDialog(f,"dialog");
            }
            else if (indexPath.row == 3) {
                pa.showFragment(WebViewController.newInstance("file:///android_asset/help/google_drive.html",
                        "Important: Google Drive"));
            }
        }
        else {
            if (indexPath.row == 0) {
                // The season picker edits seasonYearParameters; its result returns as SET_SEASON.
                ListDialogFragment f = ListDialogFragment.newInstance(TrackLogManager.seasonYearParameters, getString(StringIds.season));
                f.setTargetFragment(this, SET_SEASON);
                pa.showDialog(f,"dialog");
            }
            else {
                // Log rows are offset by one because row 0 is the summary, so row 1 maps to log 0.
                activeDictionary = (Dictionary) TrackLogManager.instance.getLogs().get(indexPath.row - 1);
                String title = TrackLogManager.formatLogDate(activeDictionary);
                title += " Tracks";
                pa.showFragmentWithTitle(MapScrollViewController.newInstance(activeDictionary,
                        MapScrollViewController.VMODE_TRACKS), title);
            }
        }
    }

    @Override
    public void tappedAccessoryAt(IndexPath indexPath) {
        // The same row-minus-one offset as in tappedAt; the detail fragment gets the index, not
        // the dictionary.
        activeDictionary = (Dictionary) TrackLogManager.instance.getLogs().get(indexPath.row - 1);
        int index = indexPath.row - 1;
        TrackDetailFragment f = new TrackDetailFragment();
        f.args.putInt("dictionaryIndex",index);
        String title = TrackLogManager.formatLogDate(activeDictionary);
        title += " Tracks";
        f.setTargetFragment(this, TRACKRETURN);
        pa.showFragmentWithTitle(f,title);
    }


    public static TrackViewController newInstance(Dictionary dictionary) {
        TrackViewController tvc = new TrackViewController();
        return tvc;
    }


    /*
    Row holders
    */

    public class TrackRowHolder extends SubtitleCell implements View.OnLongClickListener {
        /**
         * Row 0 shows season totals; every other row shows one day log.
         */
        @Override
        public void bind(IndexPath indexPath) {
            itemView.setOnLongClickListener(this);
            if (indexPath.row == 0) {
                Dictionary runDictionary;
                float distance = 0f;
                float drop = 0f;
                // Adds the distance and drop of every loaded log; for two logs with distances 1500
                // and 2500, distance is 4000, shown as formatDistance(4.0).
                for (Object log : TrackLogManager.instance.getLogs().items) {
                    runDictionary = (Dictionary) log;
                    DateValue logDate = (DateValue) runDictionary.map.get("logDate");
                    distance += (float) ((NumberValue) runDictionary.map.get("logDistance")).value;
                    drop += (float) ((NumberValue) runDictionary.map.get("logDrop")).value;
                }
                // The day count is the number of logs, so one log gives the singular "day total".
                int days = TrackLogManager.instance.getLogs().size();

                label.setText(String.format(days == 1 ? "%s (%d day total)" : "%s (%d days total)",
                        nameForActiveRow(TrackLogManager.seasonYearParameters), days));
                // Row 0 is blue; log rows set black below, because holders of this type serve
                // both.
                label.setTextColor(Color.BLUE);
                if (TappedApp.resort.summer) {
                    detail.setText(String.format("Distance: %s", AppUtils.formatDistance(distance / 1000, true)));
                }
                else {
                    detail.setText(String.format("Vertical: %s, Distance: %s",
                            AppUtils.formatHeight(drop, true), AppUtils.formatDistance(distance / 1000, true)));
                }
                // Resource 0 clears the accessory image on the summary row.
                accessoryImage.setImageResource(0);
            } else {
                Dictionary dictionary = (Dictionary) TrackLogManager.instance.getLogs().get(indexPath.row - 1);
                String date = TrackLogManager.formatLogDate(dictionary);
                // totalRuns counts every run entry, while stats.runCount counts those summed for
                // trackDistance; for example, 3 counted of 5 runs shows "3 of 5 runs".
                int totalRuns = ((ObjectArray) dictionary.map.get("logRuns")).size();
                TrackLogManager.RunStats stats = TrackLogManager.instance.sumTrackStats(dictionary, "trackDistance");
                int tracks = stats.runCount;
                double duration = TrackLogManager.instance.totalDuration(dictionary);

                String runsText;
                if (TappedApp.resort.summer) {
                    // The singular word is used when totalRuns is 0 or 1.
                    runsText = (totalRuns > 1) ? "tracks" : "track";
                    detail.setText(String.format("Distance: %s; Time: %s",AppUtils.formatDistance(stats.distance/1000,true),AppUtils.formatDuration(duration)));
                }
                else {
                    // In winter a second pass sums "trackDrop" for the vertical figure; its
                    // distance field holds that sum.
                    TrackLogManager.RunStats vertStats = TrackLogManager.instance.sumTrackStats(dictionary, "trackDrop");
                    runsText = (totalRuns > 1) ? "runs" : "run";
                    detail.setText(String.format("Vertical: %s, Distance: %s",
                            AppUtils.formatHeight(vertStats.distance, true), AppUtils.formatDistance(stats.distance / 1000, true)));
                }
                label.setTextColor(Color.BLACK);
                if (tracks == totalRuns) {
                    label.setText(String.format("%s:  %d %s", date, totalRuns, runsText));
                } else {
                    label.setText(String.format("%s:  %d of %d %s", date, tracks, totalRuns, runsText));
                }
                accessoryImage.setImageBitmap(moreImage);
                accessoryImage.setColorFilter(moreColor);
            }
        }

        /**
         * Long press on the summary row deletes every loaded log; on a log row it deletes that log
         * only. Both ask first.
         */
        @Override
        public boolean onLongClick(View v) {
            IndexPath indexPath = indexPath();

            if (indexPath.row == 0) {
                String state = TrackLogManager.seasonYearParameters.map.get("state").toString();
                Dictionary values = (Dictionary) TrackLogManager.seasonYearParameters.map.get("values");
                String name = values.getString(state);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(pa);

                alertBuilder.setTitle(String.format("Delete All Tracks for %s?", name)).setMessage("You cannot recover deleted tracks.")
                        .setIcon(DrawableResources.ic_dialog_alert);

                alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TrackLogManager logManager = TrackLogManager.instance;
                        int s = logManager.getLogs().size();
                        // Walks from the last index down to 0, re-reading getLogs() on each pass.
                        while (s-- > 0) {
                            logManager.deleteLog((Dictionary) logManager.getLogs().get(s));
                        }
                        // Clears the tracker's current log once all logs are deleted, then
                        // refreshes the table.
                        LocationTracker.getInstance().setTrackLog((ObjectArray) null);
                        dataUpdated();
                    }
                });
                alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
            } else {
                activeDictionary = (Dictionary) TrackLogManager.instance.getLogs().get(indexPath.row - 1);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(pa);

                alertBuilder.setTitle("Delete Tracks for " + TrackLogManager.formatLogDate(activeDictionary) + "?").setMessage("You cannot recover deleted tracks.")
                        .setIcon(DrawableResources.ic_dialog_alert);

                alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DateValue date = (DateValue) activeDictionary.map.get("logDate");
                        // The tracker's log is cleared only if a log file exists for this log's
                        // date.
                        if (AppUtils.logFileExists(null, date.date)) {
                            LocationTracker.getInstance().setTrackLog((ObjectArray) null);
                        }
                        TrackLogManager.instance.deleteLog(activeDictionary);
                        dataUpdated();
                    }
                });
                alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
            }
            // Returning true consumes the long press.
            return true;
        }
    }

    public class TrackingSwitchHolder extends SwitchCell {
        /**
         * True while the switch is set from code, so onCheckedChanged ignores that change.
         */
        public boolean updating;

        @Override
        public void bind(IndexPath indexPath) {
            switchLabel.setText("Tracking");
            updateSwitch(switchButton);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (!updating) {
                int mode = LocationTracker.getInstance().trackMode;
                // When the logging bit is set it passes MODE_OFF_MAP | MODE_LOGGING, otherwise
                // MODE_LOGGING alone.
                LocationTracker.getInstance().setModeFlags((mode & LocationTracker.MODE_LOGGING) != 0 ? LocationTracker.MODE_OFF_MAP | LocationTracker.MODE_LOGGING : LocationTracker.MODE_LOGGING);
                // Re-reads trackMode so the switch matches the tracker's actual state; the
                // analytics event below uses that state.
                updateSwitch(button);
                TappedApp.trackScreen("Tracks",String.format("Tracking %s",button.isChecked() ? "On" : "Off"),null);
            }
        }

        public void updateSwitch(CompoundButton button) {
            updating = true;
            button.setChecked((LocationTracker.getInstance().trackMode & LocationTracker.MODE_LOGGING) != 0);
            updating = false;
        }
    }

    public class InfoRowHolder extends DetailCell {
        @Override
        public void bind(IndexPath indexPath) {
            // Color, alignment and detail are reset on every bind because row 3 changes the first
            // two and row 2 fills the detail.
            label.setTextColor(Color.BLACK);
            label.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
            detail.setText("");
            if (indexPath.row == 0) {
                label.setText("Important Tips on Tracking");
            } else if (indexPath.row == 3) {
                label.setText("Important Notice About Google Drive");
                label.setTextColor(Color.RED);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                label.setText("Replay Rate");
                detail.setText(nameForActiveRow(replayDictionary));
            }
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A logging change redraws only the switch row (0, 1); settings and log updates
            // rebuild the whole table.
            if (LocationTracker.ACTION_LOGGING_CHANGED.equals(intent.getAction())) {
                reloadRow(new IndexPath(0, 1));
            } else {
                dataUpdated();
            }
        }
    };
}
