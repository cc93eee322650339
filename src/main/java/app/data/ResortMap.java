/*
 * Loads the resort's property-list configuration and derives from it the display colours, season
 * window, view list and coordinate grids used to place geographic positions on map images. The
 * constructor reads the fixed settings, installs the resort time zone as the process default, then
 * calls setSummer. setSummer rebuilds all season-dependent state: colours, night mode, one Grid
 * entry per map, the season dates and the master view list. toMapPoint converts a GeoPoint to
 * pixel coordinates on one map, either by interpolating across that map's grid cells through
 * interpolateCell or, with no grid, by rotating and scaling from a base point. locateOnMap tries
 * the maps from last to first.
 */
package app.data;

import app.plist.Dictionary;
import app.plist.ObjectArray;
import app.plist.Value;
import app.plist.DictionaryText;
import app.plist.NumberValue;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import com.welriria.app.TappedApp;

import androidx.appcompat.app.AppCompatDelegate;

import app.map.GeoPoint;
import app.map.PanState;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ResortMap {
    /**
     * One sample point of a grid file: x and y are the longitude and latitude derived from the
     * grid origin, and the two values are the output coordinates that toMapPoint interpolates.
     */
    public class GridCell {
        public double x,y;
        public double valueFirst, valueSecond;
    }
    /**
     * Cells are stored column by column at index column * height + row, so one step in x adds
     * height to the index and one step in y adds 1.
     */
    public class Grid {
        public int width, height;
        public GridCell[] cells;
        public double spacing;
    }

    public Dictionary   resortData;
    /**
     * Replaced on each setSummer call, with the summer or default view list.
     */
    public Dictionary   masterViews;

    // display
    public int themeColor;
    public int tintColor;
    public int barThemeColor;
    /**
     * The bar colours fall back to themeColor and tintColor when no bar colour key is configured.
     */
    public int barTintColor;

    /**
     * Selects the map list, contacts, colours, village maps, seasonDates entry and view list.
     */
    public boolean summer;

    // configuration
    public boolean southernHemisphere;
    public boolean seasonsEnabled;
    public boolean logoEnabled;
    public boolean showGroomed;
    /**
     * Also installed as the JVM default, so later Calendar and date work uses resort time.
     */
    public TimeZone timeZone;

    // location
    public Location location;
    /**
     * Metres per degree of longitude at the resort latitude: 111120 scaled by cos(latitude), about
     * 78,570 at 45 degrees.
     */
    public double metersPerLongitude;

    // grids
    public int gridCount;
    /**
     * Holds one entry per map of the current season, in getMaps order, and null where that map has
     * no usable grid.
     */
    public ArrayList<Grid> grids;

    // seasons
    public Date seasonStart, seasonEnd;
    /**
     * Calendar year in which the current season started.
     */
    public int  year;
    /**
     * Whole days from seasonStart to seasonEnd.
     */
    public int  seasonDays;
    public int  seasonStartMonth; // zero-based month number

    /**
     * When set before construction, the constructor rewrites pref_season from the current date.
     */
    public static boolean seedSeasonPref;

    // creation
    public ResortMap () {
        resortData = (Dictionary)AppUtils.loadPlist((File) null, "Resort");
        seasonsEnabled = resortData.getBoolean("seasonsEnabled");
        logoEnabled = resortData.getBoolean("logoEnabled");
        showGroomed = resortData.getBoolean("showGroomed");
        southernHemisphere = resortData.getBoolean("hemisphere");
        timeZone = TimeZone.getTimeZone(resortData.getString("timeZone"));
        // This must precede the season calculations in setSummer, which call Calendar.getInstance
        // and so read the default zone.
        TimeZone.setDefault(timeZone);
        AppUtils.dateFormat.setTimeZone(timeZone);

        double lat = ((DictionaryText)resortData.map.get("latitude")).doubleValue();
        metersPerLongitude = Math.abs(111120 * Math.cos(Math.toRadians(lat)));

        // summer is still false here, so isSeasonActive consults winterOffsetDays; a result of 1
        // makes the setSummer call below pick the summer season.
        if (seedSeasonPref)
            { Prefs.storeInt("pref_season", isSeasonActive(15)?1:0); }

        setSummer(Prefs.isEnabled("pref_season"));
    }

    // data access
    public String getAppKey() {
        return TappedApp.urlScheme;
    }

    public Dictionary getAddressCollection() {
        // This resort type gets no address collection.
        if (TappedApp.resortType == Resort.YELLOWSTONE) return null;
        return (Dictionary)resortData.map.get("addressCollectionDictionary");
    }

    public String getConfigurationUrl() {
        return resortData.getString("configurationURL");
    }

    public Dictionary getContacts() {
        Dictionary d = null;
        // The summer contacts are tried first; the default list is loaded when that yields null or
        // when it is not summer.
        if (summer) d = (Dictionary)AppUtils.loadPlist((File) null, "Contacts_summer");
        if (d == null) d = (Dictionary)AppUtils.loadPlist((File) null, "Contacts");
        return d;
    }

    public String getDisplayName() {
        return resortData.map.get("displayName").toString();
    }

    public int getFloor() {
        // The stored number is truncated toward zero by the int cast.
        return (int)((NumberValue)resortData.map.get("floor")).value;
    }

    public String getDirectionsUrl() {
        return String.format(
            "https://www.google.com/maps/dir/?api=1&destination=%s&travelmode=driving",
            resortData.getString("directionsBase"));
    }

    public ObjectArray getMaps () {
        // After a season change, indices into this list match grids only once setSummer has
        // rebuilt them.
        String key = summer ? "summerMaps" : "winterMaps";
        return (ObjectArray)resortData.map.get(key);
    }

    public ObjectArray getViewItems () {
        return (ObjectArray)masterViews.map.get("viewItems");
    }

    public String getResortName() {
        return resortData.map.get("resortName").toString();
    }

    public String getUrlBase() {
        return resortData.getString("urlBase");
    }

    public ObjectArray getVillageMaps () {
        ObjectArray list = null;

        if (summer) list = (ObjectArray)resortData.map.get("summerVillageMaps");
        // An absent or empty summer list falls back to villageMaps.
        if (list == null || list.size() == 0)
            list = (ObjectArray)resortData.map.get("villageMaps");

        return list;
    }

    public String getWeatherUrl() {
        DictionaryText url = (DictionaryText)resortData.map.get("weatherURL");
        if (url != null) return url.text;

        // Without a configured weatherURL, builds a three-day, 24-hourly forecast query for the
        // resort's latitude and longitude strings.
        return String.format(
            "https://graphical.weather.gov/xml/SOAP_server/"
            + "ndfdSOAPclientByDay.php?whichClient=NDFDgenByDay"
            + "&lat=%s&lon=%s&format=24+hourly&numDays=3&Submit=Submit",
            resortData.getString("latitude"), resortData.getString("longitude")
        );
    }

    // seasons
    public boolean isSeasonActive(int days) {
        // With seasons disabled, the answer is only whether a fixedSummer entry exists.
        if (!seasonsEnabled)
            return ((Object)resortData.map.get("fixedSummer")) != null;

        final String key = summer ? "summerOffsetDays" : "winterOffsetDays";
        int dayOffset = TappedApp.configuration.getInt(key);
        // A nonzero configured offset for the current season replaces the caller's look-ahead; a
        // winterOffsetDays of 30 turns an argument of 15 into 30.
        if (dayOffset != 0) days = dayOffset;

        {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, days);
            // days is reused as the 1-based month of today plus that many days: 15 days after 20
            // March gives April, so 4.
            days = cal.get(Calendar.MONTH) + 1;
        }

        ObjectArray dates = (ObjectArray)resortData.map.get("seasonDates");
        // Only the first seasonDates entry, the one setSummer uses for winter, bounds this check.
        Dictionary date = (Dictionary)dates.get(0);

        if (southernHemisphere) {
            // In the southern hemisphere a month inside the inclusive start..end range returns
            // false.
            if ( days >= ((DictionaryText)date.map.get("startMonth")).intValue()
                && days <= ((DictionaryText)date.map.get("endMonth")).intValue())
                    return false;
        }
        else {
            // In the northern hemisphere the range wraps the year end: with start 11 and end 4,
            // month 12 or 2 returns false while month 7 returns true.
            if ( days >= ((DictionaryText)date.map.get("startMonth")).intValue()
                || days <= ((DictionaryText)date.map.get("endMonth")).intValue())
                    return false;
        }

        return true;
    }

    public void setSummer(boolean isSummer) {
        // summer must be assigned first, since getMaps and the seasonDates index below read it.
        summer = isSummer;
        Calendar cal = Calendar.getInstance();
        String colorText;
        int endMonth;

        // Only summer tries the seasonal key first, falling back to the base key when that is
        // absent.
        colorText = (summer) ? resortData.getString("themeColorSummer") : null;
        int color = AppUtils.parseColor((colorText != null)
                    ? colorText : resortData.getString("themeColor"));

        themeColor = color;

        colorText = (summer) ? resortData.getString("tintColorSummer") : null;
        color  = AppUtils.parseColor((colorText != null)
                    ? colorText : resortData.getString("tintColor"));

        tintColor = color;

        colorText = (summer) ? resortData.getString("barThemeColorSummer") : null;
        if (colorText == null)
            colorText = resortData.getString("barThemeColor");

        // With neither bar key present, the themeColor just computed is reused, so it must be
        // assigned before this step.
        color = (colorText != null) ? AppUtils.parseColor(colorText) : themeColor;

        barThemeColor = color;

        colorText = (summer) ? resortData.getString("barTintColorSummer") : null;
        if (colorText == null)
            colorText = resortData.getString("barTintColor");


        color = (colorText != null) ? AppUtils.parseColor(colorText) : tintColor;

        barTintColor = color;

        int idx;
        // Summer selects MODE_NIGHT_YES (2), otherwise MODE_NIGHT_NO (1).
        AppCompatDelegate.setDefaultNightMode((summer) ? 2 : 1);

        grids = new ArrayList(1);
        gridCount = getMaps().size();
        for (idx=0; idx < gridCount; ++idx) {
            Dictionary map = (Dictionary)getMaps().get(idx);
            Value gridName = map.map.get("gridFile");
            Grid grid = null;
            BufferedReader reader = null;

            try {
                // A map without a gridFile entry, or with an empty one, gets a null entry.
                if (gridName != null && gridName.toString().length() > 0) {
                    InputStream stream = TappedApp.appContext
                                         .getAssets().open("grids/"+gridName+".txt");
                    reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    int ptIdx = 0;

                    // The grid point gives the column count in x and the row count in y.
                    PointF size     = AppUtils.parsePoint(map.map.get("grid"));
                    double xOrigin  = ((DictionaryText)map.map.get("gridXOrigin")).doubleValue();
                    double yOrigin  = ((DictionaryText)map.map.get("gridYOrigin")).doubleValue();
                    grid = new Grid();
                    grid.width      = (int)size.x;
                    grid.height     = (int)size.y;
                    grid.spacing    = ((NumberValue)map.map.get("gridSpacing")).value;
                    grid.cells      = new GridCell[ (int)size.x * (int)size.y ];

                    // each line holds the two tab-separated values of one grid point
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split("\t");
                        // Lines without exactly two fields are skipped without advancing ptIdx.
                        if (parts.length == 2) {
                            GridCell pt = new GridCell();
                            // With height 4, ptIdx 5 lands in column 1, row 1, at xOrigin +
                            // spacing and yOrigin + spacing.
                            pt.x = xOrigin + (grid.spacing * (ptIdx / grid.height));
                            pt.y = yOrigin + (grid.spacing * (ptIdx % grid.height));
                            pt.valueFirst = Double.parseDouble(parts[0]);
                            pt.valueSecond = Double.parseDouble(parts[1]);
                            grid.cells[ptIdx++] = pt;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing asset, an unparsable number or more lines than
                // cells, discards the whole grid.
                grid = null;
            } finally {
                // Adding in finally keeps exactly one entry per map, so grid indices stay aligned
                // with map indices.
                grids.add( grid );
                if (reader != null) {
                    try { reader.close(); } catch (Exception e) { }
                }
            }
        }

        {
            ObjectArray dates = (ObjectArray)resortData.map.get("seasonDates");
            // Entry 1 is summer and entry 0 is winter; the months are made zero-based for
            // Calendar.
            Dictionary date = (Dictionary)dates.get((summer) ? 1:0);
            seasonStartMonth = ((DictionaryText)date.map.get("startMonth")).intValue() - 1;
            endMonth = ((DictionaryText)date.map.get("endMonth")).intValue() - 1;
        }

        year = cal.get(Calendar.YEAR);
        cal.set(year, seasonStartMonth, 1);
        // A start month still ahead in this year means the season began last year: a November
        // start seen in February gives the previous year.
        if (cal.after(Calendar.getInstance())) {
            cal.roll(Calendar.YEAR, -1);
            year = cal.get(Calendar.YEAR);
        }
        seasonStart = cal.getTime();
        // An end month before the start month means the season wraps, ending in the following
        // year.
        idx = (endMonth < seasonStartMonth) ? 1 : 0;
        // The end is the first day of the month after endMonth; an endMonth of 11 gives month 12,
        // which lenient Calendar rolls into January of the next year.
        cal.set(year + idx, endMonth + 1, 1);
        seasonEnd = cal.getTime();

        // Seconds between the two dates divided by 86400, truncated to whole days.
        seasonDays = (int)(seasonEnd.getTime() / 1000 - seasonStart.getTime() / 1000) / 86400;

        // views
        masterViews = (Dictionary)AppUtils.loadPlist((File) null,
            (summer ? "MasterViews_summer" : "MasterViews"));

        {
            ObjectArray views = (ObjectArray)masterViews.map.get("viewItems");
            idx = views.size();
            // Walking backwards lets InfoViewController entries be removed without shifting
            // indices still to be visited.
            while (--idx >= 0) {
                Dictionary d = (Dictionary)views.get(idx);
                String ctrName = d.getString("controllerName");
                if (ctrName.equals("InfoViewController"))
                    views.items.remove(idx);
            }
        }
    }

    /**
     * steps records the index of the matching map; with no match, the PanState is returned as
     * constructed.
     */
    public PanState locateOnMap(GeoPoint location) {
        PanState pan = new PanState();
        int idx = grids.size();
        while (--idx >= 0) {
            PointF pt = toMapPoint(location, idx);
            // toMapPoint signals a miss with (0,0), and this test treats either coordinate being
            // zero as a miss.
            if (pt.x != 0 && pt.y != 0) {
                pan.origin = pt;
                pan.steps = idx;
                break;
            }
        }
        return pan;
    }

    /**
     * The point's longitude and latitude fields carry interpolated output coordinates, and
     * distance serves as the weight in toMapPoint.
     */
    public class Intersection {
        public double distance;
        public GeoPoint point;
        Intersection() { point = new GeoPoint(); }
    }

    /**
     * A grid map is resolved by cell interpolation; any other map is resolved by rotation from its
     * base point, and misses return (0,0).
     */
    public PointF toMapPoint(GeoPoint location, int mapIndex) {
        Grid grid = grids.get(mapIndex);
        if (grid != null && location != null) {
            GridCell cells[] = grid.cells;
            Intersection a, b;

            // Offsets from the first cell become a fractional column and row: with spacing 0.01
            // and a longitude 0.035 past the origin, x is 3.5, so column 3.
            double x = (location.longitude - cells[0].x);
            x /= grid.spacing;
            double y = (location.latitude - cells[0].y);
            y /= grid.spacing;

            int idx;
            int xi = (int)x;
            int yi = (int)y;

            // The cell and its right and upper neighbours must exist, so the last column and row
            // are out of range.
            if (xi < 0 || ((xi + 1) >= grid.width)
                || yi < 0 || ((yi + 1) >= grid.height))
                return new PointF();

            idx = (xi * grid.height) + yi;

            // A corner whose valueFirst is 0.0 makes the cell unusable.
            if ( cells[ idx ].valueFirst == 0.0
                || cells[ idx + grid.height ].valueFirst == 0.0
                || cells[ idx + 1 ].valueFirst == 0.0
                || cells[ idx + grid.height + 1 ].valueFirst == 0.0
                   ) return new PointF();

            // The cell is split into two triangles: the lower-left corner with its right and upper
            // neighbours, then the upper-right corner with its upper-left and lower-right
            // neighbours.
            a = interpolateCell(location, cells[idx],
                cells[idx + grid.height], cells[idx + 1]);

            b = interpolateCell(location, cells[idx + grid.height + 1],
                cells[idx + 1], cells[idx + grid.height]);


            double sum = a.distance + b.distance;
            // Each triangle's estimate is weighted by its share of the summed distances: distances
            // 1 and 3 give a weight of 0.25 for a and 0.75 for b.
            double aR = a.distance / sum, bR = (1.0 - aR);

            float resX =
                (float)((a.point.longitude * aR) +
                (b.point.longitude * bR));

            float resY =
                (float)((a.point.latitude * aR) +
                (b.point.latitude * bR));

            return new PointF(resX, resY);
        }
        else {
            Dictionary map = (Dictionary)getMaps().items.get(mapIndex);
            // A map without a gridXOrigin cannot be placed and yields (0,0).
            if ((Object)map.map.get("gridXOrigin") == null)
                return new PointF();

            RectF rect = AppUtils.toRectF(map.map.get("mapRect"));
            // The rotation angle is the negated northRotation, converted to radians.
            double a = Math.toRadians( -(float)((NumberValue)map.map.get("northRotation")).value );
            double dX = location.longitude
                        - ((DictionaryText)map.map.get("gridXOrigin")).doubleValue();

            // Degrees of longitude become metres, then pixels.
            dX *= metersPerLongitude * ((NumberValue)map.map.get("hPixelsPerMeter")).value;

            // Negating the latitude difference gives a point north of the origin a smaller y.
            double dY = -(location.latitude
                        - ((DictionaryText)map.map.get("gridYOrigin")).doubleValue());

            dY *= 111120 * ((NumberValue)map.map.get("vPixelsPerMeter")).value;

            // A standard two-dimensional rotation by angle a.
            double resX = (dX * Math.cos(a)) + (dY * Math.sin(a));
            double resY = (-dX * Math.sin(a)) + (dY * Math.cos(a));

            resX += ((DictionaryText)map.map.get("basePointX")).doubleValue();
            resY += ((DictionaryText)map.map.get("basePointY")).doubleValue();

            // The result must lie strictly inside the width and height of mapRect.
            if (resX > 0 && resX < (rect.right - rect.left)
                && resY > 0 && resY < (rect.bottom - rect.top))
                    return new PointF((float)resX, (float)resY);
            else
                return new PointF();
        }
    }

    /**
     * a is the distance from cell1 to the location scaled by sin(135 degrees minus its bearing)
     * over sin(45 degrees), and mA is cell1-to-cell2 x spacing divided by a.
     */
    public final Intersection interpolateCell(GeoPoint location,
            GridCell cell1, GridCell cell2, GridCell cell3) {
        Intersection result = new Intersection();

        double h = location.longitude - cell1.x;
        double k = location.latitude - cell1.y;
        double v1 = cell2.x - cell1.x;
        double v2 = cell3.y - cell1.y;
        double b = Math.sqrt((h*h)+(k*k));
        double a = b * (Math.sin(Math.toRadians(135)
            - Math.atan2(location.latitude - cell1.y, location.longitude - cell1.x))
            / Math.sin(Math.toRadians(45)));
        double mA = (cell2.x - cell1.x) / a;

        // point location within a triangle
        double aMax = (cell1.x) + ((location.longitude - cell1.x) * mA);
        double bMax = (cell1.y)
            + ((location.latitude - cell1.y) * mA);

        a = (cell2.x - aMax);
        b = (cell2.y - bMax);
        double c = Math.sqrt((a*a)+(b*b));
        // c is the distance from cell2 to the projected point, as a fraction of the sqrt(v1*v1 +
        // v2*v2) length, and fitA and fitB interpolate the two values along the cell2-to-cell3
        // edge by that fraction.
        c /= Math.sqrt((v1*v1)+(v2*v2));
        double fitA = cell2.valueFirst - ((cell2.valueFirst - cell3.valueFirst) * c);
        double fitB = cell2.valueSecond + ((cell3.valueSecond - cell2.valueSecond) * c);

        // The edge estimates are scaled back toward cell1 by 1/mA, and |mA| becomes the weight
        // toMapPoint uses.
        result.point.longitude = (fitA - cell1.valueFirst) / mA + cell1.valueFirst;
        result.point.latitude = (fitB - cell1.valueSecond) / mA + cell1.valueSecond;
        result.distance = Math.abs(mA);

        return result;
    }
}
