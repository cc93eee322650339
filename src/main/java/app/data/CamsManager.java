/*
 * Maintains the webcam list and the cams' images. initialize picks the cam config plist and takes
 * the list from the saved CamsList.plist, falling back to the config's "cams". refresh, which also
 * runs on each local ".networkOn" broadcast, fetches the config's "urls" one after another through
 * loadCam, dataLoaded and dataFailed. XmlCamHandler collects cam entries into pendingCams, and at
 * the end of the round a changed list replaces camList and is saved. getCamImage serves images
 * from an LRU cache and starts fetches that CamImageCallback completes.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.welriria.app.TappedApp;

import app.net.DataCallback;
import app.plist.Dictionary;
import app.plist.ObjectArray;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CamsManager implements DataCallback {
    public final static String camsUpdatedAction = TappedApp.packageName + ".camsUpdated";
    public final static String camUpdatedAction = TappedApp.packageName + ".camUpdated";

    /**
     * Adds one dictionary to pendingCams for each cam element, taking the name and URL from its
     * attributes. Which attribute holds the URL depends on the resort type, and types not listed
     * add nothing.
     */
    public class XmlCamHandler extends DefaultHandler {
        public String text;
        public Dictionary currentCam;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (text != null)
                text += String.valueOf(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            TappedApp.resortType.ordinal();
            text = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes)
                throws SAXException {
            // The cam list layout depends on the resort type
            switch (TappedApp.resortType.ordinal()) {
                // In this layout the image URL is in the src attribute.
                case 18:
                    if (localName.equals("cam")) {
                        currentCam = new Dictionary();
                        currentCam.put("name", attributes.getValue("name"));
                        currentCam.put("camURL", attributes.getValue("src"));
                        pendingCams.items.add(currentCam);
                    }
                    break;
                // In these layouts it is in the url attribute.
                case 1:
                case 10:
                case 14:
                case 16:
                    if (localName.equals("cam")) {
                        currentCam = new Dictionary();
                        currentCam.put("name", attributes.getValue("name"));
                        currentCam.put("camURL", attributes.getValue("url"));
                        pendingCams.items.add(currentCam);
                    }
                    break;
            }
        }
    }

    /**
     * Cam entries in display order; positions here are the cam indexes used in image cache keys
     * and broadcasts.
     */
    public ObjectArray camList;
    public boolean hasError;
    /**
     * Loaded cam config plist; its "urls" and "cams" arrays drive refreshes and the fallback list.
     */
    public Dictionary cams;
    /**
     * Time of the last error-free round; it starts at the epoch so the first refresh always loads.
     */
    public Date lastRefresh;
    public boolean loading;
    public static CamsManager instance = null;
    /**
     * Android's LruCache counts entries by default, so at most 20 bitmaps are kept.
     */
    public LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(20);
    /**
     * Cams parsed in the current round; non-null only from refresh until that round ends.
     */
    public ObjectArray pendingCams;
    public int urlIndex;
    public long refreshInterval;


    /**
     * Creates the shared manager on the first call and returns the same one afterwards.
     */
    static public CamsManager getInstance() {
        if (instance == null) {
            instance = new CamsManager();
        }
        return instance;
    }

    public CamsManager() {
        initialize();

        IntentFilter networkFilter = new IntentFilter(".networkOn");
        BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (".networkOn".equals(intent.getAction())) {
                    CamsManager camsManager = CamsManager.this;
                    // A non-forced refresh, so nothing happens unless three hours have passed
                    // since the last successful round.
                    camsManager.refresh(null, false);
                }
            }
        };
        TappedApp.localBroadcastManager.registerReceiver(networkReceiver, networkFilter);
    }

    public void initialize() {
        lastRefresh = new Date(0);
        // The summer plist is used only when the resort is in summer and that plist loads;
        // otherwise the standard Cams plist is used.
        Dictionary summerCams = TappedApp.resort.summer ? (Dictionary) AppUtils.loadPlist(null, "Cams_summer") : null;
        cams = summerCams != null ? summerCams : (Dictionary) AppUtils.loadPlist(null, "Cams");
        imageCache.evictAll();
        // A list saved by an earlier refresh takes precedence over the bundled one, so the last
        // downloaded cams show at startup.
        camList = (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, "CamsList.plist");
        if (camList == null)
            camList = (ObjectArray) cams.map.get("cams");
    }

    /**
     * Returns null for an index past the end of camList.
     */
    public String getCamName(int index) {
        if (index < camList.size())
            return ((Dictionary) camList.items.get(index)).getString("name");
        else
            return null;
    }

    /**
     * Requests the URL at index. Once index passes the end of "urls", or when there is no "urls"
     * array, it finishes the round instead.
     */
    public final void loadCam(int index) {
        ObjectArray urls = (ObjectArray) cams.map.get("urls");
        if (urls != null && index < urls.size()) {
            Dictionary urlEntry = (Dictionary) urls.items.get(index);
            String urlString = urlEntry.getString("url");
            TappedApp.sessionData.loadData(this, urlString, refreshInterval);
        }
        else {
            loading = false;
            // An empty result keeps the current list, so a round in which every feed failed does
            // not wipe the cams.
            if (pendingCams.size() > 0) {
                ObjectArray prevCams = (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, "CamsList.plist");
                // The list is replaced, saved and broadcast with 128 only when there is no saved
                // list or equals reports a difference. Clearing the image cache first stops images
                // keyed by index from showing for the wrong cam.
                if (prevCams == null || !prevCams.equals(pendingCams)) {
                    imageCache.evictAll();
                    camList = pendingCams;
                    AppUtils.savePlist("CamsList.plist", camList);
                    TappedApp.sendNoteBroadcast(camsUpdatedAction, 128);
                }
            }
            pendingCams = null;
            // After an error, lastRefresh keeps its old value, so the next refresh retries.
            if (!hasError)
                lastRefresh = new Date();
            // Each cam with a setupURL gets a request whose result CamSetupCallback turns into a
            // videoURL.
            if (TappedApp.isNetworkAvailable()) {
                for (Dictionary cam : camList) {
                    if (cam.getString("setupURL") != null) {
                        TappedApp.sessionData.fetch(cam.getString("setupURL"), 0, new CamSetupCallback(this, cam));
                    }
                }
            }
        }
    }

    public boolean refresh(Activity activity, boolean force) {
        // A forced refresh uses a zero interval, so any elapsed time passes. Otherwise the
        // interval is 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours. The interval is also passed
        // along with each request.
        refreshInterval = force ? 0 : ((long) (3 * 60) * 60 * 1000);
        if (!loading) {
            if (System.currentTimeMillis() - lastRefresh.getTime() > refreshInterval) {
                if (TappedApp.isNetworkAvailable()) {
                    pendingCams = new ObjectArray(10);
                    hasError = false;
                    urlIndex = 0;
                    loading = true;
                    loadCam(urlIndex);
                } else {
                    AppUtils.showMessage(activity, "Information not available");
                }
            }
        }
        // True when a round is running, including one started by this call.
        return loading;
    }

    @Override
    public void dataFailed(String urlString, String errorMsg) {
        // A failed request marks the round as having errors and moves on to the next URL.
        hasError = true;
        urlIndex++;
        loadCam(urlIndex);
    }

    public Bitmap getCamImage(int index) {
        Bitmap image = null;
        if (index < camList.size()) {
            Dictionary cam = (Dictionary) camList.items.get(index);
            String key = String.format("cam_image%d", index);
            // A cached image is used only while the cam's date is newer than the pref_refreshCams
            // interval; an older image is fetched again even if it is still cached.
            if (System.currentTimeMillis() - cam.getLong("date") < Prefs.getRefreshInterval("pref_refreshCams"))
                image = imageCache.get(key);
            // The request marker prevents a second fetch for a cam whose image is already loading;
            // CamImageCallback removes it when the fetch ends.
            if (image == null && cam.map.get("request") == null) {
                if (TappedApp.isNetworkAvailable()) {
                    cam.put("request", "active");
                    if (index < camList.size()) {
                        Dictionary camData = (Dictionary) camList.items.get(index);
                        String urlString = camData.getString("camURL");
                        TappedApp.sessionData.fetch(urlString, 1, new CamImageCallback(this, index, camData));
                    }
                }
                else {
                    // 0x100 marks the cam index as not loadable while offline
                    TappedApp.sendNoteBroadcast(camUpdatedAction, index | 0x100);
                }
            }
        }
        // Returns null while a fetch is pending or the device is offline. The image arrives later,
        // announced by a camUpdatedAction broadcast carrying the plain index.
        return image;
    }

    @Override
    public void dataLoaded(String result, String urlString) {
        // Parse failures and a null result mark the round as having errors. Cams added to
        // pendingCams before a failure are kept.
        if (result != null) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Downloaded feeds must not pull in external entities
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                ContentHandler xmlParser = new XmlCamHandler();
                xr.setContentHandler(xmlParser);
                xr.parse(new InputSource(new StringReader(result)));
            } catch (SAXException e) {
                hasError = true;
            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
            }
        } else {
            hasError = true;
        }
        // Advancing regardless of errors means every URL is tried before the round ends.
        urlIndex++;
        loadCam(urlIndex);
    }
}
