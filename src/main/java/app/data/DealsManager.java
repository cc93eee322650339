/*
 * Loads the resort's deal categories from a bundled plist and refills them from XML feeds.
 * loadDeals picks the summer plist in summer when it loads, then registers a local broadcast
 * receiver. On ".networkOn", once the refresh interval has passed, that receiver clears every
 * category's deals and fetches the plist's "urls" one after another. DealsHandler parses each
 * response and appends its deals to the category at the current fetchIndex, so feed URLs and
 * "dealArray" entries pair up by position. After the last URL, DEALS_UPDATED_ACTION is broadcast
 * whether or not a fetch failed.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.ObjectArray;
import app.plist.Value;
import app.net.DataCallback;

import java.io.File;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DealsManager implements DataCallback {
    public static final String DEALS_UPDATED_ACTION = TappedApp.packageName + ".dealsUpdated";

    public static DealsManager instance = null;

    public Dictionary dealsRoot;
    public ObjectArray deals;
    public int fetchIndex;
    public long refreshInterval;
    /**
     * Set to the epoch by loadDeals so the first ".networkOn" broadcast passes the interval check;
     * it is stamped only when a chain ends without failure.
     */
    public Date lastUpdated;
    public boolean refreshing;
    public boolean failed;

    public DealsManager() {
        loadDeals();
    }

    public void loadDeals() {
        lastUpdated = new Date(0);
        Dictionary summerRoot = null;
        if (TappedApp.resort.summer) {
            summerRoot = (Dictionary) AppUtils.loadPlist((File)null, "Deals_summer");
        }

        // Falls back to the "Deals" plist when it is not summer or no summer plist loads; with
        // neither, no receiver is registered and deals stays null.
        dealsRoot = summerRoot != null ? summerRoot : (Dictionary) AppUtils.loadPlist((File)null, "Deals");
        if (dealsRoot != null) {
            deals = (ObjectArray)dealsRoot.map.get("dealArray");
            IntentFilter filter = new IntentFilter(".networkOn");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Deals are refetched only on this local broadcast, not at load time.
                    if (".networkOn".equals(action)) {
                        if (dealsRoot != null) {
                            refreshInterval = Prefs.getRefreshInterval("pref_refreshDeals");
                            if (!refreshing && System.currentTimeMillis() - lastUpdated.getTime() > refreshInterval) {
                                if (TappedApp.isNetworkAvailable()) {
                                    // Lists are emptied first so refetched deals replace the old
                                    // ones instead of being appended after them.
                                    for (Dictionary curDeal : deals) {
                                        ObjectArray list = (ObjectArray) curDeal.map.get("deals");
                                        list.items.clear();
                                    }
                                    failed = false;
                                    fetchIndex = 0;
                                    refreshing = true;
                                    fetchNext(fetchIndex);
                                } else {
                                    AppUtils.showMessage((Activity) null, "Information not available");
                                }
                            }
                            boolean reloading = refreshing;
                        }
                    }
                }
            };
            TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void dataLoaded(String s1, String s2)  {
        if (s1 != null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes localName carry the bare element name that DealsHandler
            // matches on.
            factory.setNamespaceAware(true);
            SAXParser parser = null;
            try {
                parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                try {
                    // downloaded feeds must not pull in external entities
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                }
                DefaultHandler handler = new DealsHandler();
                reader.setContentHandler(handler);
                InputSource src = new InputSource(new StringReader(s1));
                reader.parse(src);
            } catch (SAXException se) {
                failed = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                failed = true;
            }
        } else {
            this.failed = true;
        };
        // Advancing after a failure too lets the remaining feeds still be fetched.
        this.fetchNext(++fetchIndex);
    }

    /**
     * text is non-null only between the start and end of a wanted element, and characters appends
     * to it because a parser may deliver one element's text in several chunks.
     */
    public class DealsHandler extends DefaultHandler {
        public Dictionary currentItem;
        public boolean inItem;
        public String text;

        /**
         * Deals without "eventDescription" are discarded; in both cases currentItem is reset for
         * the next item.
         */
        public final void addCurrentDeal(Dictionary deal) {
            if ((Value)deal.map.get("eventDescription") != null) {
                // fetchIndex picks the category, pairing the feed just fetched with the
                // "dealArray" entry at the same position.
                Dictionary curDeal = (Dictionary) deals.get(fetchIndex);
                ObjectArray list = (ObjectArray) curDeal.map.get("deals");
                list.items.add(deal);
            }
            currentItem = null;
        }

        @Override
        public void characters(char []s, int i1, int i2) throws SAXException {
            if (text != null)
                text += String.valueOf(s, i1, i2);
        }

        @Override
        public void endElement(String name, String localName, String qName) throws SAXException {
            // the feed format depends on the resort type
            switch (TappedApp.resortType.ordinal()) {
                // Resort types with ordinal 8 read item elements with title, description and link
                // children.
                case 8: {
                    if (localName.equals("item")) {
                        addCurrentDeal(currentItem);
                        inItem = false;
                    } else if (text != null) {
                        if (localName.equals("description"))
                            currentItem.put("eventDescription", text);
                        else if (localName.equals("title")) {
                            // The title splits on " | ": "Half price | Spa week" gives dealTitle
                            // "Half price" and eventTitle "Spa week".
                            String[] parts = text.split(" [|] ");
                            currentItem.put("dealTitle", parts[0]);
                            if (parts.length > 1)
                                currentItem.put("eventTitle", parts[1]);
                        } else if (localName.equals("link"))
                            currentItem.put("eventLink", text);
                    }
                    break;
                }
                // Ordinal 7 reads deal or package elements with an HTML description that is
                // stripped; an item is kept only if that description is present and non-empty.
                case 7:
                    if (localName.equals("deal") || localName.equals("package")) {
                        DictionaryText dt = (DictionaryText) currentItem.map.get("eventDescription");
                        if (dt != null && dt.text.length() > 0)
                            addCurrentDeal(currentItem);
                        inItem = false;
                    } else if (text != null && localName.equals("description"))
                        currentItem.put("eventDescription", AppUtils.stripHtml(text));
                    break;
            }
            // Clearing text after every end tag stops characters from collecting text outside
            // wanted elements.
            text = null;
        }

        @Override
        public void startElement(String name, String localName, String qName, Attributes attrs)
                throws SAXException {
            // Each item start opens a new currentItem, and text capture is armed only for wanted
            // children inside an item.
            switch (TappedApp.resortType.ordinal()) {
                case 8:
                    if (localName.equals("item")) {
                        inItem = true;
                        currentItem = new Dictionary();
                    } else if (inItem && (localName.equals("title")
                        || localName.equals("description") || localName.equals("link")))
                        text = "";
                    break;
                case 7:
                    if (localName.equals("deal") || localName.equals("package")) {
                        inItem = true;
                        currentItem = new Dictionary();
                        currentItem.put("dealTitle", attrs.getValue("name"));
                        currentItem.put("dealType", localName);
                    } else if (inItem && localName.equals("description"))
                        text = "";
                    break;
            }
        }
    }

    public final void fetchNext(int index) {
        ObjectArray urls = (ObjectArray) dealsRoot.map.get("urls");
        if (index < urls.size()) {
            String url = ((Dictionary) urls.items.get(index)).getString("url");
            TappedApp.sessionData.loadData(this, url, refreshInterval);
        } else {
            refreshing = false;
            // Unlike contacts, the update is broadcast after a failure too, so listeners can show
            // partial deals.
            if (failed)
                Toast.makeText(TappedApp.appContext, "Deals information may be incomplete", Toast.LENGTH_LONG).show();
            else
                lastUpdated = new Date();
            TappedApp.sendNoteBroadcast(DEALS_UPDATED_ACTION, -1);
        }
    }

    @Override
    public void dataFailed(String s1, String s2) {
        failed = true;
        fetchNext(++fetchIndex);
    }
}
