/*
 * Keeps a list of resort activity statuses built from one or more downloaded XML feeds. A local
 * ".networkOn" broadcast starts a refresh once the configured interval has passed. fetchUrl then
 * requests each URL listed under "urls" in the SpecialActivities plist one at a time, and
 * dataLoaded or dataFailed advances urlIndex and calls fetchUrl again, so only one request is in
 * flight. Each response is parsed by XmlFeedHandler, which writes straight into the manager's
 * activities, lastUpdated and specialActivities fields. After the last URL the parsed entries are
 * merged with the plist's own activity entries by feedID, and activitiesUpdatedAction is
 * broadcast.
 */
package app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.welriria.app.TappedApp;

import app.net.DataCallback;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ActivitiesManager implements DataCallback {
    public final static String activitiesUpdatedAction = TappedApp.packageName + ".activitiesUpdated";

    /**
     * An inner class, so it can fill the outer manager's shared fields during parsing. text is
     * non-null only while the content of a wanted element is being collected.
     */
    public class XmlFeedHandler extends DefaultHandler {
        public String text;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Characters can arrive in several chunks per element, so they are appended. Outside a
            // wanted element text is null and the characters are dropped.
            if (text != null)
                text += String.valueOf(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Closing the item element ends the item scope opened in startElement, so nothing more
            // is captured until the next item starts.
            if (localName.equals(currentItem)) {
                currentItem = null;
            }
            else {
                // An Activity end tag has no captured text but must still be handled, which is why
                // an open currentActivity alone also enters this branch.
                if (text != null || currentActivity != null) {
                    // The feed layout depends on the resort type
                    switch (TappedApp.resortType.ordinal()) {
                        // Each child element of an item becomes its own entry, with the element's
                        // name as feedID and its text as itemInfo. Empty texts are skipped, and a
                        // description element is stored in specialActivities under "info" instead.
                        case 7:
                            if (localName.equals("description"))
                                specialActivities.put("info", text);
                            else {
                                if (text.length() > 0) {
                                    Dictionary feed = new Dictionary();
                                    feed.put("feedID", localName);
                                    feed.put("itemInfo", text);
                                    activities.items.add(feed);
                                }
                            }
                            break;
                        // Each Activity element yields one dictionary. Its name, itemInfo and
                        // feedID come from the ActivityName, ActivityStatus and ID children, and
                        // it is added to activities when the Activity element closes.
                        case 12:
                            if (localName.equals("LastUpdate")) {
                                lastUpdated = text;
                            } else if (localName.equals("Activity")) {
                                activities.items.add(currentActivity);
                                currentActivity = null;
                            } else if (localName.equals("ActivityName")) {
                                currentActivity.put("name", text);
                            } else if (localName.equals("ActivityStatus")) {
                                currentActivity.put("itemInfo", text);
                            } else if (localName.equals("ID")) {
                                currentActivity.put("feedID", text);
                            }
                            break;
                    }
                    // Resetting text stops capture until startElement opens the next wanted
                    // element.
                    text = null;
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes)
                throws SAXException {
            // Start tags choose which elements have their text captured, by setting text to an
            // empty string.
            switch (TappedApp.resortType.ordinal()) {
                case 7:
                    // In this layout the update time comes from the lastupdated attribute of the
                    // lifttrails element, not from element text.
                    if (localName.equals("lifttrails")) {
                        lastUpdated = attributes.getValue("lastupdated");
                    }
                    else if (localName.equals("item")) {
                        currentItem = localName;
                    }
                    else if (currentItem != null) {
                        // Any element nested inside an item starts capture.
                        text = "";
                    }
                    break;
                case 12:
                    if (localName.equals("LastUpdate")) {
                        text = "";
                    } else if (localName.equals("Activity")) {
                        // Child fields are captured only while an Activity is open, so same-named
                        // elements outside one are ignored.
                        currentActivity = new Dictionary();
                    } else if (currentActivity != null && (localName.equals("ActivityName") ||
                                                           localName.equals("ActivityStatus") ||
                                                           localName.equals("ID"))) {
                        text = "";
                    }
                    break;
            }
        }
    }

    /**
     * Parsed activity entries for the current round; cleared before each new round of fetches.
     */
    public ObjectArray activities = new ObjectArray(10);
    /**
     * Name of the open item element in the case 7 layout, or null outside one.
     */
    public String currentItem;
    public String lastUpdated;
    /**
     * Activity being assembled between its start and end tags in the case 12 layout.
     */
    public Dictionary currentActivity;
    /**
     * Set when any URL in the current round fails or cannot be parsed; fetchUrl uses it to decide
     * whether the round counts as a successful refresh.
     */
    public boolean hadError;
    public SimpleDateFormat dateFormat;
    /**
     * Time of the last error-free round; it starts at the epoch so the first qualifying networkOn
     * broadcast triggers a load.
     */
    public Date lastRefresh;
    /**
     * True from the start of a round until fetchUrl runs past the last URL; it prevents
     * overlapping rounds.
     */
    public boolean loading;
    public Dictionary specialActivities;
    /**
     * Position in "urls" of the request in flight; dataLoaded uses it to look up the block markers
     * for that response.
     */
    public int urlIndex;
    /**
     * Compared against elapsed milliseconds in the receiver and passed to loadData with each
     * request.
     */
    public long refreshInterval;
    public static ActivitiesManager instance = null;

    public ActivitiesManager() {
        initialize();

        IntentFilter networkFilter = new IntentFilter(".networkOn");
        BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (".networkOn".equals(intent.getAction())) {
                    if (specialActivities != null) {
                        // The interval is reread on each broadcast, so preference changes apply to
                        // the next check. The key must match the one written in initialize.
                        refreshInterval = Prefs.getRefreshInterval("pref_refershActivities");
                        if (!loading) {
                            // Example: with an interval of 3,600,000 and a last refresh 2,000,000
                            // ms ago, nothing happens. A round with errors leaves lastRefresh
                            // unchanged, so the next broadcast retries once loading is false.
                            if (System.currentTimeMillis() - lastRefresh.getTime() > refreshInterval) {
                                // Cleared so a value from the previous round cannot survive if the
                                // new feeds carry none.
                                lastUpdated = null;
                                if (TappedApp.isNetworkAvailable()) {
                                    hadError = false;
                                    urlIndex = 0;
                                    loading = true;
                                    // Entries from the previous round are dropped before fetching
                                    // begins, so the list fills up again while loading is true.
                                    activities.items.clear();
                                    fetchUrl(urlIndex);
                                } else {
                                    AppUtils.showMessage(null, "Activities status not available");
                                }
                            }
                        }
                    }
                }
            }
        };
        // Registered with the app's local broadcast manager, so only broadcasts sent through it
        // reach this receiver.
        TappedApp.localBroadcastManager.registerReceiver(networkReceiver, networkFilter);
    }

    public void initialize() {
        lastRefresh = new Date(0);
        // Without the SpecialActivities plist, specialActivities stays null, dateFormat and the
        // interval are not set, and the receiver never starts a refresh.
        specialActivities = (Dictionary) AppUtils.loadPlist(null, "SpecialActivities");
        if (specialActivities != null) {
            String format = specialActivities.getString("dateFormat");
            if (format != null)
                dateFormat = new SimpleDateFormat(format);
            // Stores a default interval taken from the plist, with 60 * 60 passed as the fallback,
            // under the same key the receiver reads.
            Prefs.setRefreshInterval("pref_refershActivities",
                    AsyncLoader.getDefaultRefresh(specialActivities, 60 * 60));
        }
    }

    /**
     * Either starts the request for the URL at index or, once index reaches the end of "urls",
     * finishes the round. The response arrives in dataLoaded or dataFailed, which call back here
     * with the next index.
     */
    public final void fetchUrl(int index) {
        ObjectArray urls = (ObjectArray) specialActivities.map.get("urls");
        if (index < urls.size()) {
            Dictionary urlEntry = (Dictionary) urls.items.get(index);
            String urlString = urlEntry.getString("url");
            TappedApp.sessionData.loadData(this, urlString, refreshInterval);
        }
        else {
            // loading is cleared first, so a later broadcast can start a new round.
            loading = false;
            if (hadError)
                Toast.makeText(TappedApp.appContext, "Activities information may be incomplete", Toast.LENGTH_LONG).show();
            else {
                lastRefresh = new Date();
                try {
                    dateFormat.parse(lastUpdated);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each parsed entry gets every key of the plist entry with the same feedID copied
                // onto it, overwriting parsed values under the same key. For example, a parsed
                // entry with feedID "A" gains any extra keys that the plist's entry for "A" holds.
                // Parsed entries with no match keep only their parsed fields.
                for (Dictionary abstractFeed : activities) {
                    for (Dictionary feed : (ObjectArray) specialActivities.map.get("activities")) {
                        if (abstractFeed.getString("feedID").equals(feed.getString("feedID"))) {
                            for (String key : feed.keys()) {
                                abstractFeed.put(key, feed.get(key));
                            }
                        }
                    }
                }
            }
            // Sent whether or not the round had errors, with -1 as its value.
            TappedApp.sendNoteBroadcast(activitiesUpdatedAction, -1);
        }
    }

    @Override
    public void dataLoaded(String result, String urlString) {
        // A null result counts as a failure, but the round still moves on to the next URL.
        if (result != null) {
            Dictionary urlEntry = (Dictionary) ((ObjectArray) specialActivities.map.get("urls")).get(urlIndex);
            String blockStart = urlEntry.getString("blockStart");
            // When blockStart is set, only the text from the blockStart match through the end of
            // the first blockEnd after it is parsed. If either marker is not found, the whole
            // response is parsed.
            if (blockStart != null && blockStart.length() > 0) {
                int blockIndex = AppUtils.indexOfPattern(blockStart, result);
                if (blockIndex >= 0) {
                    String blockEnd = urlEntry.getString("blockEnd");
                    int endIndex = result.indexOf(blockEnd, blockIndex);
                    if (endIndex >= 0)
                        result = result.substring(blockIndex, endIndex + blockEnd.length());
                }
            }
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Downloaded feeds must not pull in external entities
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                ContentHandler xmlFeedHandler = new XmlFeedHandler();
                xr.setContentHandler(xmlFeedHandler);
                xr.parse(new InputSource(new StringReader(result)));
            } catch (Exception e) {
                e.printStackTrace();
                hadError = true;
            }
        } else {
            hadError = true;
        }
        // Advancing even after an error keeps the chain going until every URL has been tried.
        urlIndex++;
        fetchUrl(urlIndex);
    }

    @Override
    public void dataFailed(String urlString, String errorMsg) {
        // A failed request marks the round as incomplete and moves on to the next URL.
        hadError = true;
        urlIndex++;
        fetchUrl(urlIndex);
    }
}
