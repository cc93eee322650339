/*
 * Keeps a single shared model of lift status. It loads lift definitions from a bundled plist. On
 * refresh it fetches each configured status source in turn and parses the body, either JSON or XML
 * laid out differently per resort type, into lifts_new. When the last source finishes, it merges
 * those entries into the lift dictionaries, group lists and open/hold counts, then broadcasts
 * liftsUpdatedAction. Fetch progress lives in loading, urlIndex, incomplete and updateTime;
 * refresh sets them, scanFrom and the two DataCallback methods advance them, and each callback
 * must end by calling scanFrom with the next index. liftAt and nearestLift separately hit-test a
 * map coordinate against each lift's gbottom–gtop segment.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.Toast;

import com.welriria.app.TappedApp;

import com.welriria.R;
import app.net.DataCallback;
import app.plist.FieldComparator;
import app.plist.ObjectArray;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.Value;
import app.plist.DictionaryText;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LiftStatus implements DataCallback {
	public static LiftStatus _instance = null;
	/**
	 * Created on first call, so that call also runs load() and registers the network receiver.
	 */
	public static LiftStatus getInstance() {
		if (_instance == null) {
            _instance = new LiftStatus();
        }
		return _instance;
	}

	/**
	 * Loads the plist first so a refresh has liftData to work with. It then listens on the local
	 * broadcast manager for ".networkOn" and starts a non-forced refresh with no activity when it
	 * arrives.
	 */
	public LiftStatus() {
		load();
		IntentFilter filter = new IntentFilter(".networkOn");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (".networkOn".equals(action)) {
                    refresh(null, false);
                }
            }
        };
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
        // "EEEE" gives the full weekday name in the default locale, for example "Saturday".
        // refresh stores it in today, and one XML layout matches element names against it.
        dayFormat = new SimpleDateFormat("EEEE");
    }
	
	/**
	 * Sorted by name in load; each entry is a Dictionary that the merge in scanFrom updates in
	 * place.
	 */
	public ObjectArray lifts;
	public ObjectArray liftGroups;
	public static String currentTitle;
	/**
	 * Static and null from the start of a refresh until the scan completes, so readers must allow
	 * null.
	 */
	public static NumberValue openCount;
	public static NumberValue holdCount;
	
	/**
	 * Read once when the class initialises, so TappedApp.appContext must already be set by then.
	 */
	public static final String[] statusNames = TappedApp.appContext.getResources().getStringArray(R.array.Lift_Status);
	/**
	 * Prefers the summer plist when the resort is in summer mode and falls back to "Lifts".
	 * lastRefresh is reset to the epoch so the next refresh passes its interval check.
	 */
	public void load() {
		lastRefresh = new java.util.Date(0);
		liftData = TappedApp.resort.summer ? (Dictionary) AppUtils.loadPlist((File) null, "Lifts_summer") : null;
		if (null == liftData) {
			liftData = (Dictionary) AppUtils.loadPlist((File) null, "Lifts");
		}
		liftGroups = null;
		liftKeys = null;
		liftCount = 0;
		if (null != liftData) {
			String dateFormat = liftData.getString("dateFormat");
			if (null != dateFormat)
				timeParser = new SimpleDateFormat(dateFormat);
			lifts = (ObjectArray) liftData.map.get("lifts");
			// Sorting by name before the merge fixes the order in which lifts are counted and
			// added to groups.
			Collections.sort(lifts.items, new FieldComparator(lifts, new String[]{"name"}));
			// Map icon file names to drawable IDs
			for (Dictionary lift : lifts) {
				// Replaces the icon file name with a resource id under a new key, so views need no
				// lookup later.
				lift.put("liftImage", Integer.valueOf(TappedApp.getDrawableId(lift.getString("icon"))));
			}
			liftGroups = (ObjectArray) liftData.map.get("liftGroups");
			liftKeys = (ObjectArray) liftData.map.get("keys");
			// Without a "keys" array in the plist, the default field list liftFields is wrapped as
			// DictionaryText entries.
			if (liftKeys == null) {
				liftKeys = new ObjectArray(liftFields.length);
				for (String key : liftFields) {
					liftKeys.items.add(new DictionaryText(key));
				}
			}
			// iconColors has room for seven entries, so the plist's iconColors array must hold at
			// most seven colours.
			ObjectArray colors = (ObjectArray) liftData.map.get("iconColors");
			int iconCount = colors.size();
            for (int i = 0; i < iconCount; i++)
                iconColors[i] = AppUtils.parseColor(colors.get(i).toString());
			siUnits = liftData.getBoolean("SIUnits");
		} else {
			// With no plist, lifts is empty so every loop over it does nothing. liftGroups stays
			// null, and refresh returns false early because liftData is null.
			lifts = new ObjectArray(0);
		}
	}
	
    /**
     * Shared across instances and filled in order from the plist's iconColors by load.
     */
    public static final int iconColors[] = new int[7];

	public boolean siUnits = false;
	public ObjectArray lifts_new;
	/**
	 * Returns whether a fetch is in progress. nowMode sets the interval to 0 to force a fetch.
	 * Example: with an interval of 600000 ms and a last refresh 300000 ms ago, the span is too
	 * small, so nothing happens and the current loading flag is returned.
	 */
	public boolean refresh(Activity activity, boolean nowMode) {
		if (null == liftData)
			return false;
		refreshInterval = nowMode ? 0 : Prefs.getRefreshInterval("pref_refreshLifts");
		long span = System.currentTimeMillis() - lastRefresh.getTime();
        if (!loading && span > refreshInterval) {
        	// Every lift starts the new round as unknown, so any lift no source reports stays
        	// unknown after the merge.
        	for (Dictionary lift : lifts)
        		lift.put("status", new NumberValue(LIFT_UNKNOWN));
        	openCount = null;
        	updateTime = null;
        	updatedDate = null;
        	currentTitle = null;
    		today = dayFormat.format(new Date());
        	// Without a network, loading stays false and the cleared statuses remain until a later
        	// ".networkOn" broadcast triggers another refresh.
        	if (!TappedApp.isNetworkAvailable()) {
    			AppUtils.showMessage(activity, "Lift status not available");
    		} else {
    			// Collects parsed entries from all sources of this round; the merge only runs once
    			// the last source is done.
    			lifts_new = new ObjectArray(20);
    			incomplete = false;
    			urlIndex = 0;
    			loading = true;
        		scanFrom(urlIndex);
        	}
        }
        return loading;
	}
	
	public boolean loading;
    public long refreshInterval;
    public int urlIndex;
    /**
     * Default column keys used by load when the plist has no "keys" array.
     */
    public static final String[] liftFields = new String[] {"status", "times", "duration", "rise", "length", "type", "capacity", "restaurant", "skipatrol", "restroom"};
    public static final String liftsUpdatedAction = TappedApp.packageName +".liftsUpdated";
    /**
     * Starts the next source at or after index. Each source finishes in dataLoaded or dataFailed,
     * which both call back here with urlIndex + 1, so the sources are fetched one at a time in
     * list order.
     */
    public final void scanFrom(int index) {
    	Dictionary info = null;
    	ObjectArray groupLifts = null;
		ObjectArray urls = (ObjectArray) liftData.map.get("urls");
    	// Recomputed at each step. One XML layout also reads it to choose between the morning and
    	// afternoon status elements.
    	minutesOfDay = AppUtils.toMinutes(new Date());
    	// Skip sources whose time window does not include the current time
    	while(index < urls.size()) {
    		info = (Dictionary) urls.get(index);
    		Value hours = info.map.get("startTime");
    		// startTime is inclusive and endTime exclusive, both in minutes of the day. Example:
    		// with a window of 480–1020, the source is used from 08:00 through 16:59 and skipped
    		// at 17:00. A source with no startTime is always used, and any source with a startTime
    		// must also carry an endTime.
    		if (null == hours
    				|| (minutesOfDay >= (int) ((NumberValue) info.map.get("startTime")).value
    				&& minutesOfDay < (int) ((NumberValue) info.map.get("endTime")).value))
    			break;
    		index++;
    	}
    	// Saved so dataLoaded can find this source's blockStart/blockEnd settings and so the
    	// callbacks know where to resume.
    	urlIndex = index;
    	if (index < urls.size()) {
    		String url = info.getString("url");
    		currentTitle = info.getString("displayTitle");
    		// The result returns asynchronously through dataLoaded or dataFailed on this object;
    		// refreshInterval is passed through as a Long.
    		TappedApp.sessionData.loadData(this, url, Long.valueOf(refreshInterval));
		} else {
			// Reached once the index passes the last source, so the merge below runs once per
			// round.
			loading = false;
			// When any source failed, lastRefresh is left alone, so the next refresh call is not
			// held back by the interval, and updatedDate stays null.
			if (incomplete) {
				Toast.makeText(TappedApp.appContext, "Lift status information may be incomplete", Toast.LENGTH_LONG).show();
			} else {
				lastRefresh = new Date();
				try {
					// Throws if no dateFormat was configured or no source supplied a time. The
					// exception is only logged, leaving updatedDate null.
					updatedDate = timeParser.parse(updateTime);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			// Clear out the group arrays before adding to them
			for (Dictionary entry : liftGroups) {
				groupLifts = (ObjectArray) entry.map.get("lifts");
				groupLifts.items.clear();
			}
			// Populate the data model from incoming status info
			int total = 0, open = 0, hold = 0, status;
			String trackingKey;
			for (Dictionary liftItem : lifts) {
				// Hidden lifts are neither counted nor placed in any group.
				if (null == liftItem.map.get("hidden")) {
					String liftTrackingKey = liftItem.getString("liftID");
					String liftName = liftItem.getString("name");
					// Every key of a matching entry overwrites the same key on the stored lift.
					// The break sits inside the counting branch, so a counted lift stops at its
					// first match. A lift marked ignoreInCount keeps scanning and takes keys from
					// every matching entry.
					for (Dictionary newItem : lifts_new) {
						// Match by lift ID or by name
						if (liftTrackingKey.equals(newItem.getString("liftID"))
								|| liftName.equals(newItem.getString("name"))) {
							for (String key : newItem.keys()) {
								liftItem.put(key, newItem.get(key));
							}
							if (null == liftItem.map.get("ignoreInCount")) {
								status = (int) ((NumberValue) liftItem.map.get("status")).value;
								total++;
								// && binds tighter than ||, so a lift counts as open when its
								// status is OPEN, or when it is DELAY and the resort type is the
								// one named in the test.
								if (status == LIFT_OPEN || status == LIFT_DELAY && TappedApp.resortType == Resort.PERISHER) {
									open++;
								} else if (status == LIFT_HOLD) {
									hold++;
								}
								break;
							}
						}
					}
					// A group with no groupName receives every non-hidden lift. Other groups take
					// lifts whose groupKey or groupName matches, including lifts no source
					// reported.
					for (Dictionary entry : liftGroups) {
						trackingKey = entry.getString("groupName");
						if (null == trackingKey || entry.getString("groupKey").equals(liftItem.getString("groupKey"))
								|| trackingKey.equals(liftItem.getString("groupName"))) {
							groupLifts = (ObjectArray) entry.map.get("lifts");
							groupLifts.items.add(liftItem);
						}
					}
				}
			}
			// Only matched, non-ignored lifts count. Example: 10 lifts, 8 matched, 5 open and 1 on
			// hold gives liftCount 8, openCount 5 and holdCount 1.
			liftCount = total;
			openCount = new NumberValue(open);
			holdCount = new NumberValue(hold);
			TappedApp.sendNoteBroadcast(liftsUpdatedAction, -1);
		}
    }
    public Date updatedDate;
    public int minutesOfDay;
    
    // Status codes stored under "status"
    private static final int LIFT_CLOSED = 0;
    private static final int LIFT_OPEN = 1;
    private static final int LIFT_HOLD = 2;
    private static final int LIFT_DELAY = 3;
    private static final int LIFT_UNKNOWN = 4;
    private static final int LIFT_FORECAST = 5;
    private static final int LIFT_AUTO = 6;

    @Override
    public void dataFailed(String url, String message) {
    	incomplete = true;
    	scanFrom(++urlIndex);
    }

	/**
	 * Raw time text from a feed; scanFrom parses it with timeParser once all sources are done.
	 */
	public String updateTime;
	public boolean incomplete;
	public Dictionary liftData;
	public int liftCount;
	public Date lastRefresh;
	public String today;

    @Override
	public void dataLoaded(String liftString, String url) {
    	ObjectArray trails;
		Dictionary urlInfo, liftInfo, lift;
		if (null != liftString) {
			urlInfo = (Dictionary) ((ObjectArray) liftData.map.get("urls")).get(urlIndex);
			String blockStart = urlInfo.getString("blockStart");
			int blockOffset, blockEnd;
			if (null != blockStart && blockStart.length() > 0) {
				blockOffset = AppUtils.indexOfPattern(blockStart, liftString);
				if (blockOffset >= 0) {
					String blockEndStr = urlInfo.getString("blockEnd");
					// blockEnd is searched from the start of the block. Example: the block starts
					// at 100 and the 8-character end marker is found at 500, so the kept text is
					// substring(100, 508) with both markers included. If the end marker is
					// missing, the whole body is kept.
					blockEnd = liftString.indexOf(blockEndStr, blockOffset);
					if (blockEnd >= 0)
						liftString = liftString.substring(blockOffset, blockEnd + blockEndStr.length());
				}
			}
			String name;
			int status;
			Date stamp;
			Date lastUpdated = new Date(0);
			// JSON is only interpreted for one resort type; for others a JSON body adds no entries
			// and does not mark the round incomplete.
			if (AppUtils.isJson(liftString)) {
				if (TappedApp.resortType == Resort.PERISHER) {
					trails = (ObjectArray) AppUtils.parseJson(liftString);
					for (Object entry : trails) {
						liftInfo = (Dictionary) entry;
						lift = new Dictionary();
						name = liftInfo.getString("Name");
						lift.put("name", name);
						lift.put("liftID", liftInfo.getString("Id"));
						// That one named entry is grouped under its own name instead of under the
						// feed's location fields.
						if (name.equals("Tube Town")) {
							lift.put("groupName", name);
						} else {
							lift.put("groupKey", liftInfo.map.get("LocationId"));
							lift.put("groupName", liftInfo.map.get("Location"));
						}
						lift.put("openTime", liftInfo.map.get("OpenTime"));
						lift.put("closeTime", liftInfo.map.get("CloseTime"));
						// updateTime ends up as the raw text of the newest parsable TimeStamp.
						// lastUpdated starts at the epoch so the first valid stamp wins, and
						// unparsable stamps are skipped.
						try {
							stamp = timeParser.parse(liftInfo.getString("TimeStamp"));
							if (stamp.after(lastUpdated)) {
								lastUpdated = stamp;
								updateTime = liftInfo.getString("TimeStamp");
							}
						} catch (Exception x) {}
						status = LIFT_UNKNOWN;
						// Feed ids 1–4 map to open, closed, hold and delay; any other id stays
						// unknown.
						switch (((DictionaryText) liftInfo.map.get("StatusId")).intValue()) {
						case 1:
							status = LIFT_OPEN;
							break;
						case 2:
							status = LIFT_CLOSED;
							break;
						case 3:
							status = LIFT_HOLD;
							break;
						case 4:
							status = LIFT_DELAY;
							break;
						}
						lift.put("status", new NumberValue(status));
						// Moves openTime/closeTime into liftHours before the entry is queued.
						formatHours(lift, false);
						lifts_new.items.add(lift);
					}
				}
			} else {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The handler matches on localName, which the parser only fills in reliably with
				// namespace awareness turned on.
				factory.setNamespaceAware(true);
				try {
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					// Do not resolve external entities in downloaded feeds
					try {
						// Parsers that reject these features throw, which is ignored so parsing
						// goes ahead.
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignored) {}
					xmlReader.setContentHandler(new LiftXmlHandler());
					InputSource source = new InputSource(new StringReader(liftString));
					xmlReader.parse(source);
				} catch (Exception e) {
					e.printStackTrace();
					incomplete = true;
				}
			}
		} else {
			incomplete = true;
		}
		scanFrom(++urlIndex);
	}
	
	/**
	 * Fills lifts_new from one XML document, switching on the resort type's ordinal. Some layouts
	 * build an entry entirely from attributes in startElement. Others start capturing element text
	 * by setting text to "" and create lift, then endElement stores the captured text and queues
	 * lift when its element closes. text being null means nothing is being captured.
	 */
	public class LiftXmlHandler extends DefaultHandler {
		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			// A parser may deliver one element's text in several chunks, so chunks are appended
			// while capture is on.
			if (null != text) {
				String newPart = String.valueOf(ch, start, length);
				text = text.concat(newPart);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String rawName) throws SAXException {
			// Runs when a lift is being built, text was captured, or the wanted area ends.
			boolean finished = lift != null || text != null || inArea && localName.equals("area");
			if (finished) {
				// Feed layout depends on the resort
				switch (TappedApp.resortType.ordinal()) {
				// In these layouts only the timestamp-style element turns capture on, so any
				// captured text is the update time.
				case 1:
				case 10:
				case 11:
					updateTime = text;
					break;
				case 9:
					// Example: day hours "9:00-16:00" with night hours "18:00-21:00" become
					// "9:00-16:00 (Night: 18:00-21:00)" before formatHours moves them into
					// liftHours.
					if (localName.equals("lift")) {
						String nightHours = lift.getString("nightOpenTime");
						if (nightHours != null) {
							lift.put("openTime", lift.getString("openTime") + " (Night: " + nightHours + ")");
						}
						formatHours(lift, false);
						lifts_new.items.add(lift);
						lift = null;
					} else if (localName.equals("title")) {
						lift.put("liftID", text);
					} else if (localName.equals("status")) {
						int status = LIFT_UNKNOWN;
						if (text.equals("Open")) {
							status = LIFT_OPEN;
						} else if (text.equals("Closed")) {
							status = LIFT_CLOSED;
						} else if (text.equals("Hold")) {
							status = LIFT_HOLD;
						} else if (text.equals("Expected")) {
							status = LIFT_FORECAST;
						}
						lift.put("status", new NumberValue(status));
					} else if (localName.equals("day_hours")) {
						lift.put("openTime", text);
					} else if (localName.equals("night_hours") && text.length() > 0) {
						lift.put("nightOpenTime", text);
					}
					break;
				case 18:
					// Closing the selected area stops the startElement branch that accepts lifts.
					if (localName.equals("area") && inArea) {
						inArea = false;
					} else if (localName.equals("updated")) {
						updateTime = text;
					}
					break;
				case 14:
				case 15:
				case 20:
					if (localName.equals("updated")) {
						updateTime = text;
					}
					break;
				case 5:
					if (localName.equals("_LastUpdated")) {
						updateTime = text;
					}
					break;
				case 6:
					if (localName.equals("lift")) {
						// This layout's entries get no liftHours because formatHours is not
						// called.
						lifts_new.items.add(lift);
						lift = null;
					} else if (localName.equals("LastUpdate")) {
						updateTime = text;
					} else if (localName.equals("Name")) {
						lift.put("name", text);
					} else if (localName.equals("Status")) {
						lift.put("status", new NumberValue(text.equals("Open") ? LIFT_OPEN : text.equals("Closed") ? LIFT_CLOSED : text.equals("Standby") ? LIFT_HOLD : LIFT_UNKNOWN));
					}
					break;
				case 12:
					if (localName.equals("LastUpdate")) {
						updateTime = text;
					} else if (localName.equals("Lift")) {
						formatHours(lift, false);
						lifts_new.items.add(lift);
						lift = null;
					} else if (localName.equals("ID")) {
						lift.put("liftID", text);
					} else if (localName.equals("LiftDetail")) {
						// The pattern starts at the first digit or capital letter that is followed
						// by a character that is neither a capital nor a space, and runs to the
						// end. In "DOUBLE 8:30-16:00" that first spot is "8:".
						String openTime = AppUtils.extractMatch("[0-9A-Z][^A-Z ].*$", text);
						if (openTime != null) {
							lift.put("openTime", openTime);
						}
					} else if (localName.equals(minutesOfDay < (12 * 60) ? "LiftStatusMorning" : "LiftStatusAfternoon")) {
						lift.put("status", new NumberValue(text.equals("Open") ? LIFT_OPEN : text.equals("Closed") ? LIFT_CLOSED : text.equals("Standby") ? LIFT_HOLD : LIFT_UNKNOWN));
					}
					break;
				case 13:
					if (localName.equals("Lift")) {
						formatHours(lift, false);
						lifts_new.items.add(lift);
						lift = null;
					} else if (localName.equals(today)) {
						liftsNode = false;
					} else if (localName.equals("LastUpdate")) {
						updateTime = text;
					} else if (localName.equals("Name")) {
						lift.put("liftID", text);
					} else if (localName.equals("Status")) {
						// The exact "Open" test comes before startsWith("Open"), so "Open" is open
						// while "Open 9am" is a forecast. Any text starting with "Closed" is
						// closed.
						lift.put("status", new NumberValue(text.equals("Open") ? LIFT_OPEN
								: text.startsWith("Closed") ? LIFT_CLOSED
										: text.equals("Hold") ? LIFT_HOLD
												: text.equals("Delay") ? LIFT_DELAY
														: text.startsWith("Open") ? LIFT_FORECAST
																: LIFT_UNKNOWN));
					} else if (localName.equals("Open")) {
						lift.put("openTime", text);
					} else if (localName.equals("Close")) {
						lift.put("closeTime", text);
					} else if (localName.equals("MountainAreaName")) {
						lift.put("groupKey", text);
					}
					break;
				case 16:
					if (localName.equals("last_updated")) {
						updateTime = text;
					}
					break;
				default:
					break;
				}
				// Capture is switched off after each handled element, so text outside the wanted
				// elements is ignored until startElement turns it back on.
				text = null;
			}
		}
		
		/**
		 * Set while inside the selected area element for the layout that filters by area.
		 */
		public boolean inArea = false;
		
		/**
		 * True between the start and end of today's element inside a lift, which enables
		 * Open/Close capture.
		 */
		public boolean liftsNode;
		
		/**
		 * The entry being built by text-capturing layouts; it is created in startElement and
		 * queued and cleared in endElement.
		 */
		public Dictionary lift;
		
		public String text;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			switch (TappedApp.resortType.ordinal()) {
			case 1:
			case 10:
				if (localName.equals("timestamp")) {
					text = "";
				} else if (localName.equals("lift")) {
					Dictionary liftInfo = new Dictionary();
					liftInfo.put("liftID", attributes.getValue("heading"));
					String status = attributes.getValue("status");
					int statusCode = LIFT_UNKNOWN;
					if (status.equals("open")) {
						statusCode = LIFT_OPEN;
					} else if (status.equals("closed")) {
						statusCode = LIFT_CLOSED;
					} else if (status.equals("hold")) {
						statusCode = LIFT_HOLD;
					} else if (status.equals("automatic")) {
						statusCode = LIFT_AUTO;
					}
					liftInfo.put("status", new NumberValue(statusCode));
					lifts_new.items.add(liftInfo);
				}
				break;
			case 2:
				if (localName.equals("lift")) {
					Dictionary liftInfo = new Dictionary();
					liftInfo.put("liftID", attributes.getValue("id"));
					// Only values 0 and 1 are stored. Other values leave no status key, so the
					// merged lift keeps the unknown set by refresh.
					int statusCode = AppUtils.parseInt(attributes.getValue("lift_status"));
					if (statusCode == LIFT_CLOSED || statusCode == LIFT_OPEN) {
						liftInfo.put("status", new NumberValue(statusCode));
					}
					lifts_new.items.add(liftInfo);
				}
				break;
			case 5:
				if (localName.equals("_LastUpdated")) {
					text = "";
				} else if (localName.equals("Lift")) {
					Dictionary liftInfo = new Dictionary();
					liftInfo.put("liftID", attributes.getValue("name"));
					String status = attributes.getValue("displayStatus");
					// This layout maps "Standby" to delay, unlike most others, which map it to
					// hold.
					int statusCode = status.equals("Open") ? LIFT_OPEN : status.equals("Closed") ? LIFT_CLOSED : status.equals("Standby") ? LIFT_DELAY : LIFT_UNKNOWN;
					liftInfo.put("status", new NumberValue(statusCode));
					liftInfo.put("openTime", attributes.getValue("times"));
					formatHours(liftInfo, false);
					lifts_new.items.add(liftInfo);
				}
				break;
			case 6:
				if (localName.equals("LastUpdate")) {
					text = "";
				} else if (localName.equals("lift")) {
					lift = new Dictionary();
				} else if (null != lift && (localName.equals("Name") || localName.equals("Status"))) {
					text = "";
				}
				break;
			case 7:
				// This layout has two kinds of lift element: ones with type="lift" carrying
				// status, hours and message, and ones with a liftname attribute carrying a Yes/No
				// open flag.
				if (localName.equals("lifttrails")) {
					updateTime = attributes.getValue("lastupdated");
				} else if ("lift".equals(attributes.getValue("type"))) {
					Dictionary liftInfo = new Dictionary();
					String detail;
					String liftID = attributes.getValue("id");
					liftInfo.put("liftID", liftID);
					String status = attributes.getValue("status");
					int statusCode = LIFT_UNKNOWN;
					if (status.equals("Open")) {
						statusCode = LIFT_OPEN;
					} else if (status.equals("Closed")) {
						statusCode = LIFT_CLOSED;
					} else if (status.equals("Delayed")) {
						statusCode = LIFT_DELAY;
					} else if (status.equals("Scheduled")) {
						statusCode = LIFT_FORECAST;
					} else if (status.equals("Wind Hold") || status.equals("Weather Hold") || status.equals("Maintenance Hold")) {
						statusCode = LIFT_HOLD;
					}
					liftInfo.put("status", new NumberValue(statusCode));
					detail = attributes.getValue("hoursOfOperation");
					liftInfo.put("openTime", detail);
					formatHours(liftInfo, false);
					detail = attributes.getValue("message");
					liftInfo.put("liftMessage", detail);
					lifts_new.items.add(liftInfo);
					// Every lift except id "11" takes its groupKey from the location attribute.
					if (!liftID.equals("11")) {
						detail = attributes.getValue("location");
						liftInfo.put("groupKey", detail);
					}
				} else if (attributes.getValue("liftname") != null) {
					Dictionary liftInfo = new Dictionary();
					String open;
					liftInfo.put("liftID", attributes.getValue("id"));
					open = attributes.getValue("open");
					String difficulty = attributes.getValue("difficulty");
					int statusCode = LIFT_UNKNOWN;
					if (open != null) {
						if (open.equals("Yes")) {
							statusCode =  LIFT_OPEN;
						} else if (open.equals("No")) {
							statusCode =  LIFT_CLOSED;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
					// For the second kind, the liftname attribute becomes the groupKey.
					liftInfo.put("groupKey", attributes.getValue("liftname"));
					if ( difficulty != null) {
						liftInfo.put("difficulty", difficulty);
					}
					lifts_new.items.add(liftInfo);
				}
				break;
			case 8:
				if (localName.equals("lifttrails")) {
					updateTime = attributes.getValue("lastupdated");
				} else if (localName.equals("lift")) {
					// Update the status of an already known lift
					String liftID = attributes.getValue("id");
					Dictionary liftInfo = null;
					// The status goes straight into lifts and nothing is queued in lifts_new, so
					// these lifts are only counted if another source's entry also matches them.
					for (Dictionary item : lifts) {
						if (item.getString("liftID").equals(liftID)) {
							liftInfo = item;
							break;
						}
					}
					if (null == liftInfo) {
						// An id not found among the known lifts is ignored.
						return;
					}
					String temp = attributes.getValue("statusID");
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("1")) {
							statusCode = LIFT_OPEN;
						} else if (temp.equals("3")) {
							statusCode = LIFT_CLOSED;
						} else if (temp.equals("7")) {
							statusCode = LIFT_DELAY;
						} else if (temp.equals("2")) {
							statusCode = LIFT_HOLD;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
				}
				break;
			case 9:
				if (localName.equals("lift")) {
					lift = new Dictionary();
				} else if (null != lift && (localName.equals("title") || localName.equals("status")
						|| localName.equals("day_hours") || localName.equals("night_hours"))) {
					text = "";
				}
				break;
			case 11:
				if (localName.equals("lastupdated")) {
					text = "";
				} else if (localName.equals("lift")) {
					Dictionary liftInfo = new Dictionary();
					String temp;
					liftInfo.put("liftID", attributes.getValue("name"));
					temp = attributes.getValue("status");
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("OPEN")) {
							statusCode =  LIFT_OPEN;
						} else if (temp.equals("CLOSED")) {
							statusCode =  LIFT_CLOSED;
						} else if (temp.equals("HOLD")) {
							statusCode =  LIFT_HOLD;
						} else if (temp.equals("WINDHOLD")) {
							statusCode =  LIFT_FORECAST;
						} else if (temp.equals("TBA") || temp.equals("SCHEDULED")) {
							statusCode =  LIFT_DELAY;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
					lifts_new.items.add(liftInfo);
				}
				break;
			case 12:
				if (localName.equals("LastUpdate")) {
					text = "";
				}
				if (localName.equals("Lift")) {
					lift = new Dictionary();
				} else if (null != lift && (localName.equals("ID") || localName.equals("LiftDetail")
						|| localName.equals("LiftStatusMorning") || localName.equals("LiftStatusAfternoon"))) {
					text = "";
				}
				break;
			case 13:
				// Only captured while updateTime is still null in this round, so later LastUpdate
				// elements are skipped.
				if (null == updateTime && localName.equals("LastUpdate")) {
					text = "";
				} else if (localName.equals("Lift")) {
					lift = new Dictionary();
				} else if (null != lift && (localName.equals("Name") || localName.equals("Status") || localName.equals("MountainAreaName"))) {
					text = "";
				} else if (null != lift && localName.equals(today)) {
					liftsNode = true;
				} else if (liftsNode && (localName.equals("Open") || localName.equals("Close"))) {
					text = "";
				}
				break;
			case 14:
				if (localName.equals("updated")) {
					text = "";
				} else if (localName.equals("lift")) {
					// Update the status of an already known lift
					String liftID = attributes.getValue("id");
					Dictionary liftInfo = null;
					for (Dictionary item : lifts) {
						if (item.getString("liftID").equals(liftID)) {
							liftInfo = item;
							break;
						}
					}
					if (null == liftInfo) {
						return;
					}
					String temp = attributes.getValue("status");
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("open")) {
							statusCode = LIFT_OPEN;
						} else if (temp.equals("closed")) {
							statusCode = LIFT_CLOSED;
						} else if (temp.equals("onHold")) {
							statusCode = LIFT_HOLD;
						} else if (temp.equals("scheduled")) {
							statusCode = LIFT_FORECAST;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
				}
				break;
			case 15:
				if (localName.equals("updated")) {
					text = "";
				} else if (localName.equals("lift")) {
					Dictionary liftInfo = new Dictionary();
					liftInfo.put("liftID", attributes.getValue("id"));
					String temp = attributes.getValue("status");
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("Open")) {
							statusCode = LIFT_OPEN;
						} else if (temp.equals("Closed")) {
							statusCode = LIFT_CLOSED;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
					lifts_new.items.add(liftInfo);
				}
				break;
			case 16:
				if (localName.equals("last_updated")) {
					text = "";
				} else if (localName.equals("item")) {
					Dictionary liftInfo = new Dictionary();
					liftInfo.put("liftID", attributes.getValue("liftID"));
					String temp = attributes.getValue("status");
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("Open")) {
							statusCode = LIFT_OPEN;
						} else if (temp.equals("Closed")) {
							statusCode = LIFT_CLOSED;
						} else if (temp.equals("Standby")) {
							statusCode = LIFT_HOLD;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
					liftInfo.put("openTime", attributes.getValue("hoursOfOperation"));
					formatHours(liftInfo, false);
					lifts_new.items.add(liftInfo);
				}
				break;
			case 18:
				// Lifts are only read inside the area element whose name attribute matches the
				// literal; every area element must carry a name.
				if (localName.equals("area") && attributes.getValue("name").equals("Thredbo")) {
					inArea = true;
				} else if (inArea) {
					if (null == updateTime && localName.equals("updated")) {
						text = "";
					} else if (localName.equals("lift")) {
						Dictionary liftInfo = new Dictionary();
						String temp;
						liftInfo.put("liftID", attributes.getValue("id"));
						temp = attributes.getValue("status").toLowerCase();
						int statusCode = LIFT_UNKNOWN;
						if (temp != null) {
							// "normal" counts as open in this layout.
							if (temp.equals("open") || temp.equals("normal")) {
								statusCode =  LIFT_OPEN;
							} else if (temp.equals("closed")) {
								statusCode =  LIFT_CLOSED;
							} else if (temp.equals("standby")) {
								statusCode =  LIFT_HOLD;
							}
						}
						liftInfo.put("status", new NumberValue(statusCode));
						liftInfo.put("openTime", attributes.getValue("hours"));
						formatHours(liftInfo, false);
						lifts_new.items.add(liftInfo);
					}
				}
				break;
			case 19:
				if (localName.equals("report")) {
					updateTime = attributes.getValue("updated");
				} else if (localName.equals("area")) {
					// area stays set for every following lift until the next area element changes
					// it.
					area = attributes.getValue("name");
				} else if (localName.equals("lift")) {
					Dictionary liftInfo = new Dictionary();
					String temp;
					liftInfo.put("liftID", attributes.getValue("name"));
					temp = attributes.getValue("status").toLowerCase();
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("open")) {
							statusCode =  LIFT_OPEN;
						} else if (temp.equals("close")) {
							statusCode =  LIFT_CLOSED;
						} else if (temp.equals("onhold")) {
							statusCode =  LIFT_HOLD;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
					if (null != area) {
						liftInfo.put("groupName", area);
					}
					temp = attributes.getValue("hours");
					liftInfo.put("openTime", temp);
					formatHours(liftInfo, false);
					lifts_new.items.add(liftInfo);
				}
				break;
			case 20:
				if (localName.equals("updated")) {
					text = "";
				} else if (localName.equals("area")) {
					area = attributes.getValue("name");
				} else if (localName.equals("lift")) {
					Dictionary liftInfo = new Dictionary();
					liftInfo.put("liftID", attributes.getValue("id"));
					String temp = attributes.getValue("status").toLowerCase();
					int statusCode = LIFT_UNKNOWN;
					if (temp != null) {
						if (temp.equals("open")) {
							statusCode =  LIFT_OPEN;
						} else if (temp.equals("closed")) {
							statusCode =  LIFT_CLOSED;
						} else if (temp.equals("delayed")) {
							statusCode =  LIFT_DELAY;
						} else if (temp.equals("scheduled")) {
							statusCode =  LIFT_FORECAST;
						} else if (temp.equals("wind hold")) {
							statusCode =  LIFT_HOLD;
						}
					}
					liftInfo.put("status", new NumberValue(statusCode));
					if (null != area) {
						liftInfo.put("groupKey", area);
					}
					liftInfo.put("openTime", attributes.getValue("hours"));
					formatHours(liftInfo, false);
					lifts_new.items.add(liftInfo);
				}
				break;
			default:
				break;
			}
		}
	}

	public SimpleDateFormat timeParser;
	
	public SimpleDateFormat dayFormat;

	/**
	 * Moves openTime and closeTime into a single liftHours string joined by an en dash. Example:
	 * "9:00" and "16:00" give "9:00–16:00", and with printMode on, "9:00 am" becomes "9:00am".
	 * liftHours is cleared first and both source keys are always removed, so a lift without
	 * openTime ends with no hours at all. A null lift is a no-op.
	 */
	public final void formatHours(Dictionary lift, boolean printMode) {
		if (null != lift) {
			String openTime = lift.getString("openTime");
			lift.map.remove("liftHours");
			if (null != openTime) {
				String closeTime = lift.getString("closeTime");
				if (null != closeTime && closeTime.length() > 0) {
					openTime = openTime + "\u2013" + closeTime;
				}
				lift.put("liftHours", printMode ? openTime.replaceAll(" ", "") : openTime);
			}
			lift.map.remove("openTime");
			lift.map.remove("closeTime");
		}
	}
	
	/**
	 * In/out argument for nearestLift: the caller sets the largest distance it accepts and gets
	 * back the smallest distance found.
	 */
	public static class Distance {
		public double distance;
	}
	
	/**
	 * Returns the lift whose gbottom–gtop segment is closest to the point, counting only segments
	 * within the distance threshold. The threshold is twice the box margin. A lift whose points
	 * fail to parse is skipped.
	 */
	public Dictionary liftAt(double touchLongitude, double touchLatitude) {
		double minDist = Double.MAX_VALUE;
		Dictionary nearest = null;
		PointF point = new PointF((float) touchLongitude, (float) touchLatitude);
		for (Dictionary lift : lifts) {
			try {
				PointF sp = AppUtils.parsePoint(lift.map.get("gbottom"));
				PointF ep = AppUtils.parsePoint(lift.map.get("gtop"));
				// Orders the corners so left < right and top < bottom, as RectF.contains expects.
				// Example: bottom (2,5) and top (1,3) give RectF(1,3,2,5).
				RectF bound = (sp.x < ep.x) ? ((sp.y < ep.y) ? new RectF(sp.x, sp.y, ep.x, ep.y)
						: new RectF(sp.x, ep.y, ep.x, sp.y)) : ((sp.y < ep.y) ? new RectF(ep.x, sp.y,
						sp.x, ep.y) : new RectF(ep.x, ep.y, sp.x, sp.y));
				// A negative inset grows the box by the margin on every side, so points just off a
				// horizontal or vertical segment still pass the quick box test.
				bound.inset(-0.000208335f, -0.000208335f);
				if (bound.contains(point.x, point.y)) {
					double dist = AppUtils.distanceToSegment(sp, ep, point);
					if (dist < 0.0004166699945926666 && dist < minDist) {
						minDist = dist;
						nearest = lift;
					}
				}
			} catch (Exception x) {}
		}
		return nearest;
	}

	/**
	 * Like liftAt but with a wider box and no fixed threshold. The best match is rejected when it
	 * is farther than distanceWrapper.distance. The best distance is written back even then, and
	 * it is Double.MAX_VALUE when no box contained the point. Example: with a limit of 0.001 and a
	 * best match at 0.0005, the lift is returned and the wrapper is set to 0.0005.
	 */
	public Dictionary nearestLift(double touchLongitude, double touchLatitude, LiftStatus.Distance distanceWrapper) {
		double minDist = Double.MAX_VALUE;
		Dictionary nearest = null;
		PointF point = new PointF((float) touchLongitude, (float) touchLatitude);
		for (Dictionary lift : lifts) {
			try {
				PointF sp = AppUtils.parsePoint(lift.map.get("gbottom"));
				PointF ep = AppUtils.parsePoint(lift.map.get("gtop"));
				RectF bound = (sp.x < ep.x) ? ((sp.y < ep.y) ? new RectF(sp.x, sp.y, ep.x, ep.y)
						: new RectF(sp.x, ep.y, ep.x, sp.y)) : ((sp.y < ep.y) ? new RectF(ep.x, sp.y,
						sp.x, ep.y) : new RectF(ep.x, ep.y, sp.x, sp.y));
				bound.inset(-0.00041667f, -0.00041667f);
				if (bound.contains(point.x, point.y)) {
					double dist = AppUtils.distanceToSegment(sp, ep, point);
					if (dist < minDist) {
						minDist = dist;
						nearest = lift;
					}
				}
			} catch (Exception x) {}
		}
		if (minDist > distanceWrapper.distance) {
			nearest = null;
		}
		distanceWrapper.distance = minDist;
		return nearest;
	}
	
	/**
	 * Either the plist's "keys" array or the default liftFields wrapped as DictionaryText, set by
	 * load.
	 */
	public ObjectArray liftKeys;
	
	/**
	 * Current area name while parsing the layouts that group lifts by area element; it is only
	 * ever overwritten, never cleared.
	 */
	public String area;
}
