/*
 * Turns per-day lists of raw GPS points into logs of runs (winter) or trails (summer), keeps
 * in-memory lists of those logs for the selected season years and for the current season, and
 * exports runs as KML. Raw points come from the sync data store when it is ready, or else from
 * plist files in the app files directory; loadLogByName passes them through buildLog, and the LRU
 * logCache keeps the results. getLogs and getSeasonLogs start AsyncTasks that fill the logs and
 * seasonLogs fields and announce changes through TappedApp.sendNoteBroadcast, while addLog and
 * deleteLog change those same lists in place. The private constructor and static block give a
 * single shared instance, which owns the calendar, the segment pool and the file-name formats.
 */
package app.data;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.LruCache;

import com.welriria.app.TappedApp;

import app.common.drawable.RawIds;

import app.map.PackedLocation;

import app.plist.BinaryValue;
import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.ObjectArray;
import app.plist.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrackLogManager {

    /**
     * Broadcast action names sent after logs or seasonLogs change; the package-name prefix keeps
     * them specific to the app.
     */
    public static final String logsUpdatedAction = TappedApp.packageName + ".logsUpdated";
    public static final String seasonLogsUpdatedAction = TappedApp.packageName + ".seasonLogsUpdated";

    /**
     * Loaded once at class initialization, before the static block runs; updateSeasons rewrites
     * its values dictionary and state entry in place.
     */
    public static Dictionary seasonYearParameters = (Dictionary) AppUtils.loadPlist((File) null, "SeasonYearParameters");

    public static TrackLogManager instance;
    private static final SimpleDateFormat fileDateFormat;
    private static final SimpleDateFormat trackLogFormat;
    private static final SimpleDateFormat longDateFormat;
    private static final SimpleDateFormat shortDateFormat;
    /**
     * Keyed by log file name. A miss calls loadLogByName through create, and LruCache stores
     * nothing when create returns null, so a missing day or a day with no runs is rebuilt on every
     * later get.
     */
    private LruCache<String,Dictionary> logCache;
    private ObjectArray logs;
    private ObjectArray seasonLogs;
    private GregorianCalendar calendar;
    /**
     * Preallocated pool reused by each buildLog call that takes the turning-point path; only the
     * first segmentCount entries of a call are meaningful, and at most 300 turns are recorded per
     * log.
     */
    private final Segment[] segments = new Segment[300];
    /**
     * In/out argument for LiftStatus.nearestLift; its distance is set again before every call.
     */
    private final LiftStatus.Distance pointBuffer = new LiftStatus.Distance();

    /**
     * Selects the run detector in buildLog: true uses the point-by-point detector, false the
     * turning-point detector. The constructor sets it last.
     */
    public boolean ready;
    /**
     * startYear to endYear, inclusive, choose which seasons LogListTask keeps; updateSeasons
     * derives currentYear from the earliest log.
     */
    public int currentYear, startYear, endYear;

    /**
     * One elevation turning point found by buildLog. direction is the trend that ended there (1
     * climbing, 0 or -1 descending), startIndex is about the middle of the 8-point window, height
     * is that window's mean, endIndex is the refined top or bottom point and lift is the matched
     * lift, if any.
     */
    class Segment {
        double height;
        int direction;
        int startIndex;
        int endIndex;
        Dictionary lift;
    }

    static {
        // fileDateFormat and trackLogFormat describe the same name layout, so output from
        // fileNameFor parses back with parseFileDate. The month-name formats use the default
        // locale.
        fileDateFormat = new SimpleDateFormat("yy_MM_dd");
        trackLogFormat = new SimpleDateFormat("'TrackLog_'yy_MM_dd'.plist'");
        shortDateFormat = new SimpleDateFormat("MMM d");
        longDateFormat = new SimpleDateFormat("MMM d yyyy");
        // Created after the formats, so the instance exists as soon as the class is loaded.
        instance = new TrackLogManager();
    }

    private TrackLogManager() {
        calendar = new GregorianCalendar();
        currentYear = calendar.get(GregorianCalendar.YEAR);
        // Filled once, so buildLog overwrites fields instead of allocating an object per turning
        // point.
        for (int i = 0; i < segments.length; i++)
            segments[i] = new Segment();
        logCache = new LruCache<String, Dictionary>(60) {
            @Override
            protected Dictionary create(String fileName) {
                return loadLogByName(fileName);
            }
        };
        ready = true;
    }

    /**
     * Dropping the lists makes the next getLogs or getSeasonLogs start a fresh load. A LogListTask
     * that is still running then discards its results, because its list is no longer the current
     * one.
     */
    public void reset(boolean tracks) {
        logs = null;
        if (tracks)
            seasonLogs = null;
    }

    /**
     * Each element must carry trackEnabled and trackPoints, as the runs built by buildLog do, and
     * disabled ones are skipped. An empty selection returns null.
     */
    public String toKml(ObjectArray selectedLogs) {
        if (selectedLogs.size() > 0) {
            int swapCount = 0;
            StringBuilder swapBuffer = new StringBuilder(AppUtils.readAsset("kml_prefix.txt"));
            StringBuffer pointBuffer = null;
            String placemarkTemplate = AppUtils.readAsset("kml_placemark.txt");
            for (Dictionary log : selectedLogs) {
                if (!log.getBoolean("trackEnabled"))
                    continue;
                ObjectArray items = (ObjectArray) log.map.get("trackPoints");
                int logCount = items.size();
                // One buffer is reused across runs. It is sized from the first run's point count
                // at 25 characters per point, and setLength(0) clears it for each later run.
                if (pointBuffer == null)
                    pointBuffer = new StringBuffer(logCount * 25);
                else
                    pointBuffer.setLength(0);
                for (int i = 0; i < logCount; i++) {
                    PackedLocation loc = new PackedLocation((BinaryValue) items.get(i));
                    // KML coordinates always use a dot as decimal separator
                    pointBuffer.append(String.format(Locale.US, "%.6f,%.6f,%.0f ", loc.point.longitude,
                            loc.point.latitude, loc.altitude));
                }
                // The placemark asset is used as a format string that takes a running index and
                // the coordinate text, in that order; the closing Document and kml tags are
                // appended after the loop.
                swapBuffer.append(String.format(placemarkTemplate, ++swapCount, pointBuffer));
            }
            swapBuffer.append("</Document>\n</kml>");
            return swapBuffer.toString();
        }
        return null;
    }

    /**
     * AsyncTask.execute runs onPreExecute on the calling thread before it returns, so even the
     * first call returns the new empty list, which fills as logs are published.
     */
    public ObjectArray getLogs() {
        if (logs == null)
            new LogListTask().execute();
        return logs;
    }

    /**
     * Chooses, on the calling thread, the file names dated inside any season from startYear to
     * endYear. It then builds each log through logCache in the background and appends the logs one
     * by one in sorted order.
     */
    private class LogListTask extends AsyncTask<Void, Dictionary, Boolean> {
        ArrayList<String> names;
        boolean succeeded;
        ObjectArray list;

        @Override
        protected void onPreExecute() {
            logs = list = new ObjectArray(0);
            int startYear = TrackLogManager.this.startYear;
            int endYear = TrackLogManager.this.endYear;
            ArrayList<String> fileNames = listLogNames();
            ArrayList<String> tempNames = new ArrayList<String>(fileNames.size());
            for (String name : fileNames) {
                Date date = parseFileDate(name);
                // Season window for a year: the 1st of seasonStartMonth up to seasonDays later,
                // both ends included. The first matching year is enough.
                for (int year = startYear; year <= endYear; year++) {
                    calendar.set(year, TappedApp.resort.seasonStartMonth, 1);
                    Date startDate = calendar.getTime();
                    calendar.add(GregorianCalendar.DAY_OF_YEAR, TappedApp.resort.seasonDays);
                    Date endDate = calendar.getTime();
                    if (!date.before(startDate) && !date.after(endDate)) {
                        tempNames.add(name);
                        break;
                    }
                }
            }
            // ReverseComparator sets the display order; addLog treats index 0 as the newest log.
            Collections.sort(tempNames, new ReverseComparator(TrackLogManager.this));
            names = tempNames;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (String fileName : names) {
                // A cache miss builds the log here, off the main thread; null means the day had no
                // usable runs.
                Dictionary log = logCache.get(fileName);
                if (log != null) {
                    publishProgress(log);
                }
            }
            return succeeded;
        }

        @Override
        protected void onProgressUpdate(Dictionary... values) {
            // reset may have cleared or replaced logs while the task ran. Results for a list
            // other than the one this task created are dropped.
            if (logs == list) {
                Dictionary log = values[0];
                logs.items.add(log);
                TappedApp.sendNoteBroadcast(logsUpdatedAction, -1);
            }
        }

        /**
         * Sent after loading ends, even when no log was published, so listeners also learn that an
         * empty result is complete.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            TappedApp.sendNoteBroadcast(logsUpdatedAction, -1);
        }
    }

    /**
     * As with getLogs, the empty list is already in place when this returns.
     */
    public ObjectArray getSeasonLogs() {
        if (seasonLogs == null)
            new SeasonLoadTask().execute();
        return seasonLogs;
    }

    /**
     * Loads the logs dated within resort.seasonStart to seasonEnd, inclusive, and sets the whole
     * list at once when done.
     */
    private class SeasonLoadTask extends AsyncTask<Void, Void, ObjectArray> {
        ArrayList<String> names;

        @Override
        protected void onPreExecute() {
            seasonLogs = new ObjectArray(0);
            // The list is copied, so the background loop works from its own snapshot of the names.
            names = new ArrayList<String>(listLogNames());
        }

        @Override
        protected ObjectArray doInBackground(Void... params) {
            ObjectArray tempLogs = new ObjectArray(names.size());
            for (String fileName : names) {
                Date date = parseFileDate(fileName);
                if (!date.before(TappedApp.resort.seasonStart) && !date.after(TappedApp.resort.seasonEnd)) {
                    Dictionary log = logCache.get(fileName);
                    if (log != null)
                        tempLogs.items.add(log);
                }
            }
            return tempLogs;
        }

        @Override
        protected void onPostExecute(ObjectArray result) {
            // Replaces wholesale whichever list seasonLogs holds at this point.
            seasonLogs = result;
            TappedApp.sendNoteBroadcast(seasonLogsUpdatedAction, -1);
        }
    }

    /**
     * Uses the data store's pending names when it is ready, otherwise a scan of the files
     * directory.
     */
    private ArrayList<String> listLogNames() {
        return TappedApp.dataStore.ready ? TappedApp.dataStore.pending : listLogFiles();
    }

    /**
     * Matches only on the TrackLog_ prefix.
     */
    public static ArrayList<String> listLogFiles() {
        String files[] = TappedApp.filesDir.list();
        ArrayList<String> names = new ArrayList<String>(30);
        for (String name : files)
            if (name.startsWith("TrackLog_"))
                names.add(name);
        return names;
    }

    /**
     * Rebuilds the season picker entries. Key 0 is the all-seasons label, and keys 1, 2, ... list
     * season years from resort.year down to the season of the earliest log, newest first.
     */
    public void updateSeasons() {
        String name;
        Date date = new Date();
        ArrayList<String> fileNames = listLogNames();
        if (fileNames.size() > 0) {
            // All names share the TrackLog_yy_MM_dd layout, so a plain string sort puts the
            // earliest date first. With no logs, the current date is used.
            Collections.sort(fileNames);
            date = parseFileDate(fileNames.get(0));
        }
        // Date.getYear counts from 1900. A log dated before the 1st of seasonStartMonth belongs to
        // the season that began the year before.
        currentYear = date.getYear() + 1900;
        calendar.set(currentYear, TappedApp.resort.seasonStartMonth, 1);
        if (date.before(calendar.getTime()))
            currentYear--;
        int index = 1;
        Dictionary values = (Dictionary) seasonYearParameters.map.get("values");
        if (TappedApp.resort.seasonsEnabled)
            name = TappedApp.resort.summer ? "Summer " : "Winter ";
        else
            name = "";

        values.map.clear();
        values.put("0", String.format("All %sSeasons", name));
        // Example: with resort.year Y and currentYear Y-2, keys 1, 2 and 3 get Y, Y-1 and Y-2. If
        // currentYear is above resort.year, no year entries are added and state becomes 0.
        for (int year = TappedApp.resort.year; year >= currentYear; year--) {
            String key = String.format("%d", index++);
            String val = String.format("%d", year);
            // A season that crosses New Year (winter in the north, summer in the south) is
            // labelled with both years joined by an en dash, such as Winter Y–Y+1.
            if (TappedApp.resort.southernHemisphere) {
                if (TappedApp.resort.summer)
                    val += String.format("\u2013%d", year + 1);
            } else {
                if (!TappedApp.resort.summer)
                    val += String.format("\u2013%d", year + 1);
            }
            values.put(key, String.format("%s%s", name, val));
        }
        // index starts at 1, so state is 1 only if at least one year entry was added.
        seasonYearParameters.put("state", index > 1 ? 1 : 0);
    }

    /**
     * Merges freshly recorded points into the cache and both lists. Points dated outside
     * resort.seasonStart to seasonEnd are ignored, and a day with no detected runs changes
     * nothing.
     */
    public void addLog(ObjectArray rawData, Date date) {
        if (date.before(TappedApp.resort.seasonStart))
            return;
        if (date.after(TappedApp.resort.seasonEnd))
            return;
        Dictionary log = buildLog(rawData, fileNameFor(date));
        if (log != null) {
            logCache.put(fileNameFor(date), log);
            // The year list is updated only when the newest season is selected. A log for the same
            // day as the head entry replaces that entry instead of being added twice.
            if (endYear == TappedApp.resort.year) {
                // getLogs may start LogListTask here; its onPreExecute has already set logs by the
                // time getLogs returns.
                if (getLogs().size() > 0) {
                    Dictionary old = (Dictionary) logs.get(0);
                    if (AppUtils.isSameDay(date, ((DateValue) old.map.get("logDate")).date))
                        logs.items.remove(0);
                }
                logs.items.add(0, log);
                TappedApp.sendNoteBroadcast(logsUpdatedAction, -1);
            }
            // Starting the task sets seasonLogs synchronously in onPreExecute, so the size check
            // below never sees null.
            if (seasonLogs == null)
                new SeasonLoadTask().execute();
            if (seasonLogs.size() > 0) {
                Dictionary old = (Dictionary) seasonLogs.get(0);
                if (AppUtils.isSameDay(date, ((DateValue) old.map.get("logDate")).date))
                    seasonLogs.items.remove(0);
            }
            seasonLogs.items.add(0, log);
            TappedApp.sendNoteBroadcast(seasonLogsUpdatedAction, -1);
        }
    }

    /**
     * Writes to the data store when it is ready, otherwise to a plist file, which is the same rule
     * loadLogByName reads by.
     */
    public void saveLog(ObjectArray points, String fileName) {
        if (TappedApp.dataStore.ready)
            TappedApp.dataStore.setItem(points, fileName);
        else
            AppUtils.savePlist(fileName, points);
    }

    /**
     * A log's name is its file name. Removing it from logs sends no broadcast; only a removal from
     * seasonLogs sends seasonLogsUpdatedAction.
     */
    public void deleteLog(Dictionary log) {
        if (TappedApp.dataStore.ready)
            TappedApp.dataStore.removeItem(log.getString("name"));
        else
            new File(TappedApp.filesDir.getPath(), log.getString("name")).delete();
        getLogs().items.remove(log);
        if (seasonLogs != null && seasonLogs.items.remove(log))
            TappedApp.sendNoteBroadcast(seasonLogsUpdatedAction, -1);
    }

    /**
     * Splits one day's raw points into runs and returns a log with name, logDate, logRuns, logDrop
     * and logDistance. It returns null when points is null or no run qualifies. Points below the
     * resort floor are skipped, except on the ready path when ignoreFloor is set.
     */
    private Dictionary buildLog(ObjectArray points, String base) {
        if (points != null) {
            if (ready) {
                ArrayList<Value> trackValues = points.items;
                ArrayList<Value> logTracks = new ArrayList<Value>(20);
                double minElevation = TappedApp.resort.getFloor();
                if (TappedApp.ignoreFloor)
                    minElevation = 0;
                int totalPoints = trackValues.size();
                if (TappedApp.resort.summer) {
                    // a new trail starts wherever two consecutive points are apart
                    ObjectArray currentTrail = null;
                    PackedLocation loc = null;
                    for (int i = 0; i < totalPoints; i++) {
                        PackedLocation nextLoc = new PackedLocation((BinaryValue) trackValues.get(i));
                        if (nextLoc.altitude < minElevation)
                            continue;
                        if (loc == null || !isSamePoint(nextLoc, loc)) {
                            if (currentTrail != null) {
                                int trailPointCount = currentTrail.size();
                                // Only trails of more than 4 points are kept, both when a jump
                                // closes a trail and at the end of the points.
                                if (trailPointCount > 4)
                                    logTracks.add(currentTrail);
                            }
                            currentTrail = null;
                        }
                        if (currentTrail == null)
                            currentTrail = new ObjectArray(20);
                        currentTrail.items.add(nextLoc);
                        loc = nextLoc;
                    }
                    if (currentTrail != null) {
                        int trailPointCount = currentTrail.size();
                        if (trailPointCount > 4) {
                            logTracks.add(currentTrail);
                        }
                    }
                } else {
                    // a run starts when the track stops climbing and ends on a new climb or a time gap
                    ObjectArray currentTrail = null;
                    // Long.MAX_VALUE + 900.0 is evaluated as a double, so the first point can
                    // never count as a time split; after that, maxGap holds the previous kept
                    // point's time.
                    long maxGap = Long.MAX_VALUE;
                    double liftThreshold = 20;
                    double maxElevationGain = 0;
                    double maxDepthAfterLift = 0;
                    double lastElevation = 0;
                    int gapLength = 0;
                    PackedLocation lastPoint = null;
                    for (int i = 0; i < totalPoints; i++) {
                        PackedLocation nextLoc = new PackedLocation((BinaryValue) trackValues.get(i));
                        if (nextLoc.altitude < minElevation)
                            continue;
                        // lastElevation starts at 0, so a first kept point above 0 counts as a
                        // climb and only becomes lastPoint.
                        boolean willElevate = nextLoc.altitude > lastElevation;
                        // A jump of more than 900 in time since the previous kept point ends the
                        // run the way a long climb does.
                        boolean willSplit = nextLoc.time > maxGap + 900.0;
                        if (willElevate || willSplit) {
                            if (currentTrail != null) {
                                gapLength++;
                                maxElevationGain += (nextLoc.altitude - lastElevation);
                                // A climb ends the run once it has gained more than 20 since the
                                // last descending point, lasted more than 5 points, or a time
                                // split occurred. Shorter climbs stay inside the run as bumps.
                                if (maxElevationGain > liftThreshold || gapLength > 5 || willSplit) {
                                    // maxDepthAfterLift is the run's net descent so far, with
                                    // climbs subtracted, and it must exceed 20 for the run to be
                                    // kept.
                                    if (maxDepthAfterLift > liftThreshold) {
                                        int effectiveLength = currentTrail.size() - gapLength;
                                        if (effectiveLength >= 4) {
                                            // The triggering point was counted in gapLength but
                                            // not added, so the trail holds gapLength - 1 climbing
                                            // points, and removing that many trims the climb off
                                            // the tail. Example: the third climbing point
                                            // triggers, gapLength is 3, and the last 2 points are
                                            // removed.
                                            if (--gapLength != 0)
                                                currentTrail.items.subList(currentTrail.size() - gapLength,
                                                        currentTrail.size()).clear();
                                            logTracks.add(currentTrail);
                                        }
                                    }
                                    currentTrail = null;
                                }
                            }
                        } else {
                            // Any point that is not a climb resets the climb counters. A new run
                            // opens only if this point lies within isSamePoint of the previous
                            // kept point, and that previous point becomes the run's first point.
                            gapLength = 0;
                            maxElevationGain = 0;
                            if (currentTrail == null && isSamePoint(nextLoc, lastPoint)) {
                                currentTrail = new ObjectArray(30);
                                currentTrail.items.add(lastPoint);
                                maxElevationGain = maxDepthAfterLift = 0;
                            }
                        }
                        if (currentTrail != null) {
                            currentTrail.items.add(nextLoc);
                            // Adds up on every point, so climbs kept as bumps lower the net
                            // descent.
                            maxDepthAfterLift += (lastElevation - nextLoc.altitude);
                        }
                        lastElevation = nextLoc.altitude;
                        lastPoint = nextLoc;
                        maxGap = (long) nextLoc.time;
                    }
                    // At the end, every point of a trailing climb has been added, so all gapLength
                    // of them are removed.
                    if (currentTrail != null && maxDepthAfterLift > liftThreshold &&
                            currentTrail.size() > 4) {
                        if (gapLength != 0)
                            currentTrail.items.subList(currentTrail.size() - gapLength, currentTrail.size()).clear();
                        logTracks.add(currentTrail);
                    }
                }
                if (logTracks.size() > 0) {
                    Dictionary log = new Dictionary();
                    float totalDrop = 0, totalDistance = 0;
                    ObjectArray trackList = new ObjectArray(logTracks.size());
                    log.put("name", base);
                    log.put("logRuns", trackList);
                    Date date = parseFileDate(base);
                    log.put("logDate", date);
                    double totalSeconds = 0;
                    for (ObjectArray track : (ArrayList<ObjectArray>) (ArrayList<?>) logTracks) {
                        Dictionary run = new Dictionary();
                        ArrayList<Value> values = track.items;
                        // Ring of the last four step speeds, indexed by i & 3; from i = 4 on, all
                        // four slots hold real steps.
                        double[] speeds = new double[4];
                        // [0] start time, [1] vertical drop
                        double parameters[] = new double[4];
                        PackedLocation lastLoc = null;
                        int runPoints = values.size();
                        double totalRate = 0;
                        double avgSpeed = 0, runSpeed = 0, currentSeconds = 0;
                        PackedLocation loc = null;
                        for (int i = 0; i < runPoints; i++) {
                            loc = new PackedLocation((BinaryValue) values.get(i));
                            if (i != 0) {
                                // Horizontal distance in meters: the longitude difference is
                                // scaled by the resort's metersPerLongitude, and the latitude
                                // difference is multiplied by 60 minutes and 1852 meters per
                                // nautical mile.
                                double deltaX = loc.point.longitude - lastLoc.point.longitude;
                                deltaX *= TappedApp.resort.metersPerLongitude;
                                double deltaY = (loc.point.latitude - lastLoc.point.latitude) * 60;
                                deltaY *= 1852;
                                double vertDist = loc.altitude - lastLoc.altitude;
                                double dist = Math.sqrt(vertDist * vertDist + (deltaY * deltaY + deltaX * deltaX));
                                currentSeconds = (loc.time - lastLoc.time);
                                // Each step speed is capped at 50; a zero time step with movement
                                // gives infinity, which the cap turns into 50.
                                speeds[i & 3] = Math.min(dist / currentSeconds, 50);
                                if (i >= 4) {
                                    // The run's max speed is the highest 4-step moving average,
                                    // not the fastest single step.
                                    runSpeed = (speeds[0] + speeds[1] + speeds[2] + speeds[3]) / 4.0;
                                    if (runSpeed > avgSpeed)
                                        avgSpeed = runSpeed;
                                }
                                totalRate += dist;
                                // Adding up the negated vertical steps gives the start altitude
                                // minus the end altitude.
                                parameters[1] += -vertDist;
                                // Ends as the run's last point time minus its first point time.
                                totalSeconds = (loc.time - parameters[0]);
                            } else
                                parameters[0] = loc.time;
                            lastLoc = loc;
                        }
                        run.put("trackPoints", track);
                        run.put("trackEnabled", new NumberValue(true));
                        run.put("trackMaxSpeed", new NumberValue(avgSpeed));
                        run.put("trackDrop", new NumberValue(parameters[1]));
                        run.put("trackDistance", new NumberValue(totalRate));
                        run.put("trackDuration", new NumberValue(totalSeconds));
                        PackedLocation startPt = new PackedLocation((BinaryValue) track.get(0));
                        run.put("trackStartTime", new NumberValue(startPt.time));
                        trackList.items.add(run);
                        totalDrop += parameters[1];
                        totalDistance += totalRate;
                    }
                    // The totals include every run, since all runs start enabled.
                    log.put("logDrop", new NumberValue(totalDrop));
                    log.put("logDistance", new NumberValue(totalDistance));
                    return log;
                }
            } else {
                // Second detector: buildTrack cuts out each run and also computes its statistics.
                int lastLiftTop = 0;
                ArrayList trackValues = points.items;
                ArrayList<Value> trackList = new ArrayList<Value>(20);
                int trackPoints = trackValues.size();
                double minElevation = TappedApp.resort.getFloor();
                int readCount = 0;
                if (TappedApp.resort.summer) {
                    PackedLocation loc = null;
                    int top = 0;
                    for (int i = 0; i < trackPoints; i++) {
                        PackedLocation next = new PackedLocation((BinaryValue) trackValues.get(i));
                        if (next.altitude < minElevation)
                            continue;
                        // A jump between consecutive kept points ends a trail; in summer,
                        // buildTrack rejects pieces of 4 points or fewer.
                        if (loc != null && !isSamePoint(next, loc)) {
                            Dictionary track = buildTrack(trackValues, top, i);
                            if (track != null)
                                trackList.add(track);
                            top = i;
                        }
                        if (loc == null)
                            top = i;
                        loc = next;
                    }
                    // The last trail runs from top to the end of the points.
                    if (top < trackPoints) {
                        Dictionary track = buildTrack(trackValues, top, trackPoints);
                        if (track != null) {
                            trackList.add(track);
                        }
                    }
                } else {
                    // find turning points of a moving 8-point elevation sum, then split runs at the lifts
                    PackedLocation loc = new PackedLocation(), pseudo = new PackedLocation();
                    double avgElevation = 0, simpleAvg;
                    double trailHeight = 0;
                    int trailDirection = 0;
                    // Ring of the last 8 kept elevations; each new sum is compared with the
                    // previous sum to get the trend.
                    double[] sums = new double[8];
                    int segmentCount = 0;
                    for (int i = 0; i < trackPoints; i++) {
                        loc.copyFrom((BinaryValue) trackValues.get(readCount));
                        double elev = loc.altitude;
                        if (elev >= minElevation) {
                            sums[readCount % 8] = elev;
                            simpleAvg = 0.0d;
                            for (int j = 0; j < 8; j++)
                                simpleAvg += sums[j];
                            int direction;
                            // From the 8th reading on, direction is the sign of the change in the
                            // 8-point sum, and a level reading keeps the current trend.
                            if (readCount >= 8) {
                                direction = simpleAvg > avgElevation ? 1 : simpleAvg < avgElevation ? -1 : 0;
                                if (trailDirection == 0)
                                    trailDirection = direction;
                                if (direction == 0 || trailDirection == direction)
                                    direction = trailDirection;
                                else {
                                    // On a trend change, the window mean at the turn is compared
                                    // with the previous turn's height, or with the first window's
                                    // mean. A climb that starts more than 10 below it marks a
                                    // bottom, and a descent that starts more than 10 above it
                                    // marks a top. Smaller wiggles flip trailDirection without
                                    // recording anything.
                                    double pieceAverage = avgElevation / 8.0d;
                                    double previous;
                                    if (segmentCount != 0)
                                        previous = segments[segmentCount - 1].height;
                                    else
                                        previous = trailHeight;
                                    boolean isLift = direction > 0 ? pieceAverage < previous - 10 :
                                            direction < 0 ? pieceAverage > previous + 10 : false;
                                    if (isLift && segmentCount < segments.length) {
                                        // If the last recorded turn ended the same trend, it is
                                        // moved to this deeper bottom or higher top instead of
                                        // adding another turn.
                                        int index;
                                        if (segmentCount != 0 &&
                                                segments[segmentCount - 1].direction == trailDirection)
                                            index = segmentCount - 1;
                                        else
                                            index = segmentCount++;
                                        // i - 4 points to roughly the middle of the 8-point
                                        // window.
                                        segments[index].startIndex = i - 4;
                                        segments[index].direction = trailDirection;
                                        segments[index].height = pieceAverage;
                                    }
                                }
                            } else {
                                // During the first 8 readings, trailHeight becomes the ring's
                                // mean; slots not yet filled count as 0 until the 8th reading.
                                trailHeight = simpleAvg / 8.0d;
                                direction = trailDirection;
                            }
                            avgElevation = simpleAvg;
                            trailDirection = direction;
                            readCount++;
                        }
                    }
                    // Second pass: each turn is refined to a point index and a lift, and a run is
                    // cut from the previous turn to each bottom.
                    for (int i = 0; i < segmentCount; i++) {
                        int start, end;
                        if (segments[i].direction <= 0) {
                            // Bottom turn: the search starts 10 points earlier, but not before the
                            // previous turn or index 0.
                            start = segments[i].startIndex - 10;
                            if (i != 0 && start < segments[i - 1].startIndex)
                                start = segments[i - 1].startIndex;
                            else if (start < 0)
                                start = 0;
                            // Steps back while the point 10 later lies more than 100 ahead in
                            // time, so the search moves off a time gap before choosing the bottom.
                            for (; ; ) {
                                loc.copyFrom((BinaryValue) trackValues.get(start));
                                pseudo.copyFrom((BinaryValue) trackValues.get(start + 10));
                                if (pseudo.time > loc.time + 100 && start-- > 0)
                                    continue;
                                break;
                            }
                            loc.copyFrom((BinaryValue) trackValues.get(start));
                            segments[i].lift = LiftStatus.getInstance().liftAt(loc.point.longitude, loc.point.latitude);
                            // The run ends at the point nearest the lift's gbottom within 20
                            // points, or at the lowest point there when no lift is found.
                            if (segments[i].lift != null) {
                                segments[i].endIndex = nearestIndex(trackValues, segments[i].lift.getString("gbottom"),
                                        start, start + 20);
                            } else
                                segments[i].endIndex = extremeIndex(trackValues, false, start, start + 20);
                            // The first run starts at the point nearest the gtop of the lift found
                            // at the very first point, or at index 0. That lift replaces this
                            // segment's lift and is attached to the run.
                            if (i == 0) {
                                loc.copyFrom((BinaryValue) trackValues.get(0));
                                segments[i].lift = LiftStatus.getInstance().liftAt(loc.point.longitude, loc.point.latitude);
                                lastLiftTop = 0;
                                if (segments[i].lift != null)
                                    lastLiftTop = nearestIndex(trackValues, segments[i].lift.getString("gtop"), 0, 20);
                            } else
                                lastLiftTop = segments[i - 1].endIndex;
                            Dictionary track = buildTrack(trackValues, lastLiftTop, segments[i].endIndex);
                            if (track != null) {
                                if (i == 0) {
                                    if (segments[i].lift != null)
                                        track.put("tracklift", segments[i].lift);
                                } else if (segments[i - 1].lift != null)
                                    track.put("tracklift", segments[i - 1].lift);
                                trackList.add(track);
                            }
                        } else {
                            // Top turn: the lift is looked up at the mean position of up to 8
                            // points, starting 20 before the turn and kept between the
                            // neighbouring turns.
                            start = segments[i].startIndex - 4 - 16;
                            int minBound = 0, maxBound = trackPoints;
                            if (i != 0)
                                minBound = segments[i - 1].startIndex;
                            if (i < segmentCount - 1)
                                maxBound = segments[i + 1].startIndex;
                            if (start < minBound)
                                start = minBound;
                            end = start + 8;
                            if (end >= maxBound)
                                end = maxBound;
                            double avgLatitude = 0, avgLongitude = 0;
                            for (int j = start; j < end; j++) {
                                loc.copyFrom((BinaryValue) trackValues.get(j));
                                avgLatitude += loc.point.latitude;
                                avgLongitude += loc.point.longitude;
                            }
                            avgLatitude /= (end - start);
                            avgLongitude /= (end - start);
                            segments[i].lift = LiftStatus.getInstance().liftAt(avgLongitude, avgLatitude);
                            if (segments[i].lift == null) {
                                loc.copyFrom((BinaryValue) trackValues.get(segments[i].startIndex));
                                // When no lift is at that position, the nearest lift within the
                                // search distance set in pointBuffer around the turn point is
                                // used.
                                pointBuffer.distance = 0.0011111;
                                Dictionary newLift = LiftStatus.getInstance().nearestLift(loc.point.longitude,
                                        loc.point.latitude, pointBuffer);
                                if (newLift != null)
                                    segments[i].lift = newLift;
                            }
                            // The top becomes the point nearest the lift's gtop within 12 points
                            // on either side, or the highest point there.
                            if (segments[i].lift != null) {
                                segments[i].endIndex = nearestIndex(trackValues, segments[i].lift.getString("gtop"),
                                        segments[i].startIndex - 12,
                                        segments[i].startIndex + 12);
                            } else {
                                segments[i].endIndex = extremeIndex(trackValues, true, segments[i].startIndex - 12, segments[i].startIndex + 12);
                                // Without a lift, the previous turn's lift is carried over.
                                if (i != 0 && segments[i - 1].lift != null)
                                    segments[i].lift = segments[i - 1].lift;
                            }
                        }
                    }
                    // A day that ends after a top turn gets one more run, from that top to the
                    // last point.
                    if (segmentCount != 0 && segments[segmentCount - 1].direction == 1) {
                        Dictionary track = buildTrack(trackValues, segments[segmentCount - 1].endIndex, trackPoints);
                        if (track != null) {
                            if (segments[segmentCount - 1].lift != null)
                                track.put("tracklift", segments[segmentCount - 1].lift);
                            trackList.add(track);
                        }
                    }
                }
                if (trackList.size() > 0) {
                    Dictionary log = new Dictionary();
                    float drop = 0, distance = 0;
                    for (Dictionary track : (ArrayList<Dictionary>) (ArrayList<?>) trackList) {
                        drop += track.getFloat("trackDrop");
                        distance += track.getFloat("trackDistance");
                    }
                    log.put("logDrop", new NumberValue(drop));
                    log.put("logDistance", new NumberValue(distance));
                    log.put("name", base);
                    log.put("logRuns", new ObjectArray(trackList));
                    log.put("logDate", parseFileDate(base));
                    return log;
                }
            }
        }
        return null;
    }

    /**
     * Builds one run dictionary from points[start, end). Speed and distance come from the kept
     * points, trackPoints copies the whole range, and trackDrop is the start altitude minus the
     * last altitude. It returns null when the range has 4 points or fewer, in winter when the drop
     * is not more than 10, or when the gap search leaves endIndex below start.
     */
    private Dictionary buildTrack(ArrayList<BinaryValue> points, int start, int end) {
        PackedLocation startPoint = new PackedLocation(points.get(start));
        PackedLocation endPoint = new PackedLocation(points.get(end - 1));
        int startIndex = start, endIndex = start;
        PackedLocation pseudo;
        double duration = endPoint.time - startPoint.time;
        if (!TappedApp.resort.summer) {
            // step back over the time gap at the end of the run
            endIndex = end - 10 - 1;
            // The search starts 11 before end so that endIndex + 10 stays inside the range, and
            // duration then ends at the point 10 after where the search stopped. In winter, a
            // range of fewer than 11 points leaves endIndex below start, so the run is rejected.
            if (endIndex > startIndex) {
                PackedLocation probe = new PackedLocation();
                pseudo = new PackedLocation();
                for (; ; ) {
                    probe.copyFrom(points.get(endIndex));
                    pseudo.copyFrom(points.get(endIndex + 10));
                    if (pseudo.time > probe.time + 100 && endIndex-- > 0)
                        continue;
                    break;
                }
                duration = pseudo.time - startPoint.time;
            }
        }
        // By operator precedence, the drop test applies only in winter, so a summer run needs just
        // more than 4 points. Example: a winter run from altitude 1500 to 1495 drops 5 and returns
        // null.
        if (endIndex < startIndex || end - start <= 4 ||
                !(startPoint.altitude > endPoint.altitude + 10) && !TappedApp.resort.summer)
            return null;
        Dictionary trackInfo = new Dictionary();
        double[] speeds = new double[4];
        double elapsedTime, runningTime, maxSpeed = 0, distance = 0;
        PackedLocation loc = new PackedLocation();
        double lastLatitude = 0, lastLongitude = 0, lastElevation = 0, lastTime = 0, currentSpeed;
        int trackCount = 0, i;
        double minElevation = TappedApp.resort.getFloor();
        for (i = start; i < end; i++) {
            loc.copyFrom(points.get(i));
            // Points below the floor, or not later than the previous kept point, are skipped, so
            // no time step here is zero.
            if (loc.altitude >= minElevation && loc.time > lastTime) {
                // A lastElevation of 0 means no kept point yet, so the first kept point only seeds
                // the last* values.
                if (lastElevation > 0) {
                    double deltaX = loc.point.longitude - lastLongitude;
                    deltaX *= TappedApp.resort.metersPerLongitude;
                    double deltaY = (loc.point.latitude - lastLatitude) * 60;
                    deltaY *= 1852;
                    double vertDist = loc.altitude - lastElevation;
                    double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY + vertDist * vertDist);
                    elapsedTime = (loc.time - lastTime);
                    currentSpeed = dist / elapsedTime;
                    speeds[trackCount & 3] = currentSpeed;
                    // Four-step sum. From trackCount 4 on, all ring slots are filled, and dividing
                    // the largest sum by 4 below gives the top moving-average speed.
                    if (trackCount >= 4) {
                        runningTime = speeds[0] + speeds[1] + speeds[2] + speeds[3];
                        if (runningTime > maxSpeed)
                            maxSpeed = runningTime;
                    }
                    distance += dist;
                }
                lastLatitude = loc.point.latitude;
                lastLongitude = loc.point.longitude;
                lastElevation = loc.altitude;
                lastTime = loc.time;
                trackCount++;
            }
        }
        trackInfo.put("trackMaxSpeed", maxSpeed / 4);
        trackInfo.put("trackDistance", distance);
        ObjectArray pointList = new ObjectArray(end - start);
        for (i = start; i < end; i++)
            pointList.items.add(points.get(i));
        trackInfo.put("trackPoints", pointList);
        trackInfo.put("trackStartTime", startPoint.time);
        trackInfo.put("trackEnabled", true);
        trackInfo.put("trackDrop", startPoint.altitude - endPoint.altitude);
        trackInfo.put("trackDuration", duration);
        return trackInfo;
    }

    /**
     * Returns the index in [start, end), clamped to the list, whose position is closest to the
     * point parsed from target, with x as longitude and y as latitude. It compares squared
     * distance in degrees, and an empty range returns the clamped start.
     */
    private int nearestIndex(ArrayList<BinaryValue> points, String target, int start, int end) {
        PointF pt = AppUtils.parsePoint(target);
        PackedLocation loc = new PackedLocation();
        int count = points.size();
        double distSq = Double.MAX_VALUE;
        double nearest = 0;
        if (start < 0)
            start = 0;
        if (end > count)
            end = count;
        int trackIndex = start;
        for (int i = start; i < end; i++) {
            loc.copyFrom(points.get(i));
            nearest = (pt.x - loc.point.longitude) *
                    (pt.x - loc.point.longitude) + (pt.y - loc.point.latitude) * (pt.y - loc.point.latitude);
            if (nearest < distSq) {
                trackIndex = i;
                distSq = nearest;
            }
        }
        return trackIndex;
    }

    /**
     * Returns the index of the highest (max) or lowest altitude in the clamped range, keeping the
     * first of any ties. The max search starts from 0, so when no altitude exceeds 0 the clamped
     * start is returned.
     */
    private int extremeIndex(ArrayList<BinaryValue> points, boolean max, int start, int end) {
        PackedLocation loc = new PackedLocation();
        int count = points.size();
        double record = max ? 0.0d : Double.MAX_VALUE;
        if (start < 0)
            start = 0;
        if (end > count)
            end = count;
        int target = start;
        for (int i = start; i < end; i++) {
            loc.copyFrom(points.get(i));
            if (max && loc.altitude > record || !max && loc.altitude < record) {
                record = loc.altitude;
                target = i;
            }
        }
        return target;
    }

    /**
     * Compares the squared difference in degrees with a fixed threshold; longitude is not scaled
     * by latitude.
     */
    private boolean isSamePoint(PackedLocation a, PackedLocation b) {
        double deltaX = a.point.longitude - b.point.longitude;
        double deltaY = a.point.latitude - b.point.latitude;
        return deltaX * deltaX + deltaY * deltaY <= 1.56249996052793e-06;
    }

    /**
     * Logs from before the current season show the year; others show month and day, or Today when
     * AppUtils.isSameDay matches.
     */
    public static String formatLogDate(Dictionary log) {
        Date date = ((DateValue) log.map.get("logDate")).date;
        if (date.before(TappedApp.resort.seasonStart))
            return longDateFormat.format(date);
        if (AppUtils.isSameDay(null, date))
            return "Today";
        return shortDateFormat.format(date);
    }

    /**
     * SimpleDateFormat instances are not thread-safe, and these helpers are also called from
     * background tasks, hence the class lock. A name that does not parse prints a stack trace and
     * returns null.
     */
    public static synchronized Date parseFileDate(String fileName) {
        Date date = null;
        try {
            date = trackLogFormat.parse(fileName);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Produces the name that parseFileDate maps back to the same day.
     */
    public static synchronized String fileNameFor(Date date) {
        return String.format("%s%s.plist", "TrackLog_", TrackLogManager.fileDateFormat.format(date));
    }

    public class RunStats {
        public float distance;
        public int runCount;
    }

    /**
     * Counts the enabled runs and adds up the numeric value stored under key for each of them;
     * distance holds that sum whatever the key is, for example trackDrop.
     */
    public RunStats sumTrackStats(Dictionary log, String key) {
        RunStats stats = new RunStats();
        ArrayList<Value> runs = ((ObjectArray) log.map.get("logRuns")).items;
        for (Dictionary run : (ArrayList<Dictionary>) (ArrayList<?>) runs) {
            if (run.getBoolean("trackEnabled")) {
                stats.runCount++;
                stats.distance += (float) ((NumberValue) run.map.get(key)).value;
            }
        }
        return stats;
    }

    /**
     * Adds up trackDuration over enabled runs only.
     */
    public double totalDuration(Dictionary log) {
        double duration = 0;
        ArrayList<Value> runs = ((ObjectArray) log.map.get("logRuns")).items;
        for (Dictionary run : (ArrayList<Dictionary>) (ArrayList<?>) runs) {
            if (run.getBoolean("trackEnabled")) {
                duration += ((NumberValue) run.map.get("trackDuration")).value;
            }
        }
        return duration;
    }

    /**
     * Called by logCache.create on a miss; the source follows the same dataStore.ready rule as
     * saveLog.
     */
    private Dictionary loadLogByName(String logName) {
        SyncStore dataStore = TappedApp.dataStore;
        ObjectArray points = null;
        if (dataStore.ready)
            points = (ObjectArray) dataStore.getItem(logName);
        else
            points = (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, logName);
        return buildLog(points, logName);
    }

    /**
     * Seeds sample data. It reads a bundled raw text file of space-separated point lines and saves
     * the same points as the logs of nine consecutive days ending on a fixed date, unless the file
     * for that last day already exists.
     */
    public void loadBundledLogs() throws NumberFormatException, IOException {
        InputStream is = TappedApp.appContext.getResources().openRawResource(RawIds.path);
        if (is != null) {
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isReader);
            try {
            PackedLocation loc;
            String trackLine;
            Date date;
            double timestamp;
            // Only month and year are set on the shared AppUtils calendar; its other fields keep
            // their current values.
            AppUtils.calendar.set(GregorianCalendar.MONTH, 7);
            AppUtils.calendar.set(GregorianCalendar.YEAR, 2018);
            date = AppUtils.calendar.getTime();
            ObjectArray points = new ObjectArray(100);
            while ((trackLine = reader.readLine()) != null) {
                if (trackLine.length() > 0) {
                    // Column 0 is the time, and columns 2, 1, 3 and 4 are passed in that order to
                    // PackedLocation. Column 5 is only parsed, so a short or non-numeric line
                    // throws.
                    String[] gpsValues = trackLine.split(" ");
                    timestamp = Double.parseDouble(gpsValues[0]);
                    loc = new PackedLocation(timestamp, Double.parseDouble(gpsValues[2]),
                            Double.parseDouble(gpsValues[1]), Double.parseDouble(gpsValues[3]),
                            Double.parseDouble(gpsValues[4]));
                    // the sixth column is not stored but must still be a number
                    Double.parseDouble(gpsValues[5]);
                    points.items.add(loc);
                    if (date == null)
                        date = DateValue.fromTime(Double.parseDouble(gpsValues[0]));
                    // date is set before the loop, so this check returns right after the first
                    // line when that day's file exists; the finally block still closes the reader.
                    if (new File(TappedApp.filesDir, fileNameFor(date)).exists())
                        return;
                }
            }
            saveLog(points, fileNameFor(date));
            // Each earlier copy goes one more multiple of 86400000 ms, one day, back in time.
            long laterTime = date.getTime();
            saveLog(points, fileNameFor(new Date(laterTime - 86400000)));
            saveLog(points, fileNameFor(new Date(laterTime - 172800000)));
            saveLog(points, fileNameFor(new Date(laterTime - 259200000)));
            saveLog(points, fileNameFor(new Date(laterTime - 345600000)));
            saveLog(points, fileNameFor(new Date(laterTime - 432000000)));
            saveLog(points, fileNameFor(new Date(laterTime - 518400000)));
            saveLog(points, fileNameFor(new Date(laterTime - 604800000)));
            saveLog(points, fileNameFor(new Date(laterTime - 691200000)));
            } finally {
                reader.close();
            }
        }
    }
}
