/*
 * Fetches a route between a DirectionsTask's origin and destination from the Google Directions web
 * service and hands the result back to that task. prepareRequest builds the query URL from the
 * task, and handleResponse streams the JSON body through the nested DirectionsParser into route.
 * onComplete then reads route to report duration, distance and the decoded polyline, or cancels
 * the task when nothing was parsed. The target field is cast to DirectionsTask throughout, so it
 * must hold one.
 */
package app.sync;

import app.device.HttpConnection;
import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.NoOpJsonHandler;
import app.location.api.Coordinates;

public class DirectionsRequest extends HttpJob 
{
    
    public DirectionsRequest(NavListener target) {
        this.target = target;
    }
    
    /**
     * Only an HTTP 200 with a non-empty body counts as valid; a 200 with zero length is rejected.
     */
    @Override
    public boolean hasValidResponse(int code, int length) {
        return 200 == code && 0 != length;
    }
    
    @Override
    public void onComplete() {
        // Runs the base completion first, then reports to the task. route is null when
        // handleResponse skipped parsing, and that sends the task to cancel instead of complete.
        super.onComplete();
        DirectionsParser parsed = route;
        if (null != parsed) {
            UserSession path = parsed.currentRoute;
            // The parsed distance is stored on the route list's state field only when a polyline
            // was decoded; with no path, complete still receives the timeout, the duration and a
            // null path.
            if (null != path) {
                ((LocationList) path).state
                                                 = parsed.distanceMeters;
            }
            DirectionsTask task = (DirectionsTask) target;
            task.complete(
                    task.timeout, 
                    route.durationMillis,
                    path);
        } else {
            ((DirectionsTask) target).cancel();
        }
    }
    
    @Override
    public int scheduleRetry(int mode) {
        // Returns -1 for every mode.
        return -1;
    }
    
    @Override
    public void onCancelled() {
        // Cancelling this job cancels the owning task as well.
        DirectionsTask request = (DirectionsTask) target;
        request.cancel();
    }
    
    @Override
    public void prepareRequest() {
        // Example: origin 52.5,13.4, destination 48.1,11.6 and mode 3 give the base URL followed
        // by ?sensor=true&origin=52.5,13.4&destination=48.1,11.6&mode=walking.
        StringBuilder builder = new StringBuilder(256);

        builder.append("https://maps.googleapis.com/maps/api/directions/json"
                         + "?sensor=true&origin=");
        
        Coordinates origin = ((DirectionsTask) target).origin;
        builder.append(origin.latitude());
        builder.append(',');
        builder.append(origin.longitude());
        
        Coordinates destination = ((DirectionsTask) target).destination;
        builder.append("&destination=");
        builder.append(destination.latitude());
        builder.append(',');
        builder.append(destination.longitude());
        
        // Only modes 1, 2, 3 and 5 add a mode parameter; any other value leaves it out, and the
        // service falls back to its default mode.
        switch (((DirectionsTask) target).mode)
        {
            case 1:
                builder.append("&mode=driving");
                break;
                
            case 2:
                builder.append("&mode=bicycling");
                break;
                
            case 3:
                builder.append("&mode=walking");
                break;
                
            case 5:
                builder.append("&mode=transit");
                break;
        }
        String url = builder.toString();
        ((HttpConnection) request).setUrl(url);
    }
    
    @Override
    public void handleResponse() {
        // When the request did not succeed, route stays as it was (null on a fresh job), so
        // onComplete takes the cancel path.
        if (!succeeded) {
            return;
        }
        JsonParser parser = new JsonParser();
        
        // A fresh parser for each response starts with its flags cleared and its totals at zero.
        route = new DirectionsParser();
        
        parser.pushContext(route);
        
        String response;
        response = ((HttpConnection) request).getResponseString();
        
        parser.parse(response);
    }
    
    public NavListener target;
    
    public DirectionsParser route;
    
    /**
     * Streaming JSON handler that picks the total duration, the distance and the overview polyline
     * out of a directions response. onKey raises a flag when it sees a parent key at the expected
     * nesting level. onValue then consumes the next "value" or "points" under that key and clears
     * the flag.
     */
    public static class DirectionsParser
                                                    extends NoOpJsonHandler
    {
        
        public DirectionsParser() {
            readingDuration = false;
            readingDistance = false;
            readingPolyline = false;
            durationMillis = 0;
            distanceMeters = 0;
        }
        
        /**
         * The levels follow the response nesting: overview_polyline at level 3, and a leg's
         * duration and distance at level 5. Keys are matched exactly.
         */
        @Override
        public boolean onKey(int level, String key) {
            currentKey = key;
            if (3 == level) {
                if (currentKey.equals("overview_polyline")) {
                    readingPolyline = true;
                }
            }
            else if (5 == level) {
                if (currentKey.equals("duration")) {
                    readingDuration = true;
                }
                else if (currentKey.equals("distance")) {
                    readingDistance = true;
                }
            }
            return true;
        }
        
        @Override
        public boolean endMember(int level) {
            // Clearing the key after each member stops a later value from being matched against a
            // stale key.
            currentKey = null;
            return true;
        }
        
        @Override
        public boolean onValue(int level, JsonScanner json) {
            // The duration arrives in seconds; for example, 125 becomes 125000 milliseconds.
            // Because the flag is cleared on the first match, only the first duration value seen
            // is kept.
            if (readingDuration && currentKey.equals("value")) {
                durationMillis = json.getLong() * 1000;
                readingDuration = false;
            }
            else if (readingDistance && currentKey.equals("value")) {
                // The distance is read as a long and narrowed to int metres; the first match wins,
                // as with duration.
                distanceMeters = (int) json.getLong();
                readingDistance = false;
            }
            else if (readingPolyline && currentKey.equals("points")) {
                // Decodes the well-known encoded polyline format. Each character minus 63 gives a
                // 5-bit chunk, and bit 0x20 means more chunks follow. Chunks are assembled low
                // bits first, and an odd result is negative, giving ~(key>>1). The decoded values
                // are deltas from the previous point in units of 1e-5 degrees.
                String encoded = json.readString(true);
                LocationList data;
                if (!StringUtils.isEmpty(encoded)) {
                    data = new LocationList(1);
                    char[] chars = encoded.toCharArray();
                    int length = encoded.length();
                    int pos = 0;
                    // Running totals: each decoded delta is added to these, so every point is
                    // absolute. Example: "A" gives 65-63=2, which is even and so means +1, or
                    // 0.00001 degrees; "@" gives 1, which is odd and so means ~0 = -1.
                    int latitude = 0;
                    int longitude = 0;
                    
                    // decodes an encoded polyline; a doubled backslash counts as one character
                    points:
                    while (pos < length) {
                        int shift = 0;
                        int key = 0;
                        while (true) {
                            int next = pos + 1;
                            int ch = chars[pos];
                            if ('\\' == ch && '\\' == chars[next]) {
                                ++next;
                            }
                            ch -= 63;
                            key |= (ch & 0x1f) << shift;
                            shift += 5;
                            // A chunk below 32 has no continuation bit, so the latitude value is
                            // complete.
                            if (ch < 32) {
                                latitude += (key & 1) != 0 ? ~(key >> 1) : key >> 1;
                                // A latitude with no longitude characters after it ends decoding
                                // without adding a point.
                                if (next >= length) {
                                    break;
                                }
                                int lngShift = 0;
                                int lngKey = 0;
                                while (true) {
                                    pos = next + 1;
                                    int ch1 = chars[next];
                                    if ('\\' == ch1 && '\\' == chars[pos]) {
                                        ++pos;
                                    }
                                    ch1 -= 63;
                                    lngKey |= (ch1 & 0x1f) << lngShift;
                                    lngShift += 5;
                                    if (ch1 < 32) {
                                        longitude += (lngKey & 1) != 0 ? ~(lngKey >> 1) : lngKey >> 1;
                                        // Only the coordinates are set; the timestamp is 0 and the
                                        // five float fields are NaN. Example: totals 3850000 and
                                        // -12020000 give 38.5 and -120.2.
                                        DistanceCalculator location = new DistanceCalculator(0L,
                                                latitude / 100000.0,     // latitude
                                                longitude / 100000.0,    // longitude
                                                Float.NaN,
                                                Float.NaN,
                                                Float.NaN,
                                                Float.NaN,
                                                Float.NaN);
                                        
                                        data.entries.addLast(location);
                                        // Starts the next latitude, with pos already past the last
                                        // character of this longitude.
                                        continue points;
                                    }
                                    // The longitude continues into the next character.
                                    next = pos;
                                }
                            }
                            // The latitude continues into the next character.
                            pos = next;
                        }
                        break;
                    }
                    // An encoding that yields no complete point becomes null rather than an empty
                    // list.
                    if (0 == data.size()) {
                        data = null;
                    }
                } else {
                    data = null;
                }
                // Overwrites any route taken from an earlier points value in the same response.
                currentRoute = data;
            }
            return true;
        }
        
        
        
        
        /**
         * Decoded path, built as a LocationList, or null when no points were decoded.
         */
        public UserSession currentRoute;
        
        
        public int distanceMeters;
        
        
        /**
         * Duration in milliseconds, that is the response's seconds times 1000.
         */
        public long durationMillis;
        
        
        public boolean readingPolyline;
        
        
        public boolean readingDistance;
        
        
        public boolean readingDuration;
        
        
        public String currentKey;
    }  
}
