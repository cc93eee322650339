/*
 * Loads current resort and weather conditions from one weather or forecast URL and any URLs listed
 * in the config plist, and merges them into one shared dictionary. It broadcasts
 * conditionsUpdatedAction as results arrive. refresh clears the old values and sends one request
 * per URL. Each dataLoaded or dataFailed callback trims its response, parses it as JSON or streams
 * it through ConditionsXmlHandler, and then calls finishUpdate. finishUpdate finalizes dates, lift
 * and trail counts and the loading flag only when the pending counter reaches zero. The config
 * maps internal keys to feed names, and the parser, receiver and formatters all share the data,
 * forecasts and urlIndex fields.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welriria.app.TappedApp;

import app.plist.ObjectArray;
import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.DictionaryText;

import app.net.DataCallback;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Meant to be used through the single instance from getInstance. It gets network results as a
 * DataCallback and gets network, lift and trail notices through receiver.
 */
public class ConditionsManager implements DataCallback {

	/**
	 * Sent on every finishUpdate call and whenever receiver adds a lift or trail count.
	 */
	static public final String conditionsUpdatedAction = TappedApp.packageName + ".conditionsUpdated";
	static public ConditionsManager instance = null;
	/**
	 * Replaced in loadConfig by the config's default refresh; the fallback given there is one
	 * hour, in seconds.
	 */
	static public long refreshInterval = DateUtils.HOUR_IN_MILLIS;
	/**
	 * Read by every temperature and number formatter here; loadConfig sets it from the config's
	 * SIUnits flag.
	 */
	static public boolean useSiUnits = false;
	public boolean loading;
	/**
	 * data holds each parsed value under its internal key. keyDictionary maps internal key to feed
	 * name. currentForecast and currentWheelChain are the entries the parser is filling at the
	 * moment.
	 */
	public Dictionary config, data = new Dictionary(), keyDictionary, currentForecast, currentWheelChain;
	/**
	 * refresh keeps this object, clears it and puts it back under "forecasts", so anything holding
	 * data sees the new list.
	 */
	public ObjectArray forecasts = new ObjectArray(3);
	public Date lastUpdate;
	/**
	 * pendingRequests counts the callbacks still due. urlIndex is the position of the responding
	 * URL in the config urls, or -1 for the weather feed, and the XML handler branches on it while
	 * parsing.
	 */
	public int pendingRequests, urlIndex, keyCount;
	/**
	 * Parallel arrays: keys[i] is the internal key and keyNames[i] is the name that key has in the
	 * feeds.
	 */
	public String[] keys, keyNames;
	/**
	 * Set by any failed or unparsable response in the current round; while set, finishUpdate does
	 * not move lastUpdate forward.
	 */
	public boolean dataIncomplete;
	/**
	 * One formatter shared by the forecast day names and parseDate, so each use must apply its own
	 * pattern right before formatting or parsing.
	 */
	public SimpleDateFormat dateFormat;
	/**
	 * Per-period forecast bitmaps indexed by forecast period; each refresh replaces it with five
	 * empty slots.
	 */
	public Bitmap[] icons = null;
	/**
	 * Indexed by forecast icon code minus one, so code 1 uses the first suffix.
	 */
	public static final String[] iconSuffixes = {"_sunny","_clear","_partly_cloudy","_cloudy","","_haze","","_light_rain","_wind","_fog","_showers","_rain","_dust","_frost","_snow","_storm","_light_showers","_heavy_showers","_tropicalcyclone" };

	/**
	 * Created on the first call, which also loads the config and registers the receiver.
	 */
	static public ConditionsManager getInstance() {
		if (instance == null)
			instance = new ConditionsManager();
		return instance;
	}

	/**
	 * loadConfig runs first so keys and keyDictionary exist before any broadcast reaches receiver.
	 */
	public ConditionsManager() {
		loadConfig();
		dateFormat = new SimpleDateFormat();
		final IntentFilter filter = new IntentFilter(".networkOn");
		filter.addAction(TrailStatus.trailsUpdatedAction);
		filter.addAction(LiftStatus.liftsUpdatedAction);
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
	}

	/**
	 * Returns whether a load is running. override makes maxAge 0 and forces a reload; otherwise a
	 * load starts only when none is running and lastUpdate is older than the preference interval.
	 * With no config it returns false and leaves data untouched.
	 */
	public boolean refresh(Activity context, boolean override) {
		if (config == null)
			return false;
		final long maxAge = override ? 0 : Prefs.getRefreshInterval("pref_refreshConditions");
		if (!loading && System.currentTimeMillis() - lastUpdate.getTime() > maxAge) {
			// The clearing happens before the network check, so with no network the old values are
			// dropped as well and only the message is shown.
			data.map.clear();
			forecasts.items.clear();
			data.put("forecasts", forecasts);
			data.put("wheelChains", new ObjectArray(3));
			// New bitmap slots each round, so icons from the previous load are not shown against
			// new forecasts.
			icons = new Bitmap[5];
			if (TappedApp.isNetworkAvailable()) {
				final ObjectArray urls = (ObjectArray)config.map.get("urls");
				loading = true;
				dataIncomplete = false;
				// One request for the weather URL plus one per configured URL: with two urls
				// entries this is 3, and finishUpdate does its final work on the third callback.
				// The count is set before any request is issued.
				pendingRequests = 1 + urls.size();
				// This response is later told apart in dataLoaded because its location matches
				// none of the urls entries.
				TappedApp.sessionData.loadData(this, TappedApp.resort.getWeatherUrl(), maxAge);
				for (final Dictionary entry : urls)
					TappedApp.sessionData.loadData(this, entry.getString("url"), maxAge);
			}
			else
				AppUtils.showMessage(context, "Current conditions not available");
		}
		return loading;
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updated = false; 
			// A network-restored notice retries with no Activity and no override, so the normal
			// age check still applies.
			if (".networkOn".equals(intent.getAction())) {
				refresh(null, false);
			}
			else if (LiftStatus.liftsUpdatedAction.equals(intent.getAction())) {
				// Lift counts only fill keys the feeds left empty, so values from the conditions
				// feeds take precedence.
				if (data.map.get("liftsopen") == null && LiftStatus.openCount != null) {
					updated = true;
					data.put("liftsopen", LiftStatus.openCount.toString());
				}
				if (data.map.get("liftsOnHold") == null && LiftStatus.holdCount != null) {
					updated = true;
					data.put("liftsOnHold", LiftStatus.holdCount.toString());
				}
			}
			else if (TrailStatus.trailsUpdatedAction.equals(intent.getAction())) {
				// Same rule for trails: the TrailStatus counts are used only when no feed supplied
				// groomed or trailsopen.
				if (data.map.get("groomed") == null && TrailStatus.getInstance().groomedCount != null) {
					updated = true;
					data.put("groomed", TrailStatus.getInstance().groomedCount.toString());
				}
				if (data.map.get("trailsopen") == null && TrailStatus.getInstance().openCount != null) {
					updated = true;
					data.put("trailsopen", TrailStatus.getInstance().openCount.toString());
				}
			}
			// Broadcast only when a key was actually added, which avoids a redundant UI update for
			// each lift or trail notice.
			if (updated)
				TappedApp.sendNoteBroadcast(conditionsUpdatedAction, -1);
		}
	};

	/**
	 * Resets lastUpdate to the epoch so the next refresh passes the age check. It loads the summer
	 * or winter config depending on the resort.
	 */
	public void loadConfig() {
		lastUpdate = new Date(0);
		config = (Dictionary)AppUtils.loadPlist((File)null, TappedApp.resort.summer ? "Conditions_summer" : "Conditions");
		if (config != null) {
			keyDictionary = (Dictionary)config.map.get("keyDictionary");
			// keys and keyNames follow the order of keyDictionary.keys(), so index i in one array
			// matches index i in the other.
			keyCount = keyDictionary.size();
			keys = keyDictionary.keys();
			keyNames = new String[keyCount];
			for (int i = 0; i < keyCount; ++i)
				keyNames[i] = keyDictionary.getString(keys[i]);
			useSiUnits = config.getBoolean("SIUnits");
			refreshInterval = AsyncLoader.getDefaultRefresh(config, DateUtils.HOUR_IN_MILLIS / 1000);
			Prefs.setRefreshInterval("pref_refreshConditions", -1);
		}
	}

	/**
	 * A failure still counts as a response, so the pending counter goes down and the round can
	 * finish.
	 */
	@Override
	public void dataFailed(String location, String message) {
		dataIncomplete = true;
		finishUpdate();
	}

	/**
	 * Finds which request answered by comparing location with each configured url; no match leaves
	 * urlIndex at -1, meaning the weather feed. It trims the body to its relevant block, parses
	 * it, post-processes forecasts or info, and then calls finishUpdate exactly once.
	 */
	@Override
	public void dataLoaded(String data, String location) {
		// Position of each forecast, passed to the icon loader so each bitmap lands in the right
		// slot.
		int forecastIndex = 0;
		if (data != null) {
			final ObjectArray urls = (ObjectArray)config.map.get("urls");
			final int count = urls.size();
			// urlIndex must be set before parsing, because ConditionsXmlHandler chooses its layout
			// from it.
			urlIndex = -1;
			for (int i = 0; i < count; ++ i)
				if (location.equals(((Dictionary)urls.get(i)).getString("url"))) {
					urlIndex = i;
					break;
				}

			if (urlIndex == -1) {
				// forecast feed: keep only the block for the configured area
				final String areaCode = config.getString("forecastArea");
				if (areaCode != null) {
					int i = data.indexOf("<issue-time-utc>");
					if (i >= 0) {
						// Skips the 16 characters of "<issue-time-utc>" and takes the next 20
						// characters as the timestamp.
						final String s = data.substring(i + 16, i + 36);
						final Date date = DateParser.parseDate(s);
						if (date != null)
							this.data.put("forecastTime", date);
					}
					// Trims the body to the span from <area aac="code" through the next </area>,
					// inclusive. If either marker is missing, the full body is kept.
					String areaStr = String.format("<area aac=\"%s\"", areaCode);
					int j = data.indexOf(areaStr);
					if (j >= 0) {
						areaStr = "</area>";
						final int k = data.indexOf(areaStr, j);
						if (k >= 0)
							data = data.substring(j, k + areaStr.length());
					}
				}
			}
			else {
				final Dictionary entry = (Dictionary)((ObjectArray)config.map.get("urls")).get(urlIndex);
				final String blockStart = entry.getString("blockStart");
				// The start is found with indexOfPattern and the end as literal text searched from
				// the start, and both markers stay in the result. An empty or absent blockStart
				// leaves the body unchanged.
				if (blockStart != null && blockStart.length() > 0) {
					final int startPos = AppUtils.indexOfPattern(blockStart, data);
					if (startPos >= 0) {
						final String blockEnd = entry.getString("blockEnd");
						final int endPos = data.indexOf(blockEnd, startPos);
						if (endPos >= 0)
							data = data.substring(startPos, endPos + blockEnd.length());
					}
				}
			}

			if (AppUtils.isJson(data)) {
				try {
				    final JSONObject json = new JSONObject(data);
				    // The JSON layout depends on the resort type. One layout reads the first
				    // "items" element; the other reads the first "weather" element and the "main"
				    // and "wind" objects into the same keys.
				    if (TappedApp.resortType == Resort.STOWE) {
				    	final JSONArray items  = json.getJSONArray("items");
				    	readJsonFields(items.getJSONObject(0));
				    }
				    else if (TappedApp.resortType == Resort.SNOWKING || TappedApp.resortType == Resort.RUSSELLLANDS) {
				    	final JSONArray weather  = json.getJSONArray("weather");
				    	readJsonFields(weather.getJSONObject(0));
				    	readJsonFields(json.getJSONObject("main"));
				    	readJsonFields(json.getJSONObject("wind"));
				    	// dt is in seconds and Date needs milliseconds: dt 60 becomes 60000.
				    	this.data.put("conditionsTime", new DateValue(new Date(1000L * json.getLong("dt"))));
				    	// The icon value gets an "ow" prefix, so a value s is stored as "ow"
				    	// followed by s.
				    	String s = this.data.getString("weatherIcon");
				    	if (s != null)
				    		this.data.put("weatherIcon", "ow" + s);
				    }
				} catch (Exception e) { e.printStackTrace(); dataIncomplete = true; }
			}
			else {
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes SAX fill localName, which every handler branch
				// compares against.
				factory.setNamespaceAware(true);
				try {
					final SAXParser parser = factory.newSAXParser();
					final XMLReader reader = parser.getXMLReader();
					// do not resolve external entities in downloaded feeds
					try {
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (final SAXException e) {
						// feature not supported by this parser
					}
					// A new handler per response, so text, inForecast, index, blockName and
					// skipTag start fresh each time.
					reader.setContentHandler(new ConditionsXmlHandler());
					reader.parse(new InputSource(new StringReader(data)));
				} catch (final ParserConfigurationException e1) {
					e1.printStackTrace();
				} catch (final SAXException e2) {
					final String s = e2.getMessage();
					// "__DataDone" is thrown by the handler once it has enough data, so it is not
					// a failure.
					if (!s.equals("__DataDone")) {
						if (s.equals("__InvalidData")) {
							// An error element in the forecast removes the cached body for the
							// weather URL and sets its lastUpdate to the epoch.
							final HashMap<String, Object> map = TappedApp.sessionData.getEntry(TappedApp.resort.getWeatherUrl());
							map.remove("data");
							map.put("lastUpdate", new Date(0));
						}
						dataIncomplete = true;
					}
				} catch (Exception e) {
					dataIncomplete = true;
				} 
			}
		} else
			dataIncomplete = true;
	
		// urlIndex -1 marks the weather feed, whose forecasts need day names, formatted
		// temperatures and icons.
		if (urlIndex == -1) {
			// convert dates and temperatures
			dateFormat.applyPattern("EEEE");
			if (forecasts != null) {
				int count = forecasts.size();
				for (int i = 0; i < count; ++i) {
					final Dictionary dict = (Dictionary)forecasts.get(i);
					final DictionaryText min = (DictionaryText)dict.map.get("min");
					final DictionaryText max = (DictionaryText)dict.map.get("max");
					final DateValue time = (DateValue)dict.map.get("time");
					final String iconURL = dict.getString("iconURL");
					if (time != null)
						dict.put("dayName", dateFormat.format(time.date));
					if (min != null)
						dict.put("min", AppUtils.formatTemperature(min.text, useSiUnits));
					if (max != null) 
						dict.put("max", AppUtils.formatTemperature(max.text, useSiUnits));
					// The icon for forecast n is loaded asynchronously and handed back with
					// position n.
					if (iconURL != null)
						TappedApp.sessionData.fetch(iconURL, 1, new BitmapLoadCallback(this, forecastIndex));
					++forecastIndex;
				}
			}
		}
		else {
			// Feed-specific responses may carry an "info" text, which is stored back after
			// AppUtils.cleanText.
			final DictionaryText info = (DictionaryText)this.data.map.get("info");
			if (info != null)
				this.data.put("info", AppUtils.cleanText(info.text));
		}
		finishUpdate();
	}

	/**
	 * For each internal key, reads the JSON field named in keyDictionary. Empty names and empty
	 * values are skipped. A missing field makes getString throw, and the catch skips that key.
	 * Values already in data are overwritten.
	 */
	public void readJsonFields(JSONObject json) {
		for (int i = 0; i < keyCount; ++i) {
			final String name = keyDictionary.getString(keys[i]);
			try {
				if (!name.isEmpty()) {
					final String s = json.getString(name);
					if (s.length() > 0)
						data.put(keys[i], s);
				}
			} catch (final Exception e) { }
		}
	}

	/**
	 * Appends the total after s: s "12", t " open" and a total of 40 give "12/40 open". With
	 * hidetrailstotal, or a total of 0, the result is "12 open". A null s returns null.
	 */
	public final String formatWithTrailTotal(String s, String t) {
		if (s != null) {
			if (config.getBoolean("hidetrailstotal"))
				s = String.format("%s%s", s, t);
			else {
				// The total comes from trailstotal, which finishUpdate splits off the trails-open
				// value; otherwise from TrailStatus.trailCount.
				int total = this.data.map.get("trailstotal") != null ? ((DictionaryText)this.data.map.get("trailstotal")).intValue() : TrailStatus.getInstance().trailCount;
				s = total > 0 ? String.format("%s/%d%s", s, total, t) : String.format("%s%s", s, t);
			}
		}
		return s;
	}

	/**
	 * Runs once per response. Only the call that brings pendingRequests to zero finalizes the
	 * round, but every call broadcasts, so views can show partial results.
	 */
	public final void finishUpdate() {
		if (--pendingRequests == 0) {
			// An incomplete round leaves lastUpdate unchanged, so the next refresh is not held
			// back by the age check.
			if (dataIncomplete)
				Toast.makeText(TappedApp.appContext, "Conditions information may be incomplete", Toast.LENGTH_LONG).show();
			else
				lastUpdate = new Date(); 
			// Converts feed date strings with the patterns named in the config; snowTime falls
			// back to conditionsTime when no snowDate was parsed.
			String s = data.getString("conditionsDate");
			if (s != null)
				parseDate(s, "conditionsDateFormat", "conditionsTime");
			s = data.getString("snowDate");
			if (s != null)
				parseDate(s, "snowDateFormat", "snowTime");
			else {
				final DateValue d = (DateValue)this.data.map.get("conditionsTime");
				if (d != null)
					data.put("snowTime", d);
			}
			// if configured to show lift/trail status but the data is missing, query those
			// conditions will be refreshed when they respond
			if (((keyDictionary.map.get("liftsopen") != null && data.map.get("liftsopen") == null) ||
				 (keyDictionary.map.get("liftsOnHold") != null && data.map.get("liftsOnHold") == null)) &&
			     !LiftStatus.getInstance().refresh(null, false)) {
				// A false refresh result means no new lift load started, so liftsUpdatedAction is
				// sent now and receiver copies the counts LiftStatus already has.
				TappedApp.sendNoteBroadcast(LiftStatus.liftsUpdatedAction, -1);
			}
			// Same step for trails; receiver fills groomed and trailsopen when trailsUpdatedAction
			// arrives.
			if (((keyDictionary.map.get("groomed") != null && data.map.get("groomed") == null) ||
				 (keyDictionary.map.get("trailsopen") != null && data.map.get("trailsopen") == null)) &&
				!TrailStatus.getInstance().refresh(null, true)) {
					TappedApp.sendNoteBroadcast(TrailStatus.trailsUpdatedAction, -1);
			}
			// strip out total value included in trails open string
			final String[] trailsOpen = AppUtils.splitPair(data.getString("trailsopen"));
			// Only a two-part result changes anything: the first part stays as trailsopen and the
			// second becomes trailstotal for formatWithTrailTotal.
			if (trailsOpen.length > 1) {
				data.put("trailsopen", trailsOpen[0]);
				data.put("trailstotal", trailsOpen[1]);
			}
			// strip out total value included in trails groomed string
			final String[] trailsGroomed = AppUtils.splitPair(data.getString("groomed"));
			// For groomed only the first part is kept; no groomed total is stored.
			if (trailsGroomed.length > 1)
				data.put("groomed", trailsGroomed[0]);
			// Cleared only after the last response, so refresh cannot start an overlapping round.
			loading = false;
		}
		TappedApp.sendNoteBroadcast(conditionsUpdatedAction, -1);
	}

	/**
	 * Returns null for a missing key or any parse error.
	 */
	public String formatRange(String key, float factor) {
		final String s = data.getString(key);
		if (s != null) {
			try {
				final float[] f = AppUtils.parseFloats(s);
				final String t = AppUtils.formatNumber(f[0] * factor, useSiUnits);
				if (f.length > 1)
					return t.split(" ")[0] + "-" + AppUtils.formatNumber(f[1] * factor, useSiUnits);
				return t;
			} catch (Exception e) { return null; }
		}
		return null;
	}

	public String formatValue(String key) {
		try {
			// Any failure in cleaning or formatting gives "", not null.
			return AppUtils.formatTemperature(AppUtils.cleanValue(data.getString(key)), useSiUnits);
		} catch (Exception e) { return ""; }
	}

	/**
	 * format is a config key whose value is the date pattern. On success the Date is stored under
	 * outkey; on failure it returns null and stores nothing.
	 */
	public final Date parseDate(String s, String format, String outkey) {
		Date d = null;
		try {
			dateFormat.applyPattern(config.getString(format));
			d = dateFormat.parse(s);
			if (d != null)
				data.put(outkey, d);
		} catch (Exception e) { e.printStackTrace(); }
		return d;
	}

	public String getSummary() {
		try {
			// The summary of the first forecast, or "" when the list is empty, because get(0) then
			// throws.
			return forecasts != null ? ((Dictionary)forecasts.get(0)).getString("summary") : "";
		}
		catch (Exception e) { return ""; }
	}

	/**
	 * SAX handler for every XML response, writing into the enclosing manager's data and forecasts.
	 * text is the capture buffer: startElement sets it to "" to start capturing, characters
	 * appends, and endElement uses it and resets it to null, so only chosen elements collect text.
	 * blockName and skipTag hold the enclosing section, so child values can be stored under
	 * compound names.
	 */
	public class ConditionsXmlHandler extends DefaultHandler {

		public String text;
		public String blockName = null, skipTag = null;
		public boolean inForecast = false;
		/**
		 * Forecast period index or list position, depending on the feed branch.
		 */
		public int index = 0;

		/**
		 * Starts capturing only when the element name is one of the configured feed names. Unknown
		 * elements keep text null and are ignored at their end.
		 */
		public final void selectKey(String name) {
			for (int i = 0; i < keyCount; ++i) {
				if (name.equals(keyNames[i])) {
					text = "";
					index = i;
					break;
				}
			}
		}
	
		/**
		 * Maps a feed name to its internal key, stopping at the first match; null text is ignored.
		 * Callers also pass attribute names or compound names built from a section and an element.
		 */
		public final void storeValue(final String text, final String name) {
			if (text != null) {
				for (int i = 0; i < keyCount; ++i) {
					if (name.equals(keyNames[i])) {
						data.put(keys[i], text);
						break;
					}
				}
			}
		}

	    @Override
	    public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX can deliver one element's text in several chunks, so they are appended.
			if (text != null)
				text += String.valueOf(ch, start, length);
	    }
	
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			if (urlIndex == -1) {
				// area forecast feed
				if (TappedApp.resortType == Resort.BULLER || TappedApp.resortType == Resort.PERISHER || TappedApp.resortType == Resort.HOTHAM || TappedApp.resortType == Resort.FALLSCREEK || TappedApp.resortType == Resort.THREDBO) {
					// The area forecast is used only inside the area whose aac attribute matches
					// the configured forecastArea.
					if (localName.equals("area") && attrs.getValue("aac").equals(config.getString("forecastArea")))
						inForecast = true;
					else if (inForecast) {
						if (localName.equals("forecast-period")) {
							final Date date = DateParser.parseDate(attrs.getValue("start-time-local"));
							// The period's index attribute both positions the icon bitmap and
							// decides when parsing stops.
							index = AppUtils.parseInt(attrs.getValue("index"));
							currentForecast = new Dictionary();
							if (date != null)
								currentForecast.put("time", date);
						}
						else if (localName.equals("element")) {
							final String type = attrs.getValue("type");
							if (type.equals("forecast_icon_code") || type.equals("air_temperature_minimum") || type.equals("air_temperature_maximum"))
								blockName = type;
						}
						else if (!localName.equals("text") || !attrs.getValue("type").equals("precis"))
							return;
						// Capture also starts for forecast-period and for every element; element
						// types other than the three listed leave blockName null, so their text is
						// dropped.
						text = "";
					}
				}
				else if (TappedApp.resortType == Resort.SUNSHINE) {
					if (localName.equals("forecast")) {
						final String type = attrs.getValue("period");
						// The "Tonight" period is skipped and sets index to 1, so the next period
						// is dated one day ahead.
						if (type.equals("Tonight")) {
							index = 1;
							inForecast = false;
						}
						else {
							if (type.equals("Today"))
								index = 0;
							currentForecast = new Dictionary();
							// Today gets index 0 and is dated now. After Tonight, the next period
							// gets now plus one day and index 2.
							final Date d = new Date(System.currentTimeMillis() + index * DateUtils.DAY_IN_MILLIS);
							currentForecast.put("time", new DateValue(d));
							++index;
							inForecast = true;
						}
					}
					else if (inForecast && (localName.equals("cloud-precip") || localName.equals("temperatures") || localName.equals("iconcode") || localName.equals("last-updated-date")))
						text = "";
				}
				// generic forecast feed
				else if (localName.equals("time-layout")) {
					// Only the first time-layout opens forecast periods, so later layouts do not
					// add duplicate entries.
					if (forecasts.size() == 0)
						inForecast = true;
				}
				else if (inForecast && localName.equals("start-valid-time"))
					text = "";
				else if (localName.equals("temperature") || localName.equals("weather") || localName.equals("conditions-icon")) {
					// Each new value series restarts at forecast 0 and waits for a name label to
					// set blockName.
					blockName = null;
					index = 0;
				}
				else if (localName.equals("creation-date") || localName.equals("name") || localName.equals("value") || localName.equals("icon-link"))
					text = "";
				else if (localName.equals("weather-conditions")) {
					// Summaries are assigned to forecasts in document order; the weather element
					// reset index to 0 beforehand.
					final Dictionary dict = (Dictionary)forecasts.get(index++);
					dict.put("summary", attrs.getValue("weather-summary"));
				}
				else if (localName.equals("error")) {
					// forecast data error
					throw new SAXException("__InvalidData");
				}
			}
			else {
				// resort specific feed layouts, selected by resort ordinal
				switch (TappedApp.resortType.ordinal()) {
					// Each case pairs with the same case in endElement; resort ordinals not listed
					// are ignored.
					case 1:
					case 10:
						if (localName.equals("iso_timestamp"))
							text = "";
						else
							selectKey(localName);
						break;
					case 2:
						if (TappedApp.resort.summer)
							selectKey(localName);
						else if (localName.equals("condition")) {
							// Only condition ids 1 and 2 are captured; endElement reads them as
							// the report and grooming text.
							final int n = AppUtils.parseInt(attrs.getValue("id"));
							if (n == 1 || n == 2)
								text = "";
						}
						break;
					case 4:
						// The first URL uses configured names directly; other URLs give station
						// readings keyed by station id in endElement.
						if (urlIndex == 0)
							selectKey(localName);
						else if (localName.equals("StationID") || localName.equals("Temperature") || localName.equals("WindSpeed") || localName.equals("ReadingDate"))
							text = "";
						break;
					case 5:
						selectKey(localName);
						break;
					case 6:
						// On the second URL each wheelchain element opens a record that endElement
						// completes.
						if (urlIndex == 1) {
							if (localName.equals("wheelchain"))
								currentWheelChain = new Dictionary();
							else if (localName.equals("vehicletype") || localName.equals("status"))
								text = "";
						}
						else
							selectKey(localName);
						break;
					case 7:
						if (localName.equals("item")) {
							final String s = attrs.getValue("lastupdated");
							if (s != null)
								data.put("conditionsDate", s);
						}
						else if (localName.equals("todayWeatherIcon"))
							text = "";
						else
							selectKey(localName);
						break;
					case 8:
						if (localName.equals("location")) {
							// Values come from attributes, so each attribute name is looked up as
							// a feed name.
							storeValue(attrs.getValue("snow24Hours"), "snow24Hours");
							storeValue(attrs.getValue("snow48Hours"), "snow48Hours");
							storeValue(attrs.getValue("snow7Days"), "snow7Days");
							storeValue(attrs.getValue("base"), "base");
							storeValue(attrs.getValue("snowSeasonTotal"), "snowSeasonTotal");
							storeValue(attrs.getValue("temperature"), "temperature");
							storeValue(attrs.getValue("windSpeed"), "windSpeed");
						}
						else if (localName.equals("report"))
							data.put("conditionsDate", "updated");
						else if (localName.equals("comment"))
							text = "";
						break;
					case 9:
						// These sections set a prefix, so a child such as temp inside base is
						// matched as "base_temp".
						if (localName.equals("base") || localName.equals("top") || localName.equals("lifts") || localName.equals("runs"))
							skipTag = localName;
						else
							selectKey(this.skipTag != null ? this.skipTag + "_" + localName : localName);
						break;
					case 11:
						selectKey(localName);
						break;
					case 12:
						selectKey(localName);
						break;
					case 13:
						// Elements inside MountainAreas are not captured until skipTag is cleared
						// at its end.
						if (localName.equals("MountainAreas"))
							skipTag = localName;
						else if (skipTag == null) {
							if (localName.equals("BaseArea") || localName.equals("MidMountainArea") || localName.equals("SummitArea")
									|| localName.equals("Base") || localName.equals("MidMountain") || localName.equals("Summit"))
								blockName = localName;
							text = "";
						}
						break;
					case 14:
						if (TappedApp.resort.summer)
							selectKey(localName);
						else if (localName.equals("updated"))
							text = "";
						else if (localName.equals("location")) {
							// For each internal key, the attribute named by its configured feed
							// name is copied when present.
							for (final String key : keyDictionary.keys()) {
								final String s = attrs.getValue(keyDictionary.getString(key));
								if (s != null)
									data.put(key, s);
							}
						}
						break;
					case 15:
						if (localName.equals("updated"))
							text = "";
						else if (localName.equals("location")) {
							for (final String key : keyDictionary.keys()) {
								final String s = attrs.getValue(keyDictionary.getString(key));
								if (s != null)
									data.put(key, s);
							}
						}
						break;
					case 16:
						selectKey(localName);
						break;
					case 17:
						if (localName.equals("primary"))
							text = "";
						break;
					case 18:
						if (localName.equals("location")) {
							// skipTag marks being inside location or comments, and only there are
							// updated and comment captured.
							skipTag = localName;
							for (final String key : keyDictionary.keys()) {
								String s = attrs.getValue(keyDictionary.getString(key));
								if (s != null) {
									if (key.equals("weatherIcon"))
										s = s.replace(' ', '_').toLowerCase();
									data.put(key, s);
								}
							}
						}
						else if (localName.equals("comments")) {
							skipTag = localName;
							data.put("info", "");
						}
						else if (skipTag != null && (localName.equals("updated") || localName.equals("comment"))) {
							text = "";
							if (localName.equals("comment"))
								data.put("info", String.format("%s<p><strong>%s</strong><br>", data.getString("info"), attrs.getValue("name")));
						}
						break;
					case 19:
						if (localName.equals("report"))
							data.put("conditionsDate", attrs.getValue("updated"));
						else if (localName.equals("location")) {
							for (final String key : keyDictionary.keys()) {
								final String s = attrs.getValue(keyDictionary.getString(key));
								if (s != null)
									data.put(key, s);
							}
						}
						else	
							selectKey(localName);
						break;
					case 20:
						if (localName.equals("updated") || localName.equals("comment"))
							text = "";
						else if (localName.equals("location")) {
							for (final String key : keyDictionary.keys()) {
								final String s = attrs.getValue(keyDictionary.getString(key));
								if (s != null)
									data.put(key, s);
							}
						}
						else
							selectKey(localName);
						break;
					default:
						break;
				}
			}
		}
	
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing the section in skipTag clears it and returns before the text reset at the
			// end.
			if (localName.equals(skipTag)) {
				skipTag = null;
				return;
			}
			if (urlIndex == -1) {
				// area forecast feed
				if (TappedApp.resortType == Resort.BULLER  || TappedApp.resortType == Resort.PERISHER || TappedApp.resortType == Resort.HOTHAM || TappedApp.resortType == Resort.FALLSCREEK || TappedApp.resortType == Resort.THREDBO) {
					if (inForecast) {
						if (localName.equals("forecast-period")) {
							forecasts.items.add(currentForecast);
							// After the period with index 2 is added, parsing stops with
							// "__DataDone".
							if (index == 2)
								throw new SAXException("__DataDone");
						}
						if (text != null) {
							if (localName.equals("element") && blockName != null) {
								if (blockName.startsWith("forecast_icon_code")) {
									// Icon code n selects iconSuffixes[n - 1]; the matching
									// drawable's bitmap is stored at this period's index.
									final int n = AppUtils.parseInt(text) - 1;
									final int id = TappedApp.getDrawableId(iconSuffixes[n]);
									if (id > 0)
										icons[index] = ((BitmapDrawable)ContextCompat.getDrawable(TappedApp.appContext, id)).getBitmap();
								}
								else if (blockName.startsWith("air_temperature_minimum"))
									currentForecast.put("min", text);
								else if (blockName.startsWith("air_temperature_maximum"))
									currentForecast.put("max", text);
							}
							else if (localName.equals("text"))
								currentForecast.put("summary", text);
						}
						// Cleared after every end element inside the area, so one element's type
						// never carries over to the next.
						blockName = null;
					}
				}
				else if (TappedApp.resortType == Resort.SUNSHINE) {
					if (localName.equals("forecast") && inForecast) {
						forecasts.items.add(currentForecast);
						inForecast = false;
						// Stops after three kept forecasts.
						if (forecasts.size() == 3)
							throw new SAXException("__DataDone");	
					}
					else if (text != null) {
						text = text.trim();
						// Only the first last-updated-date sets forecastTime.
						if (localName.equals("last-updated-date") && data.getString("forecastTime") == null)
							parseDate(text, "forecastDateFormat", "forecastTime");
						else if (localName.equals("cloud-precip"))
							currentForecast.put("summary", text);
						else if (localName.equals("temperatures")) {
							// Two parts give min and max; a single value is treated as the
							// maximum.
							final String[] temperatures = AppUtils.splitPair(text);
							if (temperatures.length >= 2) {
								currentForecast.put("min", temperatures[0]);
								currentForecast.put("max", temperatures[1]);
							}
							else if (temperatures.length >= 1)
								currentForecast.put("max", temperatures[0]);
						}
						else if (localName.equals("iconcode")) {
							// The code is zero-padded to two digits, so 7 becomes "07" in the icon
							// URL.
							final String s = String.format("https://alpinefx.rwdi.com/images/wx_icons/%02d.gif", Integer.parseInt(text));
							currentForecast.put("iconURL", s);
						}
					}
				}
				// generic forecast feed
				else if (localName.equals("creation-date")) {
					final Date date = DateParser.parseDate(text);
					if (date != null)
						data.put("forecastTime", date);
				}
				else if (localName.equals("time-layout"))
					inForecast = false;
				else if (inForecast && localName.equals("start-valid-time")) {
					final Date date = DateParser.parseDate(text);
					currentForecast = new Dictionary();
					// Each start time in the first layout appends a new forecast, in order.
					forecasts.items.add(currentForecast);
					if (date != null)
						currentForecast.put("time", date);
				}
				else if (text != null && 
						(text.equals("Daily Maximum Temperature") || text.equals("Daily Minimum Temperature") || text.equals("Conditions Icons")))
					blockName = text;
				else if (blockName != null) {
					// Values fill forecasts in turn: with three forecasts, values go to 0, 1 and
					// 2, and then blockName clears.
					final Dictionary dict = (Dictionary)forecasts.get(index++);
					if (localName.equals("value")) {
						if (blockName.equals("Daily Maximum Temperature"))
							dict.put("max", text);
						else if (blockName.equals("Daily Minimum Temperature"))
							dict.put("min", text);
					}
					else if (localName.equals("icon-link"))
						dict.put("iconURL", text);

					if (index == forecasts.size())
						blockName = null;
				}
			}
			else if (text != null) {
				switch (TappedApp.resortType.ordinal()) {
					case 1:
					case 10:
						// Values are matched by element name; blockName is cleared after each one.
						storeValue(text, localName);
						blockName = null;
						break;
					case 2:
						if (TappedApp.resort.summer)
							storeValue(text, localName);
						else if (text.contains("title_snow_report")) {
							// The snow report arrives as one HTML-like string and is read line by
							// line, split on "<br>".
							final String[] lines = text.split("<br>");
							for (final String line : lines) {
								if (line.contains("<span"))
									data.put("conditionsDate", line.substring(line.indexOf(", ") + 2));
								if (line.contains("Trails")) {
									final String[] blocks = line.split("-- NEW SNOW:");
									final String s = blocks[0];
									int n = s.indexOf(" and ");
									if (n >= 0) {
										// Text before " and " becomes trailsopen, minus its last
										// character, and text after it becomes liftsopen.
										data.put("trailsopen", s.substring(0, n - 1));
										data.put("liftsopen", s.substring(n + 5));
									}
									// Text after the "-- NEW SNOW:" marker is stored as snow0_mid.
									if (blocks.length > 1)
										data.put("snow0_mid", blocks[1]);
								}
								int n = line.indexOf("Comments: ");
								if (n >= 0)
									data.put("info", line.substring(n + 10));
							}
						}
						else if (text.contains("title_grooming_report")) {
							final String[] lines = text.split("<br>");
							for (final String line : lines) {
								final String[] blocks = line.split("</b>");
								if (blocks.length > 1) {
									// The regex keeps a number followed by "degree", such as "-3.5
									// degree", and stores it under the label.
									if (blocks[0].equals("<b>Current Weather:")) {
										final Pattern p = Pattern.compile("[-0-9.]+ *degree");
										final Matcher m = p.matcher(blocks[1]);
										if (m.find())
											storeValue(m.group(), blocks[0]);
										final int n = blocks[1].indexOf("wind");
										if (n >= 0)
											storeValue(blocks[1].substring(n), "wind");
									}
									else
										storeValue(blocks[1], blocks[0]);
								}
							}
						}
						break;
					case 4:
						if (urlIndex == 0)
							storeValue(text.replace("\n", ""), localName);
						else if (localName.equals("StationID"))
							blockName = text;
						else if (blockName != null)  {
							if (localName.equals("ReadingDate")) {
								if (data.map.get("conditionsDate") == null)
									data.put("conditionsDate", text);
							}
							else
								storeValue(text, String.format("%s_%s", localName, blockName));
						}
						break;
					case 5:
						if (localName.equals("WindStrength")) {
							// From the first digit onward the text is stored directly as
							// temp0_summit, bypassing the key mapping.
							final int pos = AppUtils.indexOfPattern("[0123456789]", text);
							if (pos >= 0)
								data.put("temp0_summit", text.substring(pos));
						}
						else
							storeValue(text, localName);
						break;
					case 6:
						if (urlIndex == 1) {
							if (localName.equals("vehicletype"))
								currentWheelChain.put("vehicleType", text);
							else if (localName.equals("status")) {
								// A status completes the record started by wheelchain and appends
								// it to the list that refresh created.
								currentWheelChain.put("vehicleStatus", text);
								final ObjectArray wheelChains = (ObjectArray)data.map.get("wheelChains");
								wheelChains.items.add(currentWheelChain);
								currentWheelChain = null;
							}
						}
						else
							storeValue(text, localName);
						break;
					case 7:
						if (localName.equals("todayWeatherIcon"))
							storeValue(text.substring(text.lastIndexOf("/") + 1, text.lastIndexOf(".")).toLowerCase().replaceAll("-", "_"), localName);
						else
							storeValue(text, localName);
						break;
					case 8:
						storeValue(text, localName);
						break;
					case 9:
						if (localName.equals("lastupdated")) {
							// "Z" becomes "+0000" so a numeric-offset pattern can parse the date
							// later.
							text = text.replace("Z", "+0000");
							data.put("conditionsDate", text);
						}
						else
							storeValue(text, skipTag != null ? skipTag + "_" + localName : localName);
						break;
					case 11:
						storeValue(text, localName);
						break;
					case 12:
						if (localName.equals("PatrolTime")) {
							// The time is joined to the date value stored earlier in the same
							// feed.
							final String s = data.getString("date") + " " + text;
							data.put("conditionsDate", s);
						}
						else
							storeValue(text, localName);
						break;
					case 13:
						// Closing the area element ends the compound naming for its children.
						if (localName.equals(blockName))
							blockName = null;
						else if (localName.equals("FeedSavedTime"))
							data.put("conditionsDate", text);
						else if (blockName != null)
							storeValue(text, String.format("%s_%s", blockName, localName));
						else
							storeValue(text, localName);
						break;
					case 14:
						if (TappedApp.resort.summer)
							storeValue(text, localName);
						else if (localName.equals("updated"))
							data.put("conditionsDate", text);
						break;
					case 15:
						if (localName.equals("updated"))
							data.put("snowDate", text);
						break;
					case 16:
						// Surrounding whitespace is trimmed before storing.
						text = text.trim();
						storeValue(text, localName);
						break;
					case 17:
						if (localName.equals("primary")) {
							// The reading is increased by one: "3.2" becomes "4.2 ft". Parsing
							// then stops; non-numeric text throws and marks the data incomplete.
							final Float level = Float.valueOf(text) + 1.0f;
							data.put("waterLevel", level + " ft");
							throw new SAXException("__DataDone");
						}
						break;
					case 18:
						if (localName.equals("comment"))
							data.put("info", String.format("%s%s</p>", data.getString("info"), text));
						else
							storeValue(text, localName);
						break;
					case 19:
						storeValue(text, localName);
						break;
					case 20:
						if (localName.equals("updated"))
							data.put("conditionsDate", text);
						else if (localName.equals("comment"))
							storeValue(text, localName);
						break;
					default:
						break;
				}
			}
			// Stops capture, so text between elements is not added to the next value.
			text = null;
		}
	}

}
