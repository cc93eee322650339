/*
 * Builds the conditions screen as a table whose sections are described by an array of
 * dictionaries. That array comes from the property list named in the fragment arguments, or else
 * from ConditionsManager's config. Each section's reportType selects its cell holder and its
 * header timestamp, and its rows value gives the row count. Cell holders read values from
 * ConditionsManager's data and format them with the manager's helpers. While resumed, a local
 * broadcast receiver reloads either one forecast row or the whole table when conditions or
 * settings change, and a refresh menu item forces a new fetch.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.app.TappedApp;

import app.data.ConditionsManager;
import app.data.AppUtils;
import app.data.LiftStatus;
import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.ObjectArray;
import app.detail.SettingsFragment;
import app.detail.TableFragment;
import app.drawable.ArrayIds;
import app.drawable.Ids;
import app.drawable.Layouts;
import app.drawable.Menus;
import app.drawable.StringIds;

import java.util.Date;

/**
 * The S_ constants are the reportType values found in section dictionaries. viewTypeAt returns
 * them as view types, and holderForType and titleForHeaderInSection switch on them.
 */
public class ConditionsViewController extends TableFragment {

	// | types

	public static final int S_SNOW = 0, S_CURRENTCONDITIONS = 1, S_REPORT = 2, S_LIFTS = 3,
			S_FORECAST = 4, S_ACTIVITIES = 5, S_VIDEO = 6, S_WHEELCHAINS = 7, S_WEBLIST = 8,
			S_IMAGE = 9, S_BULLETIN = 10, S_CURRENTCONDITIONS3 = 11, S_CURRENTCONDITIONSTEXT = 12;

	// | fields

	public ObjectArray sections;
	/**
	 * Set in onCreate to the manager's data object. Some holders read
	 * ConditionsManager.getInstance().data directly instead, and the two agree only while the
	 * manager keeps that same object.
	 */
	public Dictionary masterDictionary;
	/**
	 * Built in onCreate, then registered in onResume and unregistered in onPause.
	 */
	public IntentFilter filter;

	// | custom methods

	public static ConditionsViewController newInstance(Dictionary config) {
		ConditionsViewController fragment = new ConditionsViewController();

		// Only the plist path is kept. onCreate loads the sections from it, and a missing path
		// falls back to the manager's config.
		fragment.args.putString("propertyList", config.getString("propertyList"));
		return fragment;
	}

	private boolean hasBulletin() {
		// The bulletin counts only when the key exists and its string is non-empty. Both
		// numberOfRowsInSection and the header use this test to hide the section.
		return masterDictionary.map.get("bulletin") != null
				&& masterDictionary.getString("bulletin").length() > 0;
	}

	// | SimpleTable implementation

	@Override
	public int numberOfRowsInSection(int section) {
		Dictionary config = (Dictionary) sections.items.get(section);
		int reportType = ((DictionaryText) config.map.get("reportType")).intValue();

		// hide/show handler for bulletin
		if (reportType == S_BULLETIN) {
			if (!hasBulletin()) {
				// A bulletin section without text gets zero rows, so no cells are bound for it.
				return 0;
			}
		}
		// Every other section takes its row count straight from its dictionary, with no check
		// against the data that will fill it.
		return ((DictionaryText) config.map.get("rows")).intValue();
	}

	@Override
	public int numberOfSections() {
		return sections.size();
	}

	@Override
	public CellHolder holderForType(int type) {
		// type is the section's reportType from viewTypeAt. A type not listed here yields null.
		switch (type) {
		case S_SNOW:
			return new SnowViewHolder();
		case S_CURRENTCONDITIONS:
			return new TempViewHolder();
		case S_CURRENTCONDITIONS3:
			return new ThreeTempViewHolder();
		case S_CURRENTCONDITIONSTEXT:
			return new ConditionsTextViewHolder();
		case S_REPORT:
			return new InfoViewHolder();
		case S_LIFTS:
			return new LiftsViewHolder();
		case S_FORECAST:
			return new ForecastViewHolder();
		case S_BULLETIN:
			return new BulletinViewHolder();
		case S_WHEELCHAINS:
			return new WheelChainViewHolder();
		case S_VIDEO:
			return new AvTitleViewHolder();
		case S_IMAGE:
			return new ImageViewHolder();
		case S_WEBLIST:
			return new ItemTextViewHolder();
		default:
			return null;
		}
	}

	// | overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		filter = new IntentFilter();
		filter.addAction(ConditionsManager.conditionsUpdatedAction);
		filter.addAction(SettingsFragment.settingsChangedAction); // take refresh update from settings

		// Stored data from the manager, read by the headers and by most cells.
		masterDictionary = ConditionsManager.getInstance().data; // stored information
		String plFilePath = args.getString("propertyList");
		if (plFilePath != null) {
			Dictionary masterSections = (Dictionary) AppUtils.loadPlist(null, plFilePath);
			// The loaded plist must be a dictionary whose cells entry is an array of section
			// dictionaries.
			sections = (ObjectArray) masterSections.map.get("cells");
		} else {
			sections = (ObjectArray) ConditionsManager.getInstance().config.map.get("cells");
		}

		Dictionary config = ConditionsManager.getInstance().config;
		// The manager's config is always used here, even when the sections came from a separate
		// plist.
		configureFromDictionary(config);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered before refresh is started, so a completion broadcast sent after this point
		// reaches the receiver.
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
		if (ConditionsManager.getInstance().refresh(host, false)) {
			// When refresh reports true, a fetch is under way and the spinner is started with an
			// empty string.
			TappedApp.toggleSpinner("");
		} else {
			dataUpdated(); // ordinarily, receiver handles this after fetch
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here means broadcasts arriving while paused are dropped. onResume then
		// either refreshes again or reloads the table directly.
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
		// Paired with the toggleSpinner("") calls that start the spinner in onResume and on menu
		// refresh.
		TappedApp.toggleSpinner(null);
	}

	@Override
	public void onStart() {
		super.onStart();

		TappedApp.trackScreen("Conditions", null, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the home-screen instance replaces the menu with the refresh menu. Other instances
		// leave the menu as they find it.
		if (this.host.isHomeScreen()) {// main conditions page
			menu.clear();
			inflater.inflate(Menus.generalrefresh_main, menu);
			this.host.tintMenuIcons(menu, new int[0]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Ids.menu_generalrefresh) {
			// start spinner after the refresh block is started
			if (ConditionsManager.getInstance().refresh(this.host, true)) {
				TappedApp.toggleSpinner("");
			}
		}
		// Returns true for every item, including ones other than refresh.
		return true;
	}

	// | private

	private int sectionForViewType(int viewType) {
		// Finds the first section whose reportType matches, or -1 if none does. For example, with
		// reportTypes 0, 1 and 4, looking up S_FORECAST returns 2.
		int index = 0;
		for (Dictionary config : sections) {
			if (viewType == ((DictionaryText) config.map.get("reportType")).intValue()) {
				return index;
			}
			++index;
		}
		return -1;
	}

	@Override
	public void tappedAt(IndexPath p) {
		Dictionary config = (Dictionary) sections.get(p.section);
		// Only video and web-list sections respond to taps. Other types fall through and do
		// nothing.
		switch (viewTypeAt(p)) {
		case S_VIDEO: { // resort video
			String url = config.getString("url");
			WebViewController nextViewController = WebViewController.newInstance(url,
					config.getString("section"));
			host.showFragment(nextViewController);
			break;
		}

		case S_WEBLIST: { // bulletin items
			ObjectArray content = (ObjectArray) config.map.get("rowArray");
			// The tapped row indexes the same rowArray that ItemTextViewHolder used for its title,
			// so the URL matches the label shown.
			Dictionary row = (Dictionary) content.get(p.row);
			String url = row.getString("url");
			String title = row.getString("title");
			WebViewController nextViewController = WebViewController.newInstance(url, title);
			host.showFragment(nextViewController);
			break;
		}
		}
	}

	// | overrides of config

	@Override
	public String titleForHeaderInSection(int section) {
		String result;
		Dictionary config = (Dictionary) sections.items.get(section);
		// The section title from the plist is the base, and only some report types have a
		// timestamp added.
		result = config.getString("section");

		// modify the header with time stamps
		int reportType = config.getInt("reportType");
		Date date = null;
		switch (reportType) {

		case S_CURRENTCONDITIONS:
		case S_CURRENTCONDITIONS3:
		case S_CURRENTCONDITIONSTEXT:
			date = masterDictionary.getDate("conditionsTime");
			break;

		case S_SNOW:
			date = masterDictionary.getDate("snowTime");
			break;

		case S_LIFTS:
			// The lift timestamp comes from LiftStatus rather than from the conditions data.
			date = LiftStatus.getInstance().updatedDate;
			break;

		case S_FORECAST:
			date = masterDictionary.getDate("forecastTime");
			break;

		case S_BULLETIN:
			if (!hasBulletin()) {
				// A null header goes with the zero row count for an empty bulletin.
				return null;
			}
			break;

		}

		if (date != null) {
			// Applied only when the chosen key held a date. Sections without one keep the plain
			// title.
			result = AppUtils.formatTitle(date, result);
		}

		return result;
	}

	@Override
	public int viewTypeAt(IndexPath path) {
		Dictionary config = (Dictionary) sections.get(path.section);
		// Every row in a section shares the section's reportType, so the row index is ignored.
		return ((DictionaryText) config.map.get("reportType")).intValue();
	}

	// --- bindable cells ---

	// | snow cell

	public class SnowViewHolder extends ConditionsRowViewHolder {

		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);
			// Keys are built from the row index. For example, row 1 reads snow1_mid and
			// snow1_summit.
			String key = String.format("snow%d_", indexPath.row);
			// The Snow_Title array must have an entry for each row configured in the section.
			String records[] = getResources().getStringArray(ArrayIds.Snow_Title);
			// Without a multipliers entry the range is formatted unscaled, with a factor of 1.0.
			float multiplier = (config.map.get("multipliers") == null) ? 1.0f
					: ((DictionaryText) config.map.get("multipliers")).floatValue();
			String summitValue = ConditionsManager.getInstance().formatRange(key + "summit",
					multiplier);

			// With a summit value, the row shows a title and two labelled values at label size.
			if (summitValue != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(records[indexPath.row]);
				// Sizes are set in both branches because holders are recycled between rows that
				// may take the other branch.
				caption1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
				value1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);

				caption1View.setText(getString(StringIds.snow_location0));
				caption2View.setText(getString(StringIds.snow_location1));
				value2View.setText(summitValue);

			} else {// no summit, so place in header and use default font size
				titleView.setVisibility(View.GONE);
				caption1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
				value1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

				caption1View.setText(records[indexPath.row] + ":");
				caption2View.setText(null);
				value2View.setText(null);
			}

			// The mid value is shown in both layouts.
			value1View.setText(ConditionsManager.getInstance().formatRange(key + "mid", multiplier));

		}
	}

	// | temp 2 cell

	public class TempViewHolder extends ConditionsRowViewHolder {

		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);

			// Checks the section's configured rows, not the row index. A single-row section shows
			// no title and uses the larger font for all four texts.
			if (((DictionaryText) config.map.get("rows")).intValue() > 1) {// 1 is the special case
				String records[] = getResources().getStringArray(ArrayIds.Temp_Title);

				titleView.setVisibility(View.VISIBLE);
				titleView.setText(records[indexPath.row]);
				caption1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
				value1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
				caption2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
				value2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);

			} else {// only a header, so place in header and use default font size
				titleView.setVisibility(View.GONE);
				caption1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
				value1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
				caption2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
				value2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			}

			// process the row, possibly wind
			boolean wind = config.getBoolean("wind");
			// For example, row 0 reads temp0_base and temp0_summit.
			String key = String.format("temp%d_", indexPath.row);
			caption1View.setText(getString(StringIds.temp_caption0));
			value1View.setText(ConditionsManager.getInstance().formatValue(key + "base"));

			caption2View.setText(getString(wind ? StringIds.wind_caption1 : StringIds.temp_caption1));
			if (wind) {
				// wind range has a special format
				String summitValue = null;
				String value = ConditionsManager.getInstance().data.getString(key + "summit");
				if (value != null) {
					try {
						// The summit entry holds one or two speeds. If formatSpeed yields "16
						// km/h" and "32 km/h", the text becomes "16-32 km/h", because only the
						// number before the first space of the first speed is kept.
						float[] windSpeeds = AppUtils.parseFloats(value);
						String speed = AppUtils.formatSpeed(windSpeeds[0],
								ConditionsManager.useSiUnits);
						if (windSpeeds.length > 1) {
							String[] num = speed.split(" ");
							String temp = AppUtils.formatSpeed(windSpeeds[1],
									ConditionsManager.useSiUnits);
							speed = num[0] + '-' + temp;
						}
						summitValue = speed;
					} catch (Exception e) {
					}
				}

				// Any exception during parsing or formatting leaves summitValue null, so the
				// second value is cleared.
				value2View.setText(summitValue);

			} else { // straight temp processing
				value2View.setText(ConditionsManager.getInstance().formatValue(key + "summit"));
			}
		}
	}

	// | alternate 3-part temp cell

	public class ThreeTempViewHolder extends CellHolder {
		public TextView titleView;
		public TextView caption1View, value1View;
		public TextView caption2View, value2View;
		public TextView caption3View, value3View;

		@SuppressWarnings("deprecation")
		public ThreeTempViewHolder() {
			// Uses a three-value layout and, unlike the two-value cell, never changes font sizes.
			super(vInflater.inflate(Layouts.listrow_conditions_3_title, recyclerView, false));

			// don't highlight
			itemView.setEnabled(false);

			titleView = (TextView) itemView.findViewById(Ids.title);
			caption1View = (TextView) itemView.findViewById(Ids.p1);
			value1View = (TextView) itemView.findViewById(Ids.v1);
			caption2View = (TextView) itemView.findViewById(Ids.p2);
			value2View = (TextView) itemView.findViewById(Ids.v2);
			caption3View = (TextView) itemView.findViewById(Ids.p3);
			value3View = (TextView) itemView.findViewById(Ids.v3);
		}

		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);

			// As in TempViewHolder, the title row is shown only when the section has more than one
			// row.
			if (((DictionaryText) config.map.get("rows")).intValue() > 1) {// 1 is the special case
				String records[] = getResources().getStringArray(ArrayIds.Temp_Title);

				titleView.setVisibility(View.VISIBLE);
				titleView.setText(records[indexPath.row]);
			} else {// only a header
				titleView.setVisibility(View.GONE);
			}

			// process the row
			String key = String.format("temp%d_", indexPath.row);
			caption1View.setText(getString(StringIds.temp_caption0));
			caption2View.setText(getString(StringIds.temp_caption1));
			caption3View.setText(getString(StringIds.temp_caption2));

			// The keys share the temp prefix, for example temp0_base, temp0_mid and temp0_summit
			// for row 0.
			value1View.setText(ConditionsManager.getInstance().formatValue(key + "base"));
			value2View.setText(ConditionsManager.getInstance().formatValue(key + "mid"));
			value3View.setText(ConditionsManager.getInstance().formatValue(key + "summit"));
		}
	}

	// | current conditions text cell

	public class ConditionsTextViewHolder extends CellHolder {
		public TextView titleView;
		public TextView caption1View, value1View;
		public TextView caption2View, value2View;
		public TextView caption3View, value3View;
		public TextView caption4View, value4View;

		@SuppressWarnings("deprecation")
		public ConditionsTextViewHolder() {
			super(vInflater.inflate(Layouts.listrow_conditions_text, recyclerView, false));

			// don't highlight
			itemView.setEnabled(false);

			titleView = (TextView) itemView.findViewById(Ids.title);
			caption1View = (TextView) itemView.findViewById(Ids.p1);
			value1View = (TextView) itemView.findViewById(Ids.v1);
			caption2View = (TextView) itemView.findViewById(Ids.p2);
			value2View = (TextView) itemView.findViewById(Ids.v2);
			caption3View = (TextView) itemView.findViewById(Ids.p3);
			value3View = (TextView) itemView.findViewById(Ids.v3);
			caption4View = (TextView) itemView.findViewById(Ids.p4);
			value4View = (TextView) itemView.findViewById(Ids.v4);
		}

		@Override
		public void bind(IndexPath indexPath) {

			// These keys use the plain row number after an underscore, for example c_weather_2 for
			// row 2.
			String row = String.valueOf(indexPath.row);

			String records[] = getResources().getStringArray(ArrayIds.Conditions_Title);
			// Conditions_Title needs an entry for each row in the section.
			titleView.setText(records[indexPath.row]);

			caption1View.setText(getString(StringIds.c_weather_caption));
			value1View.setText(ConditionsManager.getInstance().data.getString("c_weather_" + row));

			String value = ConditionsManager.getInstance().formatValue("c_temp_" + row);
			// A null or empty temperature hides its caption and value, and the else branch makes
			// them visible again for recycled holders.
			if ((value == null) || value.isEmpty()) {
				caption2View.setVisibility(View.GONE);
				value2View.setVisibility(View.GONE);
			} else {
				caption2View.setVisibility(View.VISIBLE);
				value2View.setVisibility(View.VISIBLE);
				caption2View.setText(getString(StringIds.c_temp_caption));
				value2View.setText(value);
			}

			caption3View.setText(getString(StringIds.c_wind_caption));
			value3View.setText(ConditionsManager.getInstance().data.getString("c_wind_" + row));

			caption4View.setText(getString(StringIds.c_visibility_caption));
			value4View.setText(ConditionsManager.getInstance().data.getString("c_visibility_" + row));

		}
	}

	// | generic 2 row frame
	// used by 2-temp cell and snow cell

	public abstract class ConditionsRowViewHolder extends CellHolder {
		/**
		 * Base holder for the two-value layout, which is shared by the snow and two-temperature
		 * cells.
		 */
		public TextView titleView;
		public TextView caption1View, value1View;
		public TextView caption2View, value2View;
		public float titleTextSize, labelTextSize;

		@SuppressWarnings("deprecation")
		public ConditionsRowViewHolder() {
			super(vInflater.inflate(Layouts.listrow_conditions_2_title, recyclerView, false));

			// don't highlight
			itemView.setEnabled(false);

			titleView = (TextView) itemView.findViewById(Ids.title);
			caption1View = (TextView) itemView.findViewById(Ids.p1);
			value1View = (TextView) itemView.findViewById(Ids.v1);
			caption2View = (TextView) itemView.findViewById(Ids.p2);
			value2View = (TextView) itemView.findViewById(Ids.v2);

			// Both sizes are captured from the freshly inflated layout, so bind can switch between
			// the title size and the label size later.
			titleTextSize = titleView.getTextSize();
			labelTextSize = caption1View.getTextSize();
		}
	}

	// | report/info/wall status cell

	public class InfoViewHolder extends WebTextCell {

		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);
			// Without a keyName entry, the section shows the HTML stored under info.
			String keyName = config.getString("keyName"); // optionally specify the key name
			if (keyName == null) {
				keyName = "info";
			}
			loadHtml(masterDictionary.getString(keyName));
		}
	}

	// | bulletin cell

	public class BulletinViewHolder extends WebTextCell {

		@Override
		public void bind(IndexPath indexPath) {
			String label = masterDictionary.getString("bulletin");
			// The bulletin text is wrapped in a paragraph carrying the bulletin class before it is
			// loaded as HTML.
			loadHtml("<p class=\"bulletin\">" + label + "</p>");
		}
	}

	// | snow report forecast item

	public class ForecastViewHolder extends CellHolder {
		public ImageView iconView;
		public TextView dayView;
		public TextView summaryView;
		public TextView minValueView, minLabelView;
		public TextView maxValueView, maxLabelView;

		@SuppressWarnings("deprecation")
		public ForecastViewHolder() {
			super(vInflater.inflate(Layouts.listrow_conditions_forecast, recyclerView, false));

			// don't highlight
			itemView.setEnabled(false);

			iconView = (ImageView) itemView.findViewById(Ids.forecastIcon);
			dayView = (TextView) itemView.findViewById(Ids.dayText);
			summaryView = (TextView) itemView.findViewById(Ids.summaryText);
			minValueView = (TextView) itemView.findViewById(Ids.minValueText);
			minLabelView = (TextView) itemView.findViewById(Ids.minText);
			maxValueView = (TextView) itemView.findViewById(Ids.maxValueText);
			maxLabelView = (TextView) itemView.findViewById(Ids.maxText);
		}

		@Override
		public void bind(IndexPath indexPath) {
			// The forecasts array must exist, because only the row index is checked against its
			// size.
			ObjectArray forecasts = (ObjectArray) masterDictionary.map.get("forecasts");

			if (ConditionsManager.getInstance().icons != null) {
				// Icons are indexed by row. When no bitmap exists for this row, the icon view is
				// not touched.
				Bitmap bitmap = ConditionsManager.getInstance().icons[indexPath.row];
				if (bitmap != null)
					iconView.setImageBitmap(bitmap);
			}

			minLabelView.setText("Min:"); // TODO: hook up to language lookups
			maxLabelView.setText("Max:");

			// Rows beyond the forecast count keep their previous texts.
			if (indexPath.row < forecasts.size()) {
				Dictionary entry = (Dictionary) forecasts.get(indexPath.row);
				dayView.setText(entry.getString("dayName"));
				summaryView.setText(entry.getString("summary"));
				minValueView.setText(entry.getString("min"));
				maxValueView.setText(entry.getString("max"));
			}
		}
	}

	// | wheelchain cell

	public class WheelChainViewHolder extends DetailCell {

		@Override
		public void bind(IndexPath indexPath) {
			ObjectArray wheelChains = (ObjectArray) masterDictionary.map.get("wheelChains");
			// Same bound check as the forecast cell: an extra row keeps its old text.
			if (indexPath.row < wheelChains.size()) {
				Dictionary entry = (Dictionary) wheelChains.get(indexPath.row);
				label.setText(entry.getString("vehicleType"));
				detail.setText(entry.getString("vehicleStatus"));
			}
		}
	}

	// | image cell

	public class ImageViewHolder extends ImageCell {

		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);
			String imageName = config.getString("image");
			// The image name from the section dictionary is resolved to a drawable id by
			// TappedApp.
			cellImage.setImageResource(TappedApp.getDrawableId(imageName));
		}
	}

	// | easy list cell

	public class ItemTextViewHolder extends SimpleCell {
		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);
			ObjectArray contentArray = (ObjectArray) config.map.get("rowArray");
			// One row per entry of the section's rowArray. The section's rows count has to match
			// it.
			Dictionary row = (Dictionary) contentArray.get(indexPath.row);
			label.setText(row.getString("title"));
		}
	}

	// | AV title cell

	public class AvTitleViewHolder extends SimpleCell {
		@Override
		public void bind(IndexPath indexPath) {
			Dictionary config = (Dictionary) ConditionsViewController.this.sections
					.get(indexPath.section);
			// The title comes from the section dictionary, so every row in the section shows the
			// same text.
			String title = config.getString("avTitle");
			label.setText(title);
		}
	}

	// | lifts cell

	public class LiftsViewHolder extends CellHolder {
		public TextView liftsView;
		public TextView trailsView;

		@SuppressWarnings("deprecation")
		public LiftsViewHolder() {
			super(vInflater.inflate(Layouts.listrow_conditions_lifts, recyclerView, false));
			// don't highlight
			itemView.setEnabled(false);

			liftsView = (TextView) itemView.findViewById(Ids.v1_c_l);
			trailsView = (TextView) itemView.findViewById(Ids.v2_c_l);
		}

		@Override
		public void bind(IndexPath indexPath) {
			String liftCountText;
			String tempStaus = ConditionsManager.getInstance().data.getString("liftsopen");
			if (tempStaus == null) {
				liftCountText = null;
			} else {
				// For example, an open count of 11 with 20 lifts shows 11/20 open. A missing count
				// clears the text.
				tempStaus = AppUtils.formatNumber(tempStaus);
				// "11/20 open"
				liftCountText = String.format("%s/%d%s", tempStaus, LiftStatus.getInstance().liftCount,
						" open");
			}
			liftsView.setText(liftCountText);

			String trailCountText = ConditionsManager.getInstance().formatWithTrailTotal(
					ConditionsManager.getInstance().data.getString("trailsopen"), " open");
			String groomedText = null;
			// Groomed trails are included only when the resort enables them.
			if (TappedApp.resort.showGroomed) {
				groomedText = ConditionsManager.getInstance().formatWithTrailTotal(
						ConditionsManager.getInstance().data.getString("groomed"), " groomed");
			}
			// When both texts exist they are joined with a comma, and when only one exists it is
			// shown alone.
			if (trailCountText != null) {
				if (groomedText != null) {
					trailCountText = String.format("%s, %s", trailCountText, groomedText);
				}
			} else {
				if (groomedText != null) {
					trailCountText = groomedText;
				}
			}
			// the previous text stays when there is nothing to show
			if (trailCountText != null) {
				trailsView.setText(trailCountText);
			}
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConditionsManager.conditionsUpdatedAction.equals(action)) {
				// TODO: what if the rows change (hide/show)?
				int rowIndex = intent.getIntExtra("noteIndex", -1);
				if (rowIndex >= 0) {
					int forecastSection = sectionForViewType(S_FORECAST);
					// If the sections contain no forecast, the row update is ignored.
					if (forecastSection >= 0) {
						// reload the forecast row that got the data
						IndexPath indexPath = new IndexPath(forecastSection, rowIndex);
						reloadRow(indexPath);
					}
				} else {
					dataUpdated();
				}
			} else {// something else like settings changed
				// Settings changes reload every section, since formatting such as units may
				// differ.
				dataUpdated();
			}
		}
	};
}
