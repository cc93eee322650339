/*
 * Fetches event listings from the feed URLs in a plist loaded by name, parses each response as
 * JSON or XML into Dictionary records, and rebuilds the month-grouped and upcoming lists that are
 * shown. One shared instance holds the mutable state: currentEvent is the record the running
 * parser fills, allEvents collects accepted records, and urlIndex walks the configured URL list.
 * refreshEvents starts a pass and fetchUrl requests one URL. dataLoaded or dataFailed then advance
 * urlIndex and call fetchUrl again, so requests run strictly one after another. Once the index
 * passes the end of the list, fetchUrl sorts, groups and filters the collected events and
 * broadcasts eventsUpdatedAction.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.welriria.app.TappedApp;

import app.plist.FieldComparator;
import app.plist.ObjectArray;
import app.plist.DateValue;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.Value;
import app.net.DataCallback;

import java.io.File;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the DataCallback for every request it issues, so all responses of a pass come back into
 * this one object.
 */
public class EventLoader implements DataCallback {
	/**
	 * Broadcast once per finished pass, after eventGroups, upcomingEvents and featuredEvent have
	 * been rebuilt.
	 */
	public static final String eventsUpdatedAction = TappedApp.packageName + ".eventsUpdated";
	/**
	 * monthFormat builds section headers and dayFormat builds display dates. dateParser is built
	 * from the plist's "dateFormat" string and parses every date string from every feed, so all
	 * feeds must match that one pattern.
	 */
	public SimpleDateFormat monthFormat, dayFormat, dateParser;
	/**
	 * Created lazily by getInstance on first use.
	 */
	public static EventLoader instance = null;
	/**
	 * eventData is the loaded configuration. currentEvent is the record under construction:
	 * parsers create it and addIfCurrent clears it. featuredEvent is the earliest displayed event
	 * that carries an eventFeatured flag.
	 */
	public Dictionary eventData, currentEvent, featuredEvent;
	/**
	 * eventGroups is the plist's own array, cleared and refilled in place. allEvents is replaced
	 * at the start of each pass. upcomingEvents holds events in progress or matching the same-day
	 * check.
	 */
	public ObjectArray eventGroups, allEvents, upcomingEvents;
	/**
	 * Starts at the epoch so the first refresh always passes the interval check. It only advances
	 * after a pass with no errors.
	 */
	public Date lastUpdated;
	/**
	 * hadError is set by any failed request, null response or parse exception during a pass.
	 * refreshing stays true from the start of a pass until fetchUrl runs out of URLs, which blocks
	 * overlapping passes.
	 */
	public boolean hadError, refreshing;
	/**
	 * Position in the plist "urls" array for the pass in progress; incremented once per response
	 * or failure.
	 */
	public int urlIndex;
	/**
	 * Minimum milliseconds between passes, zero when forced. It is also handed to loadData with
	 * every request of the pass.
	 */
	public long refreshInterval;

	/**
	 * Loads the cached configuration first, then registers a local receiver so that a network-on
	 * broadcast starts a non-forced refresh, which still respects the interval.
	 */
	public EventLoader() {
		loadCachedEvents();
		monthFormat = new SimpleDateFormat("MMMM");
		dayFormat = new SimpleDateFormat("EEE, MMM d");
		SimpleDateFormat sdf = new SimpleDateFormat("d");
		// Capacity hint only; the list grows as needed.
		upcomingEvents = new ObjectArray(3);
		IntentFilter filter = new IntentFilter(".networkOn");
		BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (".networkOn".equals(intent.getAction()))
					refreshEvents(null, false);
			}
		};
		TappedApp.localBroadcastManager.registerReceiver(br, filter);
	}


	public static EventLoader getInstance(){
		if (instance == null) {
			instance = new EventLoader();
		}
		return instance;
	}

	/**
	 * Parses dateStr with dateParser and stores it as a DateValue in currentEvent, so currentEvent
	 * must be non-null. A null or unparsable string leaves the key unset. An event whose start
	 * cannot be parsed is therefore dropped later by addIfCurrent.
	 */
	public final void putDate(String key, String dateStr) {
		try {
			if (dateStr == null)
				return;
			Date date = dateParser.parse(dateStr);
			currentEvent.put(key, new DateValue(date));
		}
		catch (ParseException pe) {
		}
	}

	// Keeps events that have a start date and ended no more than a day ago
	public final void addIfCurrent(Dictionary event) {
		// Example: the event ended yesterday at 10:00 and the time is now 09:00 today. End plus
		// 86,400,000 ms equals today at 10:00, which is still after now, so the event is kept; at
		// 11:00 it would be dropped. Events with no end date are kept however old they are.
		DateValue dv_start = (DateValue)event.map.get("eventStart");
		DateValue dv_end = (DateValue)event.map.get("eventEnd");
		long milliseconds = System.currentTimeMillis();
		if (dv_start != null && (dv_end == null || dv_end.date.getTime() + 24*60*60*1000 >= milliseconds))
			allEvents.items.add(event);
		// Clearing currentEvent makes the XML startElement handlers ignore child elements until
		// the next record element opens, because they only start capturing while currentEvent is
		// non-null.
		currentEvent = null;
	}

	@Override
	public void dataLoaded(String response, String url) {
		if (response != null) {
			if (AppUtils.isJson(response)) {
				try {
					JSONObject eventsObj = new JSONObject(response);
					// For every other resort type a JSON response is parsed but yields no events.
					if (TappedApp.resortType == Resort.STEAMBOAT) {
						JSONArray jNews = eventsObj.getJSONArray("events");
						int newsCount = jNews.length();
						for (int i = 0; i < newsCount; i++) {
							JSONObject siteObj = jNews.getJSONObject(i);
							// Only the first entry whose Site matches the fixed string is read;
							// the break ignores any later matches.
							if (siteObj.getString("Site").equals("www.resort-one.example")) {
								JSONArray jEvents = siteObj.getJSONArray("Events");
								int d = jEvents.length();
								for (int j = 0; j < d; j++) {
									JSONObject eventObj = jEvents.getJSONObject(j);
									currentEvent = new Dictionary();
									putDate("eventStart", eventObj.getString("StartDate"));
									putDate("eventEnd", eventObj.getString("EndDate"));
									currentEvent.put("eventTitle", eventObj.getString("Title"));
									currentEvent.put("eventLink", eventObj.getString("Link"));
									currentEvent.put("eventDescription", eventObj.getString("Description"));
									// ImageLink is treated as relative and prefixed with the
									// resort's URL base.
									currentEvent.put("eventImage", TappedApp.resort.getUrlBase() + eventObj.getString("ImageLink"));
									addIfCurrent(currentEvent);
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					// Any exception sets the error flag, including a missing key making getString
					// throw. Events added before the failure stay in allEvents.
					hadError = true;
				}
			} else {
				SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
				// Namespace awareness makes localName the element name without its prefix, which
				// is what the handler switches compare against (for example "encoded").
				factory.setNamespaceAware(true);
				try {
					XMLReader xr = factory.newSAXParser().getXMLReader();
					// External entities are never loaded
					xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
					EventXmlHandler handler = new EventXmlHandler();
					xr.setContentHandler(handler);
					xr.parse(new InputSource(new StringReader(response)));
				} catch (Exception e) {
					hadError = true;
				}
			}
		} else {
			hadError = true;
		}
		// Pre-increment, so fetchUrl receives the index after the one that just finished.
		fetchUrl(++urlIndex);
	}

	/**
	 * SAX handler that fills currentEvent. text doubles as a capture flag: startElement sets it to
	 * "" for wanted elements, characters appends only while it is non-null, and endElement
	 * consumes it and resets it. Accumulating matters because a parser may deliver one element's
	 * text in several chunks.
	 */
	public class EventXmlHandler extends DefaultHandler {
		/**
		 * Null means no element's text is being captured.
		 */
		public String text;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (text != null) text += String.valueOf(ch, start, length);
		}

		// The feed format depends on the resort
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The case labels are Resort ordinals. Reordering or inserting enum constants
			// changes which feed layout each resort is parsed with.
			switch (TappedApp.resortType.ordinal()) {
				// Case labels match TappedApp.resortType.ordinal(); ordinals without a label, and
				// the default, add nothing.
				case 1:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("startdate")) {
							putDate("eventStart", text);
						} else if (localName.equals("endDate")) {
							putDate("eventEnd", text);
						} else if (localName.equals("title")) {
							// Example: "Sat - Ski Race" gives n = 3 and stores "Ski Race". A title
							// starting with " - " has n = 0 and is stored whole.
							int n = text.indexOf(" - ");
							if (n > 0)
								currentEvent.put("eventTitle", text.substring(n+3));
							else
								currentEvent.put("eventTitle", text);
						} else if (localName.equals("description")) {
							currentEvent.put("eventDescription", text);
						} else if (localName.equals("link")) {
							currentEvent.put("eventLink", text);
						} else if (localName.equals("url")) {
							currentEvent.put("eventImage", text);
						}
					}
					break;
				case 3:
					if (localName.equals("row")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("startdate")) {
							// Removes every '>' character before the date is parsed.
							String s = text.replace(">", "");
							putDate("eventStart", s);
						} else if (localName.equals("expiry")) {
							putDate("eventStart", text);
						} else if (localName.equals("title")) {
							currentEvent.put("eventTitle", text);
						} else if (localName.equals("title_link")) {
							if (text.length() > 0)
								currentEvent.put("title_link", text);
						} else if (localName.equals("description")) {
							currentEvent.put("eventDescription", text);
						}
					}
					break;
				case 4:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("startDate")) {
							putDate("eventStart", text);
						} else if (localName.equals("endDate")) {
							putDate("eventEnd", text);
						} else if (localName.equals("title")) {
							currentEvent.put("eventTitle", text);
						} else if (localName.equals("description")) {
							currentEvent.put("eventDescription", text);
						} else if (localName.equals("link")) {
							currentEvent.put("eventLink", text);
						} else if (localName.equals("image") && !text.isEmpty()) {
							// Empty image names are skipped so no bare base URL is stored; others
							// are appended to a fixed events image path.
							text = String.format("https://www.resort-two.example/events/images/%s", text);
							currentEvent.put("eventImage", text);
						}
					}
					break;
				// Every field for this layout is read from attributes in startElement, so the end
				// tag only commits the record.
				case 5:
					if (localName.equals("Event"))
						addIfCurrent(currentEvent);
					break;
				case 6:
					if (localName.equals("Event")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("timestamp_start"))
							putDate("eventStart", text);
						else if (localName.equals("timestamp_fin"))
							putDate("eventEnd", text);
						else if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("long_description"))
							currentEvent.put("eventDetail", text);
					}
					break;
				case 7:
					if (localName.equals("event")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						// Only the description comes from element text here; the other fields are
						// attributes read in startElement.
						if (localName.equals("description"))
							currentEvent.put("eventDescription", AppUtils.cleanText(text));
					}
					break;
				case 8:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("description"))
							currentEvent.put("eventDescription", AppUtils.cleanText(text));
						else if (localName.equals("title")) {
							// The title carries a date and a name separated by " | "; the [|]
							// class matches a literal pipe. Example: "March 3 | Parade" stores
							// "Parade" and parses "March 3" as the start. With no separator the
							// whole title is parsed as a date and no title is stored.
							String[] components = text.split(" [|] ");
							if (components.length > 1)
								currentEvent.put("eventTitle", components[1]);
							putDate("eventStart", components[0]);
						} else if (localName.equals("link")) {
							currentEvent.put("eventLink", text);
						}
					}
					break;
				case 9:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("link"))
							currentEvent.put("eventLink", text);
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("start_date"))
							putDate("eventStart", text);
						else if (localName.equals("end_date"))
							putDate("eventEnd", text);
					}
					break;
				case 11:
					if (localName.equals("event")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("date_start"))
							putDate("eventStart", text);
						else if (localName.equals("date_end"))
							putDate("eventEnd", text);
						else if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
					}
					break;
				case 13:
					if (localName.equals("item")) {
						// Items are committed only if their category matched the one accepted
						// literal, since the category is stored only on an exact match. Other
						// items are never added and are replaced when the next item opens.
						if (currentEvent.getString("eventCategory") != null)
							addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("eventCategory")) {
							if (text.equals("Resort One"))
								currentEvent.put("eventCategory", text);
						}
						else if (localName.equals("eventStartDate"))
							putDate("eventStart", AppUtils.truncateAt(text," +"));
						else if (localName.equals("eventEndDate"))
							putDate("eventEnd", AppUtils.truncateAt(text," +"));
						else if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("encoded"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("link") && text.length() > 0)
							currentEvent.put("eventLink", text);
					}
					break;
				case 14:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("startDate"))
							putDate("eventStart", text);
						else if (localName.equals("endDate"))
							putDate("eventEnd", text);
						else if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("link") && text.length() > 0)
							currentEvent.put("eventLink", text);
					}
					break;
				case 15:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("startdate"))
							putDate("eventStart", AppUtils.truncateAt(text, " @"));
						else if (localName.equals("enddate"))
							putDate("eventEnd", AppUtils.truncateAt(text, " @"));
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("link") && text.length() > 0)
							currentEvent.put("eventLink", text);
					}
					break;
				case 16:
					if (localName.equals("event")) {
						// The description is all text accumulated since the event start tag,
						// because startElement begins capture on the event element itself, so text
						// from any nested elements is included too.
						currentEvent.put("eventDescription", text);
						addIfCurrent(currentEvent);
					}
					break;
				case 17:
					if (localName.equals("item")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("startdate"))
							putDate("eventStart", text);
						else if (localName.equals("enddate"))
							putDate("eventEnd", text);
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("link") && text.length() > 0)
							currentEvent.put("eventLink", text);
					}
					break;
				case 18:
					if (localName.equals("event")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("startdate"))
							putDate("eventStart", text);
						else if (localName.equals("enddate"))
							putDate("eventEnd", text);
						else if (localName.equals("title"))
							currentEvent.put("eventTitle", text);
						else if (localName.equals("description"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("link") && text.length() > 0)
							currentEvent.put("eventLink", text);
						else if (localName.equals("thumbnail") && text.length() > 0)
							currentEvent.put("eventImage", text);
					}
					break;
				case 19:
					if (localName.equals("event")) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("local-start-date-time"))
							putDate("eventStart", text);
						else if (localName.equals("local-end-date-time"))
							putDate("eventEnd", text);
						else if (localName.equals("name") && currentEvent.getString("eventTitle") == null)
							currentEvent.put("eventTitle", text);
						else if (localName.equals("summary"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("url") && !text.isEmpty())
							currentEvent.put("eventLink", text);
						else if (localName.equals("small") && !text.isEmpty())
							currentEvent.put("eventImage", text);
					}
					break;
				case 20:
					// An article is committed only after a description has been stored. Otherwise
					// it is abandoned and replaced at the next NewsArticle.
					if (localName.equals("NewsArticle") && currentEvent.map.get("eventDescription") != null) {
						addIfCurrent(currentEvent);
					} else if (text != null) {
						if (localName.equals("StartDate"))
							putDate("eventStart", text);
						else if (localName.equals("EndDate"))
							putDate("eventEnd", text);
						else if (localName.equals("Title") && currentEvent.getString("eventTitle") == null)
							currentEvent.put("eventTitle", text);
						else if (localName.equals("CleanArticleData") && !text.isEmpty() && !text.equalsIgnoreCase("Lodge Hall"))
							currentEvent.put("eventDescription", text);
						else if (localName.equals("articleImageAbsolutePath") && !text.isEmpty())
							currentEvent.put("eventImage", text);
					}
					break;
				default:
					break;
			}
			// Reset after every end tag so text between elements is not appended to the next
			// captured field.
			text = null;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			switch (TappedApp.resortType.ordinal()) {
				case 1:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("startdate") || localName.equals("endDate") || localName.equals("title")
								|| localName.equals("description") || localName.equals("link") || localName.equals("url")) {
							text = "";
						}
					}
					break;
				case 3:
					if (localName.equals("row")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("startdate") || localName.equals("expiry") || localName.equals("title")
								|| localName.equals("title_link") || localName.equals("description"))
							text = "";
					}
					break;
				case 4:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("startDate") || localName.equals("endDate") || localName.equals("title")
								|| localName.equals("description") || localName.equals("link") || localName.equals("image"))
							text = "";
					}
					break;
				case 5:
					if (localName.equals("Event")) {
						currentEvent = new Dictionary();
						// getValue returns null for an absent attribute. putDate skips nulls, but
						// put stores whatever it is given.
						currentEvent.put("eventTitle", attributes.getValue("Title"));
						currentEvent.put("eventDescription", attributes.getValue("Description"));
						currentEvent.put("eventLink", attributes.getValue("Link"));
						putDate("eventStart", attributes.getValue("StartDate"));
						putDate("eventEnd", attributes.getValue("EndDate"));
					}
					break;
				case 6:
					if (localName.equals("Event")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("timestamp_start") || localName.equals("timestamp_fin")
								|| localName.equals("title") || localName.equals("description")
								|| localName.equals("long_description"))
							text = "";
					}
					break;
				case 7:
					if (localName.equals("event")) {
						currentEvent = new Dictionary();
						currentEvent.put("eventTitle", attributes.getValue("name"));
						putDate("eventStart", attributes.getValue("startDate"));
						putDate("eventEnd", attributes.getValue("endDate"));
						String value = attributes.getValue("website");
						if (value != null && value.length() > 0)
							currentEvent.put("eventLink", value);
						String featured = attributes.getValue("IsFeatured");
						// The featured flag is stored only when the attribute is exactly "True";
						// fetchUrl checks only whether eventFeatured is present.
						if (featured != null && featured.equals("True"))
							currentEvent.put("eventFeatured", new NumberValue(true));
					} else if (currentEvent != null) {
						if (localName.equals("description"))
							text = "";
					}
					break;
				case 8:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("title") || localName.equals("description") || localName.equals("link"))
							text = "";
					}
					break;
				case 9:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("title") || localName.equals("link")
								|| localName.equals("description") || localName.equals("start_date")
								|| localName.equals("end_date"))
							text = "";
					}
					break;
				case 11:
					if (localName.equals("event")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("date_start") || localName.equals("date_end")
								|| localName.equals("title") || localName.equals("description")
								|| localName.equals("link"))
							text = "";
					}
					break;
				case 13:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("eventCategory") || localName.equals("eventStartDate")
								|| localName.equals("eventEndDate") || localName.equals("title")
								|| localName.equals("encoded") || localName.equals("link"))
							text = "";
					}
					break;
				case 14:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("title") || localName.equals("startDate") || localName.equals("endDate")
								|| localName.equals("description") || localName.equals("link"))
							text = "";
					}
					break;
				case 15:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("title") || localName.equals("description") || localName.equals("link")
								|| localName.equals("startdate") || localName.equals("enddate"))
							text = "";
					}
					break;
				case 16:
					if (localName.equals("event")) {
						currentEvent = new Dictionary();
						currentEvent.put("eventTitle", attributes.getValue("title"));
						putDate("eventStart", attributes.getValue("startDate"));
						putDate("eventEnd", attributes.getValue("endDate"));
						String value = attributes.getValue("link");
						if (value != null && value.length() > 0)
							currentEvent.put("eventLink", value);
						// Capture starts at the event element itself, and endElement stores the
						// result as the description.
						text = "";
					}
					break;
				case 17:
					if (localName.equals("item")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("title") || localName.equals("description") || localName.equals("link")
								|| localName.equals("startdate") || localName.equals("enddate"))
							text = "";
						else if (localName.equals("thumbnail"))
							currentEvent.put("eventImage", attributes.getValue("url"));
					}
					break;
				case 18:
					if (localName.equals("event")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("title") || localName.equals("description") || localName.equals("link")
								|| localName.equals("startdate") || localName.equals("enddate") || localName.equals("thumbnail"))
							text = "";
					}
					break;
				case 19:
					if (localName.equals("event")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("name") || localName.equals("summary") || localName.equals("url")
								|| localName.equals("local-start-date-time") || localName.equals("local-end-date-time")
								|| localName.equals("small"))
							text = "";
					}
					break;
				case 20:
					if (localName.equals("NewsArticle")) {
						currentEvent = new Dictionary();
					} else if (currentEvent != null) {
						if (localName.equals("Title") || localName.equals("CleanArticleData")
								|| localName.equals("StartDate") || localName.equals("EndDate")
								|| localName.equals("articleImageAbsolutePath"))
							text = "";
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Prefers the summer plist when the resort is in summer mode and falls back to "Events".
	 * lastUpdated is reset to the epoch so the next refresh is due at once. eventGroups and
	 * dateParser are set only when a plist was found.
	 */
	public void loadCachedEvents() {
		lastUpdated = new Date(0);
		if (TappedApp.resort.summer)
			eventData = (Dictionary)AppUtils.loadPlist((File)null, "Events_summer");
		else
			eventData = null;
		if (eventData == null)
			eventData = (Dictionary)AppUtils.loadPlist((File)null, "Events");
		if (eventData != null) {
			eventGroups = (ObjectArray)eventData.map.get("eventGroups");
			dateParser = new SimpleDateFormat(eventData.getString("dateFormat"));
		}
	}

	/**
	 * Returns whether a pass is running after the call, and false when no configuration loaded.
	 * Example: with a one-hour interval and the last clean pass 30 minutes ago, nothing starts
	 * unless force is true. When forced the interval is 0, so any elapsed time above zero
	 * qualifies because the comparison is strict.
	 */
	public boolean refreshEvents(Activity activity, boolean force) {
		if (eventData!=null) {
			if (lastUpdated!=null) {
				refreshInterval = force?0:Prefs.getRefreshInterval("pref_refreshEvents");
				Date now = new Date();
				if (!refreshing && now.getTime() - lastUpdated.getTime() > refreshInterval) {
					if (TappedApp.isNetworkAvailable()) {
						// A fresh list per pass, so events from the previous pass are never merged
						// in.
						allEvents = new ObjectArray(100);
						hadError = false;
						urlIndex = 0;
						refreshing = true;
						fetchUrl(urlIndex);
					} else {
						// Shown only when a refresh is due but no network is reported; no pass
						// starts.
						AppUtils.showMessage(activity, "Event information not available");
					}
				}
			}
			return refreshing;
		}
		return false;
	}

	/**
	 * Either requests the URL at index, whose reply reaches dataLoaded or dataFailed and comes
	 * back here with the next index, or, once index reaches the list size, finishes the pass.
	 */
	public final void fetchUrl(int index) {
		ObjectArray urls = (ObjectArray)eventData.map.get("urls");
		if (index < urls.size()) {
			Dictionary item = (Dictionary)urls.items.get(index);
			String url = item.getString("url");
			TappedApp.sessionData.loadData(this, url, Long.valueOf(refreshInterval));
		} else {
			refreshing = false;
			// lastUpdated advances only after a clean pass, so an incomplete pass is retried on
			// the next refresh whatever the interval.
			if (hadError)
				Toast.makeText(TappedApp.appContext, "Event information may be incomplete", Toast.LENGTH_LONG).show();
			else
				lastUpdated = new Date();
			Date now = new Date();
			eventGroups.items.clear();
			upcomingEvents.items.clear();

			// A new month section starts whenever the month name changes, so grouping relies on
			// this sort by eventStart; unsorted input would repeat sections.
			Collections.sort(allEvents.items, new FieldComparator(allEvents, new String[] { "eventStart" }));
			featuredEvent = null;
			String prevMonth = null;
			ObjectArray group = null;
			for (Object object:allEvents) {
				Dictionary event = (Dictionary)object;
				DateValue dv = (DateValue)event.map.get("eventStart");
				// Safe to dereference because addIfCurrent only accepts events that have
				// eventStart.
				Date startDate = dv.date;
				dv = (DateValue)event.map.get("eventEnd");
				Date endDate = dv!=null?dv.date:null;
				// Upcoming means already started and not yet ended, or passing AppUtils.isSameDay
				// for the start date. Example: start yesterday and end tomorrow gives upcoming; a
				// start next week is listed but not marked upcoming.
				boolean upcoming = (endDate!=null && endDate.after(now) && !startDate.after(now))
						|| AppUtils.isSameDay((Date) null, startDate);
				// Events that have ended, but were kept by addIfCurrent's one-day grace, are left
				// out here unless the same-day check passes.
				if (upcoming || startDate.after(now)) {
					Value link = event.map.get("eventLink");
					Value detail = event.map.get("eventDetail");
					String month = monthFormat.format(startDate);
					if (!month.equals(prevMonth)) {
						prevMonth = month;
						Dictionary monthGroup = new Dictionary();
						group = new ObjectArray(20);
						monthGroup.put("section", month);
						monthGroup.put("events", group);
						eventGroups.items.add(monthGroup);
					}
					String datestr = dayFormat.format(startDate);
					// Multi-day events get a range in dayFormat, such as "Sat, Mar 3 to Mon, Mar
					// 5"; single-day events show only the start.
					if (endDate != null && !AppUtils.isSameDay(startDate, endDate))
						datestr = datestr + " to " + dayFormat.format(endDate);
					event.put("eventDisplayDate", datestr);
					// Empty link or detail strings are removed so later readers see them as
					// absent.
					if (link != null && link.toString().length() == 0)
						event.map.remove("eventLink");
					if (detail != null && detail.toString().length() == 0)
						event.map.remove("eventDetail");
					// The raw dates are removed once the display string is built, leaving each
					// listed record with only the formatted date.
					event.map.remove("eventStart");
					event.map.remove("eventEnd");
					group.items.add(event);
					if (upcoming)
						upcomingEvents.items.add(event);
					// Because the list is sorted, this picks the earliest displayed event that
					// carries the featured flag.
					if (featuredEvent == null) {
						Value object1 = event.map.get("eventFeatured");
						if (object1 != null)
							featuredEvent = event;
					}
				}
			}
			// An optional plist entry is prepended as its own section holding a single
			// pseudo-event whose display date is the digest summary.
			Dictionary eventDigest = (Dictionary)eventData.map.get("eventDigest");
			if (eventDigest != null) {
				ObjectArray digestEvents = new ObjectArray(1);
				Dictionary digest = new Dictionary();
				digest.put("events", digestEvents);
				digest.put("section", eventDigest.map.get("title"));
				Dictionary dictionary = new Dictionary();
				dictionary.put("eventDisplayDate", eventDigest.map.get("summary"));
				digestEvents.items.add(dictionary);
				eventGroups.items.add(0, digest);
			}
			TappedApp.sendNoteBroadcast(eventsUpdatedAction, -1);
		}
	}
	
	@Override
	public void dataFailed(String url, String str) {
		hadError = true;
		fetchUrl(++urlIndex);
	}

}
