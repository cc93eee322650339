/*
 * Keeps a list of photo entries built from the XML feeds listed in the Photos plist, and refreshes
 * it when a ".networkOn" local broadcast arrives and the refresh interval has passed. A refresh
 * empties the list and fetches the configured URLs one at a time: dataLoaded and dataFailed each
 * advance urlIndex and call fetchPhotoUrl, so loads never overlap. PhotoXmlHandler appends one
 * dictionary per photo element with a parsable upload date. Once the index passes the last URL,
 * loading ends and a photo-list-updated broadcast is sent.
 */
package app.data;

import app.plist.Dictionary;
import app.plist.ObjectArray;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.Toast;

import com.welriria.app.TappedApp;


import app.net.DataCallback;

import java.io.File;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PhotoManager implements DataCallback {
    public static PhotoManager instance = null;
    public Dictionary photoData;
    /**
     * Set when any feed in the current refresh fails to load or parse; a refresh that ends with it
     * set keeps the old lastUpdate, so the next network broadcast tries again.
     */
    public boolean loadFailed;
    /**
     * True from the start of a refresh until the index runs past the last URL; no second refresh
     * starts while it is set.
     */
    public boolean loading;
    /**
     * Position in the plist's urls array of the feed being fetched.
     */
    public int urlIndex;
    /**
     * Milliseconds, reread from pref_refreshPhotos on each broadcast and also handed to the
     * session loader with every fetch.
     */
    public long refreshInterval;
    public Date lastUpdate;
    public SimpleDateFormat dateParser;
    public ObjectArray photoArray;
    /**
     * Example: an upload date of 5 March becomes the title "Mar 5" in an English locale.
     */
    public SimpleDateFormat titleFormat = new SimpleDateFormat("MMM d");
    public static final String photoListUpdatedAction = TappedApp.packageName + ".photoListUpdated";

    static {
        // The built action name is not kept.
        new StringBuilder().append(TappedApp.packageName).append(".photosUpdated")
                .append(TappedApp.packageName).append(".thumbsUpdated").toString();
    }

    public void loadPhotoData() {
        // The epoch start makes the first eligible broadcast see an elapsed time far above any
        // refresh interval, so it refreshes.
        this.lastUpdate = new Date(0);
        // If loadPlist yields null, photoArray and dateParser stay unset and the receiver never
        // refreshes, because it checks photoData first.
        this.photoData = (Dictionary) AppUtils.loadPlist((File) null, "Photos");
        if (this.photoData != null) {
            this.photoArray = (ObjectArray) this.photoData.map.get("photoArray");
            String dateFormat = this.photoData.getString("dateFormat");
            this.dateParser = new SimpleDateFormat(dateFormat);
        }
    }

    public PhotoManager() {
        // Data is loaded before the receiver is registered, since the receiver reads photoData,
        // photoArray and lastUpdate.
        this.loadPhotoData();
        IntentFilter intentFilter = new IntentFilter("" + ".networkOn");
        TappedApp.localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ((".networkOn").equals(action)) {
                    if (photoData != null) {
                        PhotoManager.this.refreshInterval = Prefs.getRefreshInterval("pref_refreshPhotos");
                        // Example: with the 12-hour default of 43,200,000 ms, a broadcast two
                        // hours after the last successful refresh does nothing.
                        if (!PhotoManager.this.loading && (System.currentTimeMillis() - PhotoManager.this.lastUpdate.getTime()) > PhotoManager.this.refreshInterval) {
                            if (TappedApp.isNetworkAvailable()) {
                                // The list is emptied first so the feeds rebuild it rather than
                                // adding duplicates of earlier entries.
                                photoArray.items.clear();
                                PhotoManager.this.loadFailed = false;
                                PhotoManager.this.urlIndex = 0;
                                PhotoManager.this.loading = true;
                                // Only the first fetch is started here; each later one is chained
                                // from dataLoaded or dataFailed.
                                PhotoManager.this.fetchPhotoUrl(PhotoManager.this.urlIndex);
                            } else {
                                AppUtils.showMessage((Activity) null, "Photo information not available");
                            }
                        }
                        if (PhotoManager.this.loading) {
                        }
                    }
                }
            }
        }, intentFilter);
    }

    /**
     * Adds an entry to the photo list for each photo element of the feed.
     */
    public class PhotoXmlHandler extends DefaultHandler {
        public Dictionary photo;
        public String text;

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Only resort type ordinal 7 produces entries; for any other type a parsed feed adds
            // nothing.
            if (TappedApp.resortType.ordinal() == 7) {
                if (localName.equals("photo") && attributes.getValue("uploaddate") != null) {
                    String baseURL = TappedApp.resort.getUrlBase();
                    String dateString = attributes.getValue("uploaddate");
                    try {
                        // An unparsable date throws before the dictionary is built, so that photo
                        // is dropped rather than added undated.
                        Date uploaded = PhotoManager.this.dateParser.parse(dateString);
                        this.photo = new Dictionary();
                        this.photo.put("photoThumbURL", baseURL + attributes.getValue("thumb"));
                        this.photo.put("photoURL", baseURL + attributes.getValue("location"));
                        if (uploaded != null) {
                            this.photo.put("photodate", uploaded);
                            this.photo.put("photoTitle", PhotoManager.this.titleFormat.format(uploaded));
                        }
                        PhotoManager.this.photoArray.items.add(photo);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    this.photo = null;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            this.text = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (this.text != null) {
                this.text = this.text.concat(String.valueOf(ch, start, length));
            }
        }
    }

    @Override
    public void dataLoaded(String content, String failMessage) {
        if (content != null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader fill localName, which the handler compares
            // against "photo".
            factory.setNamespaceAware(true);
            try {
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // External entities are never loaded.
                reader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                DefaultHandler handler = new PhotoXmlHandler();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(new StringReader(content)));
            } catch (Exception e) {
                e.printStackTrace();
                // Entries added before a parse error stay in the list; the refresh just counts as
                // failed.
                loadFailed = true;
            }
        } else {
            loadFailed = true;
        }
        // The next feed is fetched whether or not this one succeeded, so one bad URL does not stop
        // the rest.
        urlIndex += 1;
        this.fetchPhotoUrl(urlIndex);

    }

    public final void fetchPhotoUrl(int index) {
        ObjectArray urlArray = (ObjectArray) photoData.map.get("urls");
        // Example: with two URLs, indexes 0 and 1 start loads and index 2 ends the refresh.
        if (index < urlArray.size()) {
            Dictionary urlData = (Dictionary) urlArray.items.get(index);
            String url = urlData.getString("url");
            TappedApp.sessionData.loadData(this, url, this.refreshInterval);
        } else {
            this.loading = false;
            // On failure lastUpdate is left as it was, so the next network broadcast refreshes
            // again.
            if (this.loadFailed) {
                Toast toast = Toast.makeText(TappedApp.appContext, "Photo information may be incomplete", Toast.LENGTH_LONG);
                toast.show();
            } else {
                this.lastUpdate = new Date();
                int count = this.photoArray.size();
                ImageView[] photoViews = new ImageView[count];
                ImageView[] thumbViews = new ImageView[count];
            }
            // The broadcast goes out after failed refreshes too, so listeners see the possibly
            // partial list.
            TappedApp.sendNoteBroadcast(PhotoManager.photoListUpdatedAction, 100);
        }
    }

    @Override
    public void dataFailed(String failMessage, String info) {
        // Handled like unparsable content: mark the refresh failed and move on to the next URL.
        this.loadFailed = true;
        urlIndex += 1;
        this.fetchPhotoUrl(urlIndex);
    }
}
