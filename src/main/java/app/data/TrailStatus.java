/*
 * Downloads trail status feeds and merges them with static trail data from a bundled plist. The
 * constructor loads that plist, which supplies the feed URLs, trail paths, groups and paint
 * colours. `refresh` clears the previous results and calls `requestUrl` for the first URL. Each
 * reply comes back through `dataLoaded` or `dataFailed`, which parse the feed and then request the
 * next URL. The feed is read as JSON, or as XML through `TrailXmlHandler`, whose element layout is
 * chosen by the resort type. All replies add their trails to the shared `trailList`. After the
 * last URL, `requestUrl` matches each downloaded trail to its static entry, counts the trails,
 * fills and sorts the groups, and sends `trailsUpdatedAction`.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.Toast;

import com.welriria.app.TappedApp;

import app.drawable.Layouts;

import app.plist.FieldComparator;
import app.plist.ObjectArray;
import app.plist.Dictionary;
import app.plist.NumberValue;
import app.plist.DictionaryText;
import app.plist.TrailPath;
import app.net.DataCallback;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance is shared through `getInstance`, and a fetch round keeps its progress in `loading`,
 * `urlIndex`, `hadError`, `trailList` and `timestamp` until `requestUrl` passes the last URL.
 */
public class TrailStatus implements DataCallback
{
	/**
	 * This is the default in milliseconds; `loadTrails` replaces it with the value
	 * `AsyncLoader.getDefaultRefresh` reads from the plist, using 3600 when no value is given.
	 */
	public static long refreshInterval = 3600000L;						// 1 hour

    /**
     * `requestUrl` broadcasts this action when a fetch round ends, whether or not any trails were
     * received.
     */
    public static final String trailsUpdatedAction = TappedApp.packageName + ".trailsUpdated";

    /**
     * Each feed layout takes one of two paths. In the first, `startElement` builds a whole trail
     * from attributes and adds it at once. In the second, `startElement` opens a dictionary or
     * sets `textBuffer` to "", and `endElement` fills in fields from the collected text and adds
     * the trail.
     */
    public class TrailXmlHandler extends DefaultHandler
	{
		/**
		 * A null value means no text is being captured; `startElement` sets it to "" to start
		 * capturing, and `endElement` resets it to null after every closing tag.
		 */
		public String textBuffer;
		/**
		 * This holds the trail under construction; attribute-only layouts add it and clear it
		 * again within the same `startElement` call.
		 */
		public Dictionary currentTrail;
		/**
		 * This is used only by layout 14 and is never reset, so each trail takes the name of the
		 * latest `area` element.
		 */
		public String currentArea;
		/**
		 * Layouts 18, 19 and 20 set this from the `area` element; layouts 18 and 19 clear it at
		 * `</area>`, so trails outside an area are skipped.
		 */
		public String currentAreaName;
		/**
		 * Layouts 2, 12 and 18 use this to ignore matching element names found outside the trail
		 * section.
		 */
		public boolean inTrailSection;

		@Override
		public void startElement(String uri, String eleName, String elementName, Attributes attrs) throws SAXException
		{
			// feed layouts are selected by the position of the resort type
			switch (TappedApp.resortType.ordinal()) {
				case 1:
				case 10: {
					if (eleName.equals("timestamp")) {
						textBuffer = "";
					} else if (eleName.equals("trail")) {
						currentTrail = new Dictionary();
						String name = attrs.getValue("heading");
						// `attrs.getValue` returns null for a missing attribute, and the following
						// `equals` then throws. `dataLoaded` catches this as a general exception
						// and sets `hadError`.
						boolean status = attrs.getValue("status").equals("1");
						// The feed level is shifted by 2, and any result of 3 or more is raised by
						// 1, so 3 never occurs. For example, feed 0 gives 2, feed 1 gives 4 and
						// feed 2 gives 5.
						int level = AppUtils.parseInt(attrs.getValue("level")) + 2;
						// Only a leading " - " is stripped, so " - Upper Bowl" becomes "Upper
						// Bowl", while "Bowl - Upper" stays unchanged.
						if (name.indexOf(" - ") == 0)
							name = name.substring(3);
						currentTrail.put("name", name);
						currentTrail.put("runStatus", new NumberValue(status));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed")));
						if (level >= 3)
							level++;
						currentTrail.put("level", new NumberValue(level));
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;
				}

				case 2: {
					if (eleName.equals("trails")) {
						inTrailSection = true;
					} else if (inTrailSection && eleName.equals("trail") && attrs.getLength() > 0) {
						String area = attrs.getValue("area");
						if (area.length() > 0) {
							currentTrail = new Dictionary();
							currentTrail.put("name", attrs.getValue("id"));
							currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed").equals("1")));
							currentTrail.put("runStatus", new NumberValue(attrs.getValue("trail_status").equals("1")));
							currentTrail.put("snowmaking", new NumberValue(attrs.getValue("makingsnow").equals("1")));
							currentTrail.put("groupKey", area);
							// This gives rating plus 1, then raises the value at 3 and again at 5,
							// so ratings 1, 2, 3 and 4 become 2, 4, 6 and 7. For example, rating 3
							// gives 4, then 5, then 6. Trail type "4" always gives 9.
							int level = AppUtils.parseInt(attrs.getValue("rating")) + 2 - 1;
							if (attrs.getValue("trail_type").equals("4")) {
								level = 9;
							} else {
								if (level >= 3)
									level++;
								if (level >= 5)
									level++;
							}
							currentTrail.put("level", new NumberValue(level));
							trailList.items.add(currentTrail);
						}
						currentTrail = null;
					}
					break;
				}

				// This layout only captures the `_LastUpdated` text; every `Run` element is
				// complete in its attributes.
				case 5:
					if (eleName.equals("_LastUpdated")) {
						textBuffer = "";
					} else if (eleName.equals("Run")) {
						currentTrail = new Dictionary();
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(!attrs.getValue("grooming").equals("No")));
						currentTrail.put("runStatus", new NumberValue(attrs.getValue("open").equals("True")));
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;

				// Trails in this layout are built from child elements. `run` opens the dictionary,
				// the listed children capture their text, and `endElement` stores the fields and
				// adds the trail at `</run>`.
				case 6:
					if (eleName.equals("LastUpdate")) {
						textBuffer = "";
					} else if (eleName.equals("run")) {
						currentTrail = new Dictionary();
					} else if (currentTrail != null && (eleName.equals("Name") || eleName.equals("Type") || eleName.equals("Groomed")
															|| eleName.equals("Snowmaking") || eleName.equals("Operate"))) {
						textBuffer = "";
					}
					break;

				case 7: {
					// The root element carries the timestamp as an attribute, and `break` leaves
					// the switch so that the root is not also tested as a trail.
					if (eleName.equals("lifttrails")) {
						TrailStatus.this.timestamp = attrs.getValue("lastupdated");
						break;
					}
					if (attrs.getValue("type") != null && attrs.getValue("type").equals("trail")) {
						currentTrail = new Dictionary();
						int level = 0;
						// Integer.parseInt throws on a non-numeric difficulty; dataLoaded
						// catches it as a general exception and sets hadError.
						int difficulty = Integer.parseInt(attrs.getValue("difficulty"));
						// Difficulties 1 to 5 map to levels 2, 4, 6, 7 and 9; any other number
						// leaves level 0.
						if (difficulty == 1)
							level = 2;
						else if (difficulty == 2)
							level = 4;
						else if (difficulty == 3)
							level = 6;
						else if (difficulty == 4)
							level = 7;
						else if (difficulty == 5)
							level = 9;
						currentTrail.put("level", new NumberValue(level));
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(!attrs.getValue("groomed").equals("No")));
						String partial = attrs.getValue("partiallyOpen");
						// A partly open trail gets `runStatus` 2, which sets it apart from the
						// boolean open and closed values.
						if (partial != null && partial.equals("Yes")) {
							currentTrail.put("runStatus", new NumberValue(2));
						} else
							currentTrail.put("runStatus", new NumberValue(attrs.getValue("status").equals("Open")));
						currentTrail.put("snowmaking", new NumberValue(!attrs.getValue("snowMaking").equals("No")));
						currentTrail.put("groupKey", attrs.getValue("location"));
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;
				}

				case 8: {
					if (eleName.equals("report")) {
						TrailStatus.this.timestamp = attrs.getValue("updated");
					} else if (eleName.equals("area")) {
						// This writes the outer `areaName` field, not the handler's
						// `currentAreaName`. The value is never cleared, so it carries over
						// between feeds and refreshes, and each trail takes the last area seen.
						areaName = attrs.getValue("name");
					} else if (eleName.equals("trail")) {
						int level = 0;
						String difficulty = attrs.getValue("difficulty");
						if (difficulty.equals("novice"))
							level = 2;
						else if (difficulty.equals("intermediate"))
							level = 4;
						else if (difficulty.equals("advancedIntermediate"))
							level = 5;
						else if (difficulty.equals("advanced"))
							level = 6;
						else if (difficulty.equals("expert"))
							level = 7;
						currentTrail = new Dictionary();
						currentTrail.put("level", new NumberValue(level));
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed").equals("Yes")));
						currentTrail.put("runStatus", new NumberValue(attrs.getValue("status").equals("Open")));
						currentTrail.put("snowmaking", new NumberValue(attrs.getValue("snowMaking").equals("Yes")));
						if (areaName != null)
							currentTrail.put("groupKey", areaName);
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;
				}

				// Runs and parks both open a dictionary here; `endElement` fills it from the
				// `title`, `difficulty` and `status` children and gives parks level 9.
				case 9:
					if (eleName.equals("run") || eleName.equals("park")) {
						currentTrail = new Dictionary();
					} else if (currentTrail != null && (eleName.equals("title") || eleName.equals("difficulty") || eleName.equals("status"))) {
						textBuffer = "";
					}
					break;

				case 11:
					if (eleName.equals("lastupdated")) {
						textBuffer = "";
					} else if (eleName.equals("trail")) {
						currentTrail = new Dictionary();
						currentTrail.put("name", AppUtils.cleanText(attrs.getValue("name")));
						// "TBD" is stored as -1, so an unknown state stays distinct from open
						// (true) and closed (false).
						if (attrs.getValue("status").equals("TBD"))
							currentTrail.put("runStatus", new NumberValue(-1));
						else
							currentTrail.put("runStatus", new NumberValue(attrs.getValue("status").equals("OPEN")));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed").equals("1")));
						currentTrail.put("snowmaking", new NumberValue(attrs.getValue("snowMaking").equals("1")));
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;

				case 12:
					// Only `Run` and `Park` elements inside `RunStatus` or `Parks` sections are
					// read, and text is captured only once such an entry is open.
					if (eleName.equals("RunStatus") || eleName.equals("Parks")) {
						inTrailSection = true;
					} else if (inTrailSection) {
						if (eleName.equals("Run") || eleName.equals("Park")) {
							currentTrail = new Dictionary();
						} else if (currentTrail != null && (eleName.equals("RunLikely") || eleName.equals("RunName")
																|| eleName.equals("RunGroomed") || eleName.equals("RunSnowmaking")
																|| eleName.equals("RunAreaID") || eleName.equals("ParkName") || eleName.equals("ParkStatus"))) {
							textBuffer = "";
						}
					}
					break;

				case 13:
					// `timestamp` is the outer field and is reset only by `refresh`, so within one
					// fetch round the first `LastUpdate` found in any feed is the one kept.
					if (timestamp == null && eleName.equals("LastUpdate")) {
						textBuffer = "";
					} else if (eleName.equals("Trail")) {
						currentTrail = new Dictionary();
					} else if (currentTrail != null && (eleName.equals("Name") || eleName.equals("Status") || eleName.equals("Difficulty")
																|| eleName.equals("MountainAreaName") || eleName.equals("SnowMaking")
																|| eleName.equals("Grooming") || eleName.equals("NightSkiing"))) {
						textBuffer = "";
					}
					break;

				case 14: {
					if (eleName.equals("updated")) {
						textBuffer = "";
					} else if (eleName.equals("area")) {
						currentArea = attrs.getValue("name");
					} else if (eleName.equals("trail")) {
						currentTrail = new Dictionary();
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed").equals("yes")));
						currentTrail.put("runStatus", new NumberValue(attrs.getValue("status").equals("Open")));
						currentTrail.put("snowmaking", new NumberValue(attrs.getValue("snowMaking").equals("yes")));
						currentTrail.put("groupKey", currentArea);
						// Easiest, More Difficult, Most Difficult, Expert Only, Terrain Park
						String difficulty = attrs.getValue("difficulty");
						int level = 0;
						if (difficulty.equals("Easiest"))
							level = 2;
						else if (difficulty.equals("More Difficult"))
							level = 4;
						else if (difficulty.equals("Most Difficult"))
							level = 6;
						else if (difficulty.equals("Expert Only"))
							level = 7;
						else if (difficulty.equals("Terrain Park"))
							level = 9;
						currentTrail.put("level", new NumberValue(level));
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;
				}

				// This layout reads an HTML table. A `th` element with a `scope` attribute starts
				// a trail and captures its header text, and later `td` cells are captured only
				// while that trail is open.
				case 15:
					if (eleName.equals("updated")) {
						textBuffer = "";
					} else if (eleName.equals("th") && attrs.getValue("scope") != null) {
						currentTrail = new Dictionary();
						textBuffer = "";
					} else if (eleName.equals("td") && currentTrail != null) {
						textBuffer = "";
					}
					break;

				case 16: {
					if (eleName.equals("last_updated")) {
						textBuffer = "";
					} else if (eleName.equals("item")) {
						currentTrail = new Dictionary();
						int level = 0;
						String difficulty = attrs.getValue("difficulty");

						if (difficulty.equals("easiest"))
							level = 2;
						else if (difficulty.equals("more difficult"))
							level = 4;
						else if (difficulty.equals("advanced"))
							level = 6;
						else if (difficulty.equals("expert"))
							level = 7;

						currentTrail.put("level", new NumberValue(level));
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("grooming").equals("groomed")));
						currentTrail.put("runStatus", new NumberValue(attrs.getValue("status").equals("open")));
						currentTrail.put("groupKey", attrs.getValue("location"));
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;
				}

				case 18: {
					// The section flag is set before it is tested, so `updated`, `area`, `trail`
					// and `park` elements are read only after `<areas>` has opened.
					if (eleName.equals("areas"))
						inTrailSection = true;
					if (inTrailSection) {
						if (eleName.equals("updated")) {
							textBuffer = "";
						} else if (eleName.equals("area")) {
							currentAreaName = attrs.getValue("name");
						} else if (currentAreaName != null && (eleName.equals("trail") || eleName.equals("park"))) {
							currentTrail = new Dictionary();
							int level = 0;
							// Types are compared in lower case, so "Green" and "GREEN" both map to
							// level 2. Unlisted types leave level 0.
							String type = attrs.getValue("type").toLowerCase();
							if (type.equals("firsttimer_yellow"))
								level = 1;
							else if (type.equals("green"))
								level = 2;
							else if (type.equals("greenblue"))
								level = 3;
							else if (type.equals("blue"))
								level = 4;
							else if (type.equals("black"))
								level = 6;
							currentTrail.put("level", new NumberValue(level));
							currentTrail.put("name", attrs.getValue("name"));
							boolean groomed = attrs.getValue("groomed").equals("yes");
							currentTrail.put("groomed", new NumberValue(groomed));
							String status = attrs.getValue("status");
							currentTrail.put("runStatus", new NumberValue(status.equals("open")));
							currentTrail.put("snowmaking", new NumberValue(attrs.getValue("snowMaking").equals("yes")));
							// Parks are grouped under the fixed key "Terrain Parks" rather than
							// under their area.
							currentTrail.put("groupKey", eleName.equals("park") ? "Terrain Parks" : currentAreaName);
							trailList.items.add(currentTrail);
							currentTrail = null;
						}
					}
					break;
				}

				case 19: {
					if (eleName.equals("report")) {
						TrailStatus.this.timestamp = attrs.getValue("updated");
					} else if (eleName.equals("area")) {
						currentAreaName = attrs.getValue("name");
					} else if (currentAreaName != null && eleName.equals("trail")) {
						String difficulty = attrs.getValue("difficulty");
						String status = attrs.getValue("status");
						int level = 0;
						currentTrail = new Dictionary();
						if (difficulty.equals("Novice") || difficulty.equals("Easiest"))
							level = 2;
						else if (difficulty.equals("Advanced Novice"))
							level = 3;
						else if (difficulty.equals("Intermediate"))
							level = 4;
						else if (difficulty.equals("Advanced Intermediate"))
							level = 5;
						else if (difficulty.equals("Expert"))
							level = 6;
						else if (difficulty.equals("Extreme"))
							level = 7;
						currentTrail.put("level", new NumberValue(level));
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed").equals("Yes")));
						// "onHold" is stored as `runStatus` 5; any other status is compared with
						// "open" as a boolean.
						if (status.equals("onHold")) {
							currentTrail.put("runStatus", new NumberValue(5));
						} else {
							currentTrail.put("runStatus", new NumberValue(status.equals("open")));
						}
						currentTrail.put("snowmaking", new NumberValue(attrs.getValue("snowMaking").equals("Yes")));
						currentTrail.put("groupKey", currentAreaName);
						// in summer only summer trails are listed; the trail stays current for its description
						if (!TappedApp.resort.summer || attrs.getValue("summer").equals("Yes"))
							trailList.items.add(currentTrail);
					} else if (currentTrail != null && eleName.equals("description")) {
						textBuffer = "";
					}
					break;
				}

				case 20: {
					if (eleName.equals("updated")) {
						textBuffer = "";
					} else if (eleName.equals("area")) {
						currentAreaName = attrs.getValue("name");
					} else if (currentAreaName != null && eleName.equals("trail")) {
						String difficulty = attrs.getValue("difficulty");
						currentTrail = new Dictionary();
						int level = 0;
						// Values are compared case-sensitively; for example, "Expert" matches no
						// case here and leaves level 0.
						if (difficulty.equals("kids"))
							level = 1;
						else if (difficulty.equals("beginners"))
							level = 2;
						else if (difficulty.equals("more difficult"))
							level = 4;
						else if (difficulty.equals("most difficult"))
							level = 6;
						else if (difficulty.equals("expert"))
							level = 7;
						currentTrail.put("level", new NumberValue(level));
						currentTrail.put("name", attrs.getValue("name"));
						currentTrail.put("groomed", new NumberValue(attrs.getValue("groomed").equals("yes")));
						currentTrail.put("runStatus", new NumberValue(attrs.getValue("status").equals("open")));
						currentTrail.put("groupKey", currentAreaName);
						trailList.items.add(currentTrail);
						currentTrail = null;
					}
					break;
				}

				default:
					break;
			}
		}

		@Override
		public void endElement(String uri, String eleName, String elementName) throws SAXException
		{
			// This is shared by the layouts that convert captured difficulty text into a level
			// number.
			int level;
			switch (TappedApp.resortType.ordinal()) {
				case 1:
				case 10:
					if (eleName.equals("timestamp"))
						timestamp = textBuffer;
					break;

				case 2:
					if (eleName.equals("trails")) {
						inTrailSection = false;
						// nothing after the trail section is needed
						throw new SAXException("__DataDone");
					}
					break;

				case 5:
					// Only `_LastUpdated` sets `textBuffer` in this layout, so any non-null buffer
					// here holds the timestamp text.
					if (textBuffer != null)
						timestamp = textBuffer;
					break;

				case 6:
					// The trail is added at `</run>` even if none of its child elements appeared.
					if (eleName.equals("run")) {
						trailList.items.add(currentTrail);
						currentTrail = null;
					} else if (textBuffer != null) {
						if (eleName.equals("LastUpdate"))
							timestamp = textBuffer;
						else if (eleName.equals("Name"))
							currentTrail.put("name", textBuffer);
						else if (eleName.equals("Type")) {
							level = 0;
							if (textBuffer.equals("Green"))
								level = 2;
							else if (textBuffer.equals("Blue"))
								level = 4;
							else if (textBuffer.equals("Black"))
								level = 6;
							currentTrail.put("level", new NumberValue(level));
						} else if (eleName.equals("Groomed"))
							currentTrail.put("groomed", new NumberValue(textBuffer.equals("y")));
						else if (eleName.equals("Snowmaking"))
							currentTrail.put("snowmaking", new NumberValue(textBuffer.equals("y")));
						else if (eleName.equals("Operate"))
							currentTrail.put("runStatus", new NumberValue(!textBuffer.equals("Closed")));
					}
					break;

				case 9:
					if (eleName.equals("run") || eleName.equals("park")) {
						trailList.items.add(currentTrail);
						// The park level is set after the dictionary is added, which still works
						// because the list holds the same object.
						if (eleName.equals("park"))
							currentTrail.put("level", new NumberValue(9));
						currentTrail = null;
					} else if (textBuffer != null) {
						if (eleName.equals("title"))
							currentTrail.put("name", textBuffer);
						else if (eleName.equals("difficulty")) {
							level = 0;
							if (textBuffer.equals("beginner"))
								level = 2;
							else if (textBuffer.equals("intermediate"))
								level = 4;
							else if (textBuffer.equals("advanced"))
								level = 6;
							else if (textBuffer.equals("expert"))
								level = 7;
							currentTrail.put("level", new NumberValue(level));
						} else if (eleName.equals("status")) {
							// One status text sets two fields. For example, "Groomed" counts as
							// open (because it is not "Closed") and also marks the trail groomed.
							currentTrail.put("runStatus", new NumberValue(!textBuffer.equals("Closed")));
							if (textBuffer.equals("Groomed") || textBuffer.startsWith("Groomer's Choice"))
								currentTrail.put("groomed", new NumberValue(true));
						}
					}
					break;

				case 11:
					if (textBuffer != null)
						timestamp = textBuffer;
					break;

				case 12:
					if (eleName.equals("RunStatus") || eleName.equals("Parks")) {
						inTrailSection = false;
					} else if (inTrailSection) {
						// A `Run` whose name is "-" is neither added nor cleared; the next `Run`
						// start replaces it. At `</Run>` the buffer is already null, so the field
						// branch below does nothing.
						if ((eleName.equals("Run") && !currentTrail.getString("name").equals("-")) || eleName.equals("Park")) {
							trailList.items.add(currentTrail);
							currentTrail = null;
						} else if (textBuffer != null) {
							if (eleName.equals("ParkName")) {
								currentTrail.put("name", textBuffer);
								currentTrail.put("groupKey", "Parks");
							} else if (eleName.equals("ParkStatus"))
								currentTrail.put("runStatus", Boolean.valueOf(textBuffer.equals("Open")));
							else if (eleName.equals("RunName"))
								currentTrail.put("name", textBuffer);
							else if (eleName.equals("RunSnowmaking"))
								currentTrail.put("snowmaking", new NumberValue(textBuffer.equals("true")));
							else if (eleName.equals("RunGroomed"))
								currentTrail.put("groomed", new NumberValue(textBuffer.equals("true")));
							else if (eleName.equals("RunLikely"))
								currentTrail.put("runStatus", new NumberValue(textBuffer.equals("true")));
							else if (eleName.equals("RunAreaID"))
								currentTrail.put("groupKey", textBuffer);
						}
					}
					break;

				case 13:
					if (eleName.equals("Trail")) {
						trailList.items.add(currentTrail);
						currentTrail = null;
					} else if (textBuffer != null) {
						if (eleName.equals("LastUpdate"))
							timestamp = textBuffer;
						else if (eleName.equals("Name"))
							currentTrail.put("name", textBuffer);
						else if (eleName.equals("MountainAreaName"))
							currentTrail.put("groupKey", textBuffer);
						else if (eleName.equals("Status")) {
							int status;
							// Open gives 1, any text starting with "Closed" gives 0, "Lower Open"
							// gives 4, "Upper Open" gives 3, and anything else gives -1.
							if (textBuffer.equals("Open"))
								status = 1;
							else if (textBuffer.startsWith("Closed"))
								status = 0;
							else if (textBuffer.equals("Lower Open"))
								status = 4;
							else if (textBuffer.equals("Upper Open"))
								status = 3;
							else
								status = -1;
							currentTrail.put("runStatus", new NumberValue(status));
						} else if (eleName.equals("Difficulty")) {
							level = 0;
							// For example, "Glades" gives 7, "MediumPark" gives 9 and "Snowshoe"
							// gives 10; unlisted text leaves 0.
							if (textBuffer.equals("Easy"))
								level = 2;
							else if (textBuffer.equals("Easier"))
								level = 3;
							else if (textBuffer.equals("Intermediate"))
								level = 4;
							else if (textBuffer.equals("Advanced Intermediate"))
								level = 5;
							else if (textBuffer.equals("Expert"))
								level = 6;
							else if (textBuffer.equals("Extreme Terrain") || textBuffer.equals("Glades"))
								level = 7;
							else if (textBuffer.equals("LargePark") || textBuffer.equals("MediumPark") || textBuffer.equals("SmallPark"))
								level = 9;
							else if (textBuffer.equals("Snowshoe"))
								level = 10;
							currentTrail.put("level", new NumberValue(level));
						} else if (eleName.equals("SnowMaking"))
							currentTrail.put("snowmaking", new NumberValue(!textBuffer.equals("No")));
						else if (eleName.equals("Grooming"))
							currentTrail.put("groomed", new NumberValue(!textBuffer.equals("No")));
						else if (eleName.equals("NightSkiing"))
							currentTrail.put("nightSkiing", new NumberValue(textBuffer.equals("true")));
					}
					break;

				case 14:
					if (textBuffer != null && eleName.equals("updated"))
						timestamp = textBuffer;
					break;

				case 15:
					if (textBuffer != null && eleName.equals("updated"))
						timestamp = textBuffer;
					if (currentTrail != null) {
						if (eleName.equals("tr")) {
							trailList.items.add(currentTrail);
							currentTrail = null;
						} else if (eleName.equals("th")) {
							// header text is "name (difficulty)"
							int index = textBuffer.indexOf(" (");
							if (index >= 0) {
								currentTrail.put("name", textBuffer.substring(0, index));
								String difficulty = textBuffer.substring(index + 2);
								level = 0;
								if (difficulty.equals("Green)"))
									level = 2;
								else if (difficulty.equals("Blue)"))
									level = 4;
								else if (difficulty.equals("Black)"))
									level = 6;
								else if (difficulty.equals("Double Black)"))
									level = 7;
								currentTrail.put("level", new NumberValue(level));
							}
						} else if (eleName.equals("td")) {
							// the first cell is the run status, the next one the grooming
							if (currentTrail.map.get("runStatus") != null)
								currentTrail.put("groomed", new NumberValue(textBuffer.equals("Groomed")));
							else
								currentTrail.put("runStatus", new NumberValue(textBuffer.equals("Open")));
						}
					}
					break;

				case 16:
					if (textBuffer != null && eleName.equals("last_updated"))
						timestamp = textBuffer;
					break;

				case 18:
					if (eleName.equals("areas")) {
						inTrailSection = false;
					} else if (eleName.equals("area")) {
						currentAreaName = null;
					} else if (textBuffer != null && eleName.equals("updated")) {
						timestamp = textBuffer;
					}
					break;

				case 19:
					if (eleName.equals("area")) {
						currentAreaName = null;
					} else if (eleName.equals("description")) {
						// An empty description is not stored, so `hz_description` appears only on
						// trails that actually have one.
						if (textBuffer != null && textBuffer.length() > 0)
							currentTrail.put("hz_description", textBuffer);
					} else if (eleName.equals("trail")) {
						currentTrail = null;
					}
					break;

				case 20:
					if (eleName.equals("updated"))
						timestamp = textBuffer;
					break;

				default:
					break;
			} 	// end switch

			// Because the buffer is cleared after every closing tag, text that follows a nested
			// closing tag inside a captured element is lost, and each capture starts fresh.
			textBuffer = null;
        }

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The parser may split one text node across several calls, so the pieces are appended
			// rather than replaced.
			if (textBuffer != null)
				textBuffer = textBuffer.concat(new String(ch, start, length));
		}
    }

	/**
	 * These paints are static, so every instance shares them. `loadTrails` sets this one up as a
	 * rounded stroke in the plist `color`.
	 */
	public static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * `loadTrails` sets this one up as a dashed stroke in the plist `patternColor`.
	 */
	public static final Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * This stays null if the plist has no `dateFormat`; the timestamp parse in `requestUrl` then
	 * throws, the error is caught, and `timestampDate` stays null.
	 */
	public SimpleDateFormat dateFormat;
	/**
	 * This is the bundled plist. When it is null, `refresh` returns true at once and never starts
	 * a fetch.
	 */
	public Dictionary data;
	/**
	 * This is the plist `trailGroups` array. Each group's `groupTrails` list is cleared and
	 * refilled after every round that produced trails.
	 */
	public ObjectArray groups;
	/**
	 * This is true from the start of a round in `refresh` until `requestUrl` runs past the last
	 * URL; while it is set, further refresh calls are ignored.
	 */
	public boolean loading;
	public boolean hadError;
	/**
	 * Only feed layout 8 writes this, and nothing resets it.
	 */
	public String areaName;
	public String timestamp;
	public Date timestampDate;
	/**
	 * `loadTrails` sets this to the epoch, so the first refresh fetches unless `maxAge` is
	 * enormous. It advances only after a round with no errors, so a failed round is retried on the
	 * next refresh.
	 */
	public Date lastFetch;
	public long cachedTime;
	/**
	 * This is null until a refresh starts and while the network is unavailable. The downloaded
	 * trail dictionaries are collected here from every URL in the round.
	 */
	public ObjectArray trailList;
	/**
	 * This is the position in the plist `urls` array for the request in flight; each callback
	 * increments it before asking for the next URL.
	 */
	public int urlIndex;
	/**
	 * This is passed to the session loader as the accepted cache age; a forced refresh uses 0.
	 */
	public long maxAge;		// in milliseconds

	public boolean hideClosed;
	/**
	 * These stay null unless the last round saw matched trails with a status or grooming value.
	 */
	public NumberValue openCount;
	public NumberValue groomedCount;
	public int trailCount;
	public int levelIconRes;
	/**
	 * The base width of 10 is scaled by display density divided by 1.5; for example, density 3.0
	 * gives 20 pixels.
	 */
	public float strokeWidth = 10.0f * TappedApp.displayDensity / 1.5f;

	public TrailStatus() {
		// A local receiver for ".networkOn" starts a refresh when the network returns. It passes
		// no activity and does not force the refresh, so the `maxAge` check still applies.
		loadTrails();
		IntentFilter networkOn = new IntentFilter(".networkOn");
		BroadcastReceiver networkOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (".networkOn".equals(intent.getAction()))
					refresh(null, false);
			}
		};
		TappedApp.localBroadcastManager.registerReceiver(networkOnReceiver, networkOn);
	}

	public static TrailStatus instance = null;

	/**
	 * The instance is created on first use and reused after that, so the plist is loaded and the
	 * receiver registered only once.
	 */
	public static TrailStatus getInstance() {
		if (instance == null)
			instance = new TrailStatus();
		return instance;
	}

	public void loadTrails() {
		lastFetch = new Date(0);
		// The summer plist is used whenever the resort is in summer mode; if neither file loads,
		// `data` stays null and nothing below runs.
		if (TappedApp.resort.summer)
			data = (Dictionary) AppUtils.loadPlist((File) null, "Trails_summer");
		else
			data = (Dictionary) AppUtils.loadPlist((File) null, "Trails");
		trailList = null;

		if (data != null) {
			levelIconRes = Layouts.listrow_trail_detail_right;
			groups = (ObjectArray)data.map.get("trailGroups");
			String dateFmt = data.getString("dateFormat");
			if (dateFmt != null)
				dateFormat = new SimpleDateFormat(dateFmt);
			ObjectArray trails = (ObjectArray)data.map.get("trails");
			for (Object t : trails) {
				Dictionary trail = (Dictionary)t;
				int numLevels = TappedApp.resort.gridCount;
				// `TappedApp.resort.gridCount` decides how many map levels are read. Each level's
				// path string is read from key "0", "1", and so on, and the built path is stored
				// under the matching "+" key.
				for (int level = 0; level < numLevels; level++) {

					String pathString = trail.getString(levelKeys[level]);
					if (pathString == null)
						continue;
					String[] modes = pathString.split(":");

					TrailPath path = null;
					// A string with colon-separated parts becomes a multi-point path; a single
					// entry is treated as one point.
					if (modes.length > 1)
						path = new TrailPath(modes);
					else {
						// "{0,0}" means the trail has no point of its own; if it has a `rect` that
						// parses, that rectangle becomes the path.
						if ("{0,0}".equals(pathString)) {
							// no point given - fall back to the trail's rectangle
							if (trail.map.get("rect") != null) {
								RectF rect = AppUtils.toRectF((Object) trail.getString("rect"));
								if (rect != null) {
									path = new TrailPath(rect);
								}
							}
						} else {
							PointF point = AppUtils.parsePoint(modes[0]);
							// A point with x equal to 0 produces no path, so such a trail does not
							// get `hasPath`.
							if (point.x != 0.0f)
								path = new TrailPath(point, 30.0f);
						}
					}
					if (path != null) {
						trail.put(levelPathKeys[level], path);
						trail.put("hasPath", new NumberValue(true));
					}
				}
			}
			int strokeColor = AppUtils.parseColor(data.getString("color"));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeCap(Paint.Cap.ROUND);
			linePaint.setColor(strokeColor);
			linePaint.setStrokeWidth(strokeWidth);

			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(strokeColor);

			strokeColor = AppUtils.parseColor(data.getString("patternColor"));
			patternPaint.setStyle(Paint.Style.STROKE);
			patternPaint.setColor(strokeColor);
			patternPaint.setStrokeWidth(strokeWidth);
			// The dashes are on for strokeWidth/8 and off for strokeWidth/3, with phase 1; for
			// example, a width of 20 gives 2.5 on and about 6.67 off.
			float[] intervals = new float[] { strokeWidth / 8, strokeWidth / 3 };
			patternPaint.setPathEffect(new DashPathEffect(intervals, 1));

			hideClosed = data.getBoolean("hideClosedTrails");

			refreshInterval = AsyncLoader.getDefaultRefresh(data, 3600);
			Prefs.setRefreshInterval("pref_refreshTrails", -1);
		}
	}

	/**
	 * This needs `data` and `trailList` to be set, which `refresh` does before its first call.
	 * Each call either starts loading one URL or, once the index has passed the last URL, finishes
	 * the round.
	 */
	public final void requestUrl(int index) {
		// see if we need to get more trail data
		ObjectArray urls = (ObjectArray)data.map.get("urls");
		if (index < urls.size()) {
			Dictionary d = (Dictionary)urls.items.get(index);
			String url = d.getString("url");
			// The session loader answers through `dataLoaded` or `dataFailed`, and both of them
			// call back here with the next index.
			TappedApp.sessionData.loadData(this, url, Long.valueOf(maxAge));
		} else {
			// finished getting data
			loading = false;
			// A round with any failed URL shows a toast and leaves `lastFetch` unchanged, so the
			// data is fetched again on the next refresh.
			if (hadError)
				Toast.makeText(TappedApp.appContext, "Trail status information may be incomplete", Toast.LENGTH_LONG).show();
			else
				lastFetch = new Date();

			// If no trails were received, the groups and counts are left alone, and only the
			// broadcast below is sent.
			if (trailList.size() > 0) {
				// clear the group lists
				for (Object g : groups) {
					Dictionary group = (Dictionary)g;
					ObjectArray da = (ObjectArray)group.map.get("groupTrails");
					da.items.clear();
				}

				// merge the static trail info, count trails and put them into their groups
				boolean open = false;
				boolean groomed = false;
				int openTrails = 0;
				int groomedTrails = 0;
				for (Object o : trailList) {
					Dictionary td = (Dictionary) o;
					NumberValue status = (NumberValue) td.map.get("runStatus");
					NumberValue isGroomed = (NumberValue) td.map.get("groomed");
					String name = td.getString("name");
					// Only downloaded entries that have a status or grooming value are matched.
					// Their names are compared case-insensitively with the static trails, and the
					// first match wins.
					if (status != null || isGroomed != null) {
						ObjectArray trailArray = (ObjectArray)data.map.get("trails");
						for (Object t : trailArray) {
							Dictionary trail = (Dictionary)t;
							String trailName = trail.getString("name");
							if (name.compareToIgnoreCase(trailName) == 0) {
								// copy the static trail info into the downloaded entry
								for (String key : trail.keys()) {
									if (key.equals("level"))
										td.put(key, new NumberValue(trail.getString(key)));
									else
										td.put(key, trail.map.get(key));
								}
								if (trail.map.get("trailName") != null)
									td.put("name", trail.map.get("trailName"));

								if (!td.getBoolean("excludeFromCount")) {
									// These flags decide which counts are shown. Any matched trail
									// with a status sets `open`, whether it is open or closed.
									// `groomed` is set only by an open trail with a grooming
									// value, or by a trail that has a grooming value but no
									// status. For example, a closed but groomed trail sets `open`
									// alone.
									if (status != null) {
										if (status.booleanValue()) {
											openTrails++;
											if (isGroomed != null) {
												if (isGroomed.booleanValue())
													groomedTrails++;
												open = groomed = true;
											} else
												open = true;
										} else
											open = true;
									} else if (isGroomed != null) {
										if (isGroomed.booleanValue())
											groomedTrails++;
										groomed = true;
									}
								}

								// A group without `groupName` accepts any trail. A named group
								// takes a trail only if their `groupKey` values match, or if the
								// trail has a value under the key named by the group's `groupMap`.
								// The trail is placed in the first group that accepts it.
								for (Object g : groups) {
									Dictionary group = (Dictionary) g;
									String groupKey = group.getString("groupKey");
									if (group.map.get("groupName") != null
											&& (groupKey == null || !groupKey.equals(td.getString("groupKey")))
											&& td.getString(group.getString("groupMap")) == null) {
										continue;
									}
									ObjectArray groupTrails = (ObjectArray) group.map.get("groupTrails");
									groupTrails.items.add(td);
									break;
								}
								break;
							}
						}
					}
					// Every downloaded entry counts toward `trailCount` unless it is excluded,
					// including entries that matched no static trail and so appear in no group.
					if (!td.getBoolean("excludeFromCount"))
						trailCount++;
				}

				// sort each group by level, then by name
				for (Object g : groups) {
					Dictionary group = (Dictionary) g;
					ObjectArray groupTrails = (ObjectArray) group.map.get("groupTrails");
					String[] levelSort = {"level", "name"};
					// Each group is sorted by level first, with ties broken by name.
					Collections.sort(groupTrails.items, new FieldComparator(groupTrails, levelSort));
				}

				// For example, 12 open trails with grooming data give `openCount` 12 and
				// `groomedCount` equal to the groomed tally. Without any status data, grooming is
				// counted only when `hideClosed` is set.
				if (open) {
					openCount = new NumberValue(openTrails);
					if (groomed)
						groomedCount = new NumberValue(groomedTrails);
				} else if (hideClosed && groomed) {
					groomedCount = new NumberValue(groomedTrails);
				}
				try {
					// A missing format, a missing timestamp or a mismatched text all end up in the
					// catch, leaving `timestampDate` null.
					timestampDate = dateFormat.parse(timestamp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Listeners are notified after every finished round, even one that received no trails
			// or had errors.
			TappedApp.sendNoteBroadcast(TrailStatus.trailsUpdatedAction, -1);
		}
	}

	/**
	 * The return value is the `loading` flag, or true when there is no plist.
	 */
	public boolean refresh(Activity activity, boolean forceRefresh) {
		if (data == null)
			return true;
		maxAge = forceRefresh ? 0 : Prefs.getRefreshInterval("pref_refreshTrails");		// in milliseconds
		// A call made while a round is running, or within `maxAge` of the last successful round,
		// changes nothing. For example, with `maxAge` set to 3600000 and the last fetch 20 minutes
		// ago, the call returns at once.
		if (loading || (System.currentTimeMillis() - lastFetch.getTime()) <= maxAge)
			return loading;
		// Results are cleared before the network check, so a refresh made offline also leaves the
		// counts and trail list empty. In that case no broadcast follows.
		openCount = null;
		groomedCount = null;
		trailList = null;
		timestamp = null;
		timestampDate = null;
		trailCount = 0;
		if (!TappedApp.isNetworkAvailable()) {
			AppUtils.showMessage(activity, "Trail status information is not available");
			return loading;
		}
		// The error flag and URL index are reset before `loading` is set and the first URL is
		// requested, because every callback relies on them.
		trailList = new ObjectArray(150);
		hadError = false;
		urlIndex = 0;
		loading = true;
		requestUrl(urlIndex);
		return loading;
	}

	@Override
	public void dataLoaded(String data, String url) {
		if (data != null) {
			ObjectArray urls = (ObjectArray)this.data.map.get("urls");
			Dictionary urlDict = (Dictionary)urls.get(urlIndex);
			String blockStart = urlDict.getString("blockStart");
			// The page is cut from the start of the `blockStart` match to the end of the first
			// `blockEnd` after it, keeping both markers. If either marker is not found, the whole
			// page is kept.
			if (blockStart != null && blockStart.length() > 0) {
				// only keep the part of the page between the block markers
				int start = AppUtils.indexOfPattern(blockStart, data);
				if (start >= 0) {
					String blockEnd = urlDict.getString("blockEnd");
					int end = data.indexOf(blockEnd, start);
					if (end >= 0)
						data = data.substring(start, end + blockEnd.length());
				}
			}
			if (AppUtils.isJson(data)) {
				// JSON is read only for this resort; a JSON reply for any other resort adds no
				// trails and is not counted as an error.
				if (TappedApp.resortType == Resort.PERISHER) {
					ObjectArray trails = (ObjectArray) AppUtils.parseJson(data);
					for (Object t : trails) {
						Dictionary d = (Dictionary)t;
						Dictionary trail = new Dictionary();
						trail.put("groupKey", d.map.get("LocationID"));
						trail.put("name", d.map.get("Name"));
						trail.put("runStatus", Boolean.valueOf(d.getString("RunStatus").equals("Open")));
						trail.put("groomed", Boolean.valueOf(d.getString("Groomed").equals("YES")));
						trail.put("snowmaking", Boolean.valueOf(d.getString("Snowmaking").equals("YES")));
						int perishersLevel = ((DictionaryText)d.map.get("LevelID")).intValue();
						int level = 0;
						if (perishersLevel == 3)
							level = 2;			// easiest
						else if (perishersLevel == 2)
							level = 4;			// more difficult
						else if (perishersLevel == 4)
							level = 5;			// advanced intermediate
						else if (perishersLevel == 1)
							level = 6;			// most difficult
						else if (perishersLevel == 6)
							level = 7;			// expert only
						else if (perishersLevel == 5)
							level = 9;			// terrain park
						trail.put("level", new NumberValue(level));
						trailList.items.add(trail);
					}
				}
			} else {
	    		// Namespace awareness makes the parser pass local names as `eleName`, which is
	    		// what the handler's element comparisons use.
	    		SAXParserFactory factory = SAXParserFactory.newInstance();
	    		factory.setNamespaceAware(true);
				try {
					XMLReader xmlReader = factory.newSAXParser().getXMLReader();
					try {
						// Turning off external entities stops the parser from fetching or
						// including outside content named in the feed.
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignored) {
						// the parser does not offer these features
					}
					xmlReader.setContentHandler(new TrailXmlHandler());
					xmlReader.parse(new InputSource(new StringReader(data)));
				} catch (SAXException se) {
					// The `__DataDone` marker from the layout-2 handler is a normal early stop;
					// any other SAX error marks the round incomplete.
					if (!se.getMessage().equals("__DataDone"))
						hadError = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					hadError = true;
				}
			}
		} else {
			hadError = true;
		}
		// The chain moves on whatever happened with this reply, so one bad URL does not stop the
		// remaining ones.
		urlIndex++;
		requestUrl(urlIndex);
	}

	@Override
	public void dataFailed(String url, String msg) {
		// A failed download is treated like an unreadable reply: the round is marked incomplete
		// and the next URL is requested.
		hadError = true;
		urlIndex++;
		requestUrl(urlIndex);
	}

	/**
	 * These hold six plist keys, one per map level, for the raw path strings that `loadTrails`
	 * reads.
	 */
	public static final String[] levelKeys = {"0", "1", "2", "3", "4", "5"};
	/**
	 * These are the keys under which `loadTrails` stores the built paths, matching `levelKeys` by
	 * position.
	 */
	public static final String[] levelPathKeys = {"0+", "1+", "2+", "3+", "4+", "5+" };
}
