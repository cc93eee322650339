/*
 * Presents sectioned data as a single vertical RecyclerView list, with an optional table header
 * and per-section headers and footers, while subclasses supply section counts, row counts, row
 * view types, titles and tap handling. SectionAdapter caches the counts in reloadCounts and
 * converts between (section, row) pairs and flat adapter positions, using negative row values to
 * mark header and footer slots. Subclass data must be ready before onCreateView, because the
 * adapter built there immediately asks numberOfSections and numberOfRowsInSection. The nested cell
 * holders inflate with vInflater and recyclerView, so they can only be built after onCreateView.
 * Rows call back into tappedAt or tappedAccessoryAt after passing a shared one-second click
 * filter.
 */
package app.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Layouts;

import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.plist.Dictionary;

/**
 * Abstract base for table screens; subclasses implement the counting and tapping callbacks and
 * return CellHolder subclasses from holderForType.
 */
@SuppressWarnings("rawtypes")
public abstract class TableFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Key name for a property list; nothing in this class reads it.
	 */
	public static final String kPlistKey = "propertyList";

	public static final String kBackgroundImage = "backgroundImage";

	/**
	 * Negative markers share one space with subclass view types, which must be zero or greater.
	 * SECTIONHEADER, SECTIONFOOTER and TABLEHEADER are also written into IndexPath.row for non-row
	 * slots. EMPTYSECTIONHEADER is only ever a view type, for a header or footer that has nothing
	 * to show.
	 */
	public static final int EMPTYSECTIONHEADER = -1;
	public static final int SECTIONHEADER = -2;
	public static final int SECTIONFOOTER = -3;
	public static final int TABLEHEADER = -4;

	public      RecyclerView recyclerView ;
	public      SectionAdapter rootAdapter;
	public LayoutInflater vInflater;

	/**
	 * Alias of this fragment as a click listener; onClick here does nothing.
	 */
	public       final View.OnClickListener listener = this;

	/**
	 * Time of the last accepted tap on the SystemClock.elapsedRealtime clock, shared by every cell
	 * so that taps on different rows are also filtered.
	 */
	public       long  lastClickTime;
	
	public       Bundle args;
	public       boolean isGrouped             = false;
	public       boolean showFirstHeader       = false;
	public       boolean showSeparator         = true;
	/**
	 * Applied to each row view as it is created. onCreateView lowers it to 0xCCFFFFFF when a
	 * background image loads, so the image shows through the rows.
	 */
	public       int     cellBackgroundColor   = 0xFFFFFFFF; // white

	/**
	 * These three flags are read only by reloadCounts, so changes take effect on the next
	 * dataUpdated or when onCreateView builds a new adapter.
	 */
	public       boolean tableHeaderEnabled = false;
	public       boolean headersEnabled     = true;
	public       boolean footersEnabled     = false;
	public       String  headerImage;
	public       String  headerText;

	public BaseActivity host;

	public int backgroundResourceID;

	public       Bitmap moreImage;
	public       int    moreColor;

	public TableFragment()
	{
		// Installs an empty Bundle right away, so args is never null even when the caller never
		// sets arguments.
		this.setArguments(new Bundle());
		this.args = this.getArguments();
	}

	/**
	 * Responsible for loading background image, if specified
	 * @param plist The property list for this table
	 */
	public void configureFromDictionary(Dictionary plist)
	{
		// Must run before onCreateView: backgroundResourceID and tableHeaderEnabled are read when
		// the view and adapter are built. A null plist leaves every setting unchanged.
		if(plist != null)
		{
			// optionally, a background image for the table
			String back = plist.getString(kBackgroundImage);
			if(back != null) backgroundResourceID = TappedApp.getDrawableId(back);

			// The value of headerView is only tested for presence; the label text and image come
			// from the separate headerText and headerImage keys.
			if(plist.get("headerView") != null) {
				tableHeaderEnabled = true;
				headerText = plist.getString("headerText");
				headerImage = plist.getString("headerImage");
			}
		}
	}

	/** Rebuilds the table, e.g. if the underlying data changes */
	public void dataUpdated()
	{
		SectionAdapter adapter = this.rootAdapter;
		// getItemCount returns the cached itemCount, so the counts must be rebuilt before
		// notifying or the RecyclerView would see stale sizes.
		adapter.reloadCounts();
		adapter.notifyDataSetChanged();
		TappedApp.toggleSpinner(null);
	}

	public void footersEnabled(boolean enabled)
	{
		this.footersEnabled = enabled;
	}

	public void headersEnabled(boolean enabled)
	{
		this.headersEnabled = enabled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.host = (BaseActivity) this.getActivity();
		this.args = this.getArguments();
		this.moreImage = BitmapFactory.decodeResource(this.getResources(), DrawableResources.more);
		// Kept as the colour paired with moreImage; this class only stores both values.
		this.moreColor = TappedApp.resort.themeColor;
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// On the home screen, removes whatever items the menu holds at this point.
		if(this.host.isHomeScreen())
		{
			menu.clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(Layouts.fragview_recycle, container, false);
		this.recyclerView = view.findViewById(Ids.recycle);
		LinearLayoutManager lm = new LinearLayoutManager(host, LinearLayoutManager.VERTICAL, false);
		this.recyclerView.setLayoutManager(lm);
		// The adapter constructor calls reloadCounts, which asks the subclass for its section and
		// row counts, so that data must exist by now.
		this.rootAdapter = this.new SectionAdapter();
		this.recyclerView.setAdapter(this.rootAdapter);

		if(this.showSeparator)
			this.recyclerView.addItemDecoration(this.new SeparatorDecoration(host));

		// Zero means no background was set, either because configureFromDictionary found no
		// backgroundImage key or because it never ran.
		if(this.backgroundResourceID !=  0)
		{
			ImageView back = view.findViewById(Ids.tableBackground);
			Bitmap image = TappedApp.loadBitmap(this.backgroundResourceID);
			if(image != null)
			{
				// remove white background
				this.recyclerView.setBackgroundColor(0x00000000);
				back.setImageBitmap(image);
				this.cellBackgroundColor = 0xCCFFFFFF; // opacity compared to background image
			}
		}
		// Set last, but before any holders exist, because holders are only created once the
		// RecyclerView lays out.
		this.vInflater = inflater;
		return view;
	}

	public void reloadRow(IndexPath indexPath)
	{
		// flatPosition throws ArrayIndexOutOfBoundsException when the row does not exist in its
		// section.
		reloadRowAtPosition(this.rootAdapter.flatPosition(indexPath));
	}

	public void reloadRowAtPosition(int position)
	{
		this.rootAdapter.notifyItemRangeChanged(position, 1);
	}

	public void reloadSection(int section)
	{
		// Looks up row 0, so calling this on a section with no rows makes flatPosition throw
		// instead of doing nothing.
		IndexPath indexPath = new IndexPath(section, 0);
		int rowCount = this.numberOfRowsInSection(indexPath.section);
		int position = this.rootAdapter.flatPosition(indexPath);
		this.rootAdapter.notifyItemRangeChanged(position, rowCount);
	}

	public void tableHeaderEnabled(boolean enabled)
	{
		this.tableHeaderEnabled = enabled;
	}

	/** Required for each subclass */
	public abstract int numberOfRowsInSection(int section);
	/** Required for each subclass */
	public abstract int numberOfSections();
	/** Required for each subclass */
	public abstract void tappedAt(IndexPath indexPath);

	/**
	 * Builds the holder for a view type of zero or more returned by viewTypeAt; onCreateViewHolder
	 * then sets its background to cellBackgroundColor.
	 */
	public abstract CellHolder holderForType(int type);
	
	public void tappedAccessoryAt(IndexPath indexPath) {}

	public String titleForHeaderInSection(int section)
	{
		return null;
	}

	public String titleForFooterInSection(int section)
	{
		return null;
	}

	/**
	 * The default puts every row into view type 0. Overrides must return values of zero or more,
	 * because negative values are taken as header and footer types.
	 */
	public int viewTypeAt(IndexPath indexPath)
	{
		return 0;
	}

	/** Placeholder */
	@Override public void onClick(View view) {}

	/**
	 * Recycle view holder
	 */
	public abstract class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public CellHolder(View row)
		{
			super(row);
			// The holder is both the row's click listener and its tag, so code holding only the
			// View can get back to the holder.
			row.setOnClickListener(this);
			row.setTag(this);
			TableFragment.this.registerForContextMenu(row);
		}

		public abstract void bind(IndexPath indexPath);

		@Override
		public void onClick(View view)
		{
			// ignore clicks that follow the previous one within a second
			if (SystemClock.elapsedRealtime() - TableFragment.this.lastClickTime > 1000)
			{
				TableFragment.this.lastClickTime = SystemClock.elapsedRealtime();
				// An accessory ImageView that shows a drawable goes to tappedAccessoryAt; taps on
				// the row itself, or on an image with no drawable, go to tappedAt.
				if(view instanceof ImageView && ((ImageView)view).getDrawable() != null)
					TableFragment.this.tappedAccessoryAt(this.indexPath());
				else
					TableFragment.this.tappedAt(this.indexPath());
			}
		}

		public IndexPath indexPath()
		{
			int position = this.getAdapterPosition();
			// Gives null while the holder is not bound to a position, for example during removal
			// animations. The non-null result is the adapter's reused IndexPath.
			return (position == RecyclerView.NO_POSITION) ? null
							: TableFragment.this.rootAdapter.indexPathForPosition(position);
		}
	}
	@SuppressWarnings("WeakerAccess")
	public class SectionAdapter extends RecyclerView.Adapter
	{
		/**
		 * Each of these is 0 or 1, which lets the position arithmetic add them directly as slot
		 * counts.
		 */
		public int tableHeaderCount;
		public int headersShown;
		public int footersShown;
		public Integer[] sectionRowCounts;
        public int itemCount;
		/**
		 * Every indexPathForPosition call overwrites and returns this same instance, so a result
		 * kept past the next lookup changes under the holder; new IndexPath(other) makes a
		 * detached copy.
		 */
		public final IndexPath reusableIndexPath = new IndexPath();

		public SectionAdapter()
		{
			super();
			// Item ids are the positions themselves (see getItemId).
			this.setHasStableIds(true);
			this.reloadCounts();
			this.notifyDataSetChanged();
		}

		/**
		 * Computes the linear position of a row in this section
		 * @param indexPath section and row to look up
		 * @return adapter position of the row
		 */
		public int flatPosition(IndexPath indexPath)
		{
			// skip the table header and the first section header
			int position = this.tableHeaderCount + this.headersShown;
			for(int s = 0; s < this.sectionRowCounts.length; s++)
			{
				int rows = this.sectionRowCounts[s];
				if(s != indexPath.section)
				{
					// Each earlier section adds its rows, its footer and the next section's
					// header.
					position += rows + this.footersShown + this.headersShown;
				}
				else
				{
					if(rows > indexPath.row) return position + indexPath.row;
					break;
				}
			}
			// Reached when the section index is past the last section or the row is at or past the
			// row count.
			throw new ArrayIndexOutOfBoundsException(position);
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			((CellHolder)holder).bind(this.indexPathForPosition(position));
		}

		public IndexPath indexPathForPosition(final int position)
		{
			IndexPath indexPath = this.reusableIndexPath;
			indexPath.section = 0;
			// Slot 0 is the table header only when one is enabled.
			if(position == 0 && this.tableHeaderCount > 0)
			{
				indexPath.row = TABLEHEADER ;
				return indexPath;
			}

			int place = this.tableHeaderCount;
			// The loop counter is the returned IndexPath's own section field, so on return it
			// already names the section that was found.
			for(; indexPath.section < this.sectionRowCounts.length; indexPath.section++)
			{
				if(this.headersShown > 0)
				{
					if(place == position)
					{
						indexPath.row = SECTIONHEADER;
						return indexPath;
					}
					place += this.headersShown;
				}

				// With the layout {2, 3}, table header and section headers, position 4 moves place
				// to 2, then 4, and then matches the header of section 1; position 6 gives row
				// 6-5=1 of section 1.
				if(this.sectionRowCounts[indexPath.section] + place > position)
				{
					indexPath.row = position - place;
					return indexPath;
				}

				place += this.sectionRowCounts[indexPath.section];
				if(this.footersShown > 0)
				{
					if(place == position)
					{
						indexPath.row = SECTIONFOOTER;
						return indexPath;
					}
					place += this.footersShown;
				}
			}
			// Reached for positions at or beyond itemCount.
			throw new ArrayIndexOutOfBoundsException(place);
		}

		public void reloadCounts()
		{
			this.tableHeaderCount = tableHeaderEnabled ? 1 : 0;
			this.headersShown = headersEnabled ? 1 : 0;
			this.footersShown = footersEnabled ? 1 : 0;
			this.itemCount = this.tableHeaderCount;
			// Counts are fixed here until the next call. Example: {2, 3} with all three flags on
			// gives 1 + (2+1+1) + (3+1+1) = 10 items.
			this.sectionRowCounts = new Integer[TableFragment.this.numberOfSections()];
			for(int s = 0; s < this.sectionRowCounts.length; s++)
			{
				this.sectionRowCounts[s] = TableFragment.this.numberOfRowsInSection(s);
				// header, footer and rows of the section
				this.itemCount += this.sectionRowCounts[s] + this.headersShown + this.footersShown;
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			IndexPath indexPath = this.indexPathForPosition(position);
			// Real rows pass straight through to the subclass's viewTypeAt.
			if(indexPath.row >= 0) return viewTypeAt(indexPath);

			if(indexPath.row == SECTIONHEADER)
			{
				String title = TableFragment.this.titleForHeaderInSection(indexPath.section);
				// Because && binds tighter than ||, a null title always gives the empty header; an
				// empty-string title gives it only for section 0 when showFirstHeader is false,
				// and other sections with "" keep the titled layout.
				return (title == null || indexPath.section == 0 && !TableFragment.this.showFirstHeader && title.length() == 0) ? EMPTYSECTIONHEADER : SECTIONHEADER ;
			}

			if(indexPath.row == SECTIONFOOTER)
			{
				String title = TableFragment.this.titleForFooterInSection(indexPath.section);
				// A footer with a null title falls back to the empty header view type, so a
				// HeaderHolder with the empty layout is built for it.
				return (title == null) ? EMPTYSECTIONHEADER : SECTIONFOOTER ;
			}

			return TABLEHEADER;
		}

		@Override
		public int getItemCount()
		{
			return this.itemCount;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			RecyclerView.ViewHolder holder;
			if(viewType >= 0)
			{
				holder = holderForType(viewType);
				// Only subclass rows get cellBackgroundColor; header and footer layouts keep their
				// own backgrounds.
				holder.itemView.setBackgroundColor(cellBackgroundColor);
			} else
			{
				View row = null;
				if(viewType == TABLEHEADER)
				{
					holder = this.new TableHeaderHolder();
				}
				else if(viewType == SECTIONFOOTER)
				{
					row = vInflater.inflate(isGrouped ? Layouts.listfooter_sectioned_grouped : Layouts.listfooter_sectioned, recyclerView, false);
					// The inflated layout's root is cast to TextView. SeparatorDecoration relies
					// on header and footer rows being TextViews so it can tell them apart from
					// data rows.
					holder = this.new FooterHolder((TextView) row);
				}else  { // section headers, empty or titled
					// If neither test matches, row stays null and HeaderHolder gets null. Only the
					// two header types, plus empty footers mapped to EMPTYSECTIONHEADER, arrive
					// here from getItemViewType.
					if(viewType == EMPTYSECTIONHEADER)
						row = vInflater.inflate(Layouts.listheader_empty, recyclerView, false);
					else if(viewType == SECTIONHEADER)
						row = vInflater.inflate(isGrouped ? Layouts.listheader_sectioned_grouped : Layouts.listheader_sectioned, recyclerView, false);
					holder = this.new HeaderHolder((TextView) row);
				}
			}
			return holder;
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the position itself, so ids describe slots rather than particular data
			// items.
			return position;
		}

		/**
		 * Table header with text and image
		 */
		public class TableHeaderHolder  extends CellHolder
		{
			public final TextView headerLabel;
			public final ImageView headerIcon;

			public TableHeaderHolder()
			{
				super(vInflater.inflate(Layouts.listheader_table, recyclerView, false));
				this.headerLabel = this.itemView.findViewById(Ids.headerText );
				this.headerIcon  = this.itemView.findViewById(Ids.headerImage);
				this.itemView.setEnabled(false);
			}

			@Override
			public void bind(IndexPath indexPath)
			{
				this.headerLabel.setText(headerText);
				// headerImage is passed to TappedApp.getDrawableId as is, including when no
				// headerImage key was present.
				this.headerIcon.setImageResource(TappedApp.getDrawableId(headerImage));
			}
		}
		public class FooterHolder extends CellHolder
		{
			public TextView label;

			public FooterHolder(TextView view)
			{
				super(view);
				this.label = view;
				this.label.setEnabled(false);
			}

			@Override
			public void bind(IndexPath indexPath)
			{
				this.label.setText(titleForFooterInSection(indexPath.section));
			}
		}
		public class HeaderHolder extends CellHolder
		{
			public TextView label;

			public HeaderHolder(TextView view)
			{
				super(view);
				this.label = view;
				this.label.setEnabled(false);
			}

			@Override
			public void bind(IndexPath indexPath)
			{
				// Also binds empty footers, which arrive with row SECTIONFOOTER because they use
				// this holder, so the footer title is read for them.
				this.label.setText(indexPath.row == SECTIONFOOTER ? titleForFooterInSection(indexPath.section) : titleForHeaderInSection(indexPath.section));
			}
		}
	}

	/**
	 * A mutable section and row pair. For header, footer and table header slots, row holds one of
	 * the negative markers.
	 */
	public class IndexPath
	{
		public int section;
		public int row;

		public IndexPath() {}
		public IndexPath(int section, int row)
		{
			this.section = section;
			this.row = row;
		}
		public IndexPath(IndexPath other)
		{
			this.section = other.section;
			this.row = other.row;
		}
	}

	public class SeparatorDecoration extends RecyclerView.ItemDecoration
	{
		public Drawable divider;

		/**
		 * Sets the divider Drawable resource to use.
		 */
		public SeparatorDecoration(Context context) {
			this.divider = ContextCompat.getDrawable(context, DrawableResources.divider_listrow);
		}

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			// draw a divider below each row that is neither a header nor followed by one
			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				// Header and footer rows are TextViews; they get no divider, and a row directly
				// above one gets none either, so sections end without a trailing line.
				if(child instanceof TextView) continue;
				if(i < childCount - 1 && parent.getChildAt(i + 1) instanceof TextView) continue;
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				int left = child.getPaddingLeft();
				int right = child.getWidth() - child.getPaddingRight();
				// The divider starts just below the child's bottom margin and is as tall as the
				// drawable's intrinsic height; its width is the child's width minus its padding.
				int top = child.getBottom() + params.bottomMargin;
				int bottom = top + this.divider.getIntrinsicHeight();

				this.divider.setBounds(left, top, right, bottom);
				this.divider.draw(c);
			}
		}
	}

	public abstract class SimpleCell extends CellHolder
	{
		// cell views
		public TextView label;
		public ImageView accessoryImage;

		public SimpleCell()
		{
			super(vInflater.inflate(Layouts.listrow_default_simple, recyclerView, false));
			// cache views
			this.label = itemView.findViewById(Ids.textLabel);
			ImageView image = itemView.findViewById(Ids.cellImage);
			this.accessoryImage = itemView.findViewById(Ids.cellImageAccessory);
			// Routes accessory taps through CellHolder.onClick, which sends them to
			// tappedAccessoryAt while the image has a drawable.
			this.accessoryImage.setOnClickListener(this);
		}
	}

	public abstract class DetailCell extends CellHolder
	{
		// cell views
		public TextView label;
		public TextView detail;
		public ImageView cellImage;
		public ImageView accessoryImage;

		public DetailCell()
		{
			super(vInflater.inflate(Layouts.listrow_default_detail, recyclerView, false));
			this.label = this.itemView.findViewById(Ids.textLabel);
			this.detail = this.itemView.findViewById(Ids.textDetail);
			this.cellImage = this.itemView.findViewById(Ids.cellImage);
			this.accessoryImage = this.itemView.findViewById(Ids.cellImageAccessory);
			this.accessoryImage.setOnClickListener(this);
		}
	}

	public abstract class SubtitleCell extends CellHolder
	{
		// cell views
		public TextView label;
		public TextView detail;
		/**
		 * Hides the detail line whenever its text becomes empty and shows it again when text is
		 * set, so binding with "" collapses the row to a single line.
		 */
		public TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start,     int before, int   count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,  int   after) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				detail.setVisibility( s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		};
		public ImageView cellImage;
		public ImageView accessoryImage;

		public SubtitleCell()
		{
			super(vInflater.inflate(Layouts.listrow_default_subtitle, recyclerView, false));
			// The various title views
			this.label = this.itemView.findViewById(Ids.textLabel);
			this.detail = this.itemView.findViewById(Ids.textDetail);
			// The field initializer has already run at this point, so the watcher exists before it
			// is attached.
			this.detail.addTextChangedListener(this.textWatcher);
			this.cellImage = this.itemView.findViewById(Ids.cellImage);
			this.accessoryImage = this.itemView.findViewById(Ids.cellImageAccessory);
			this.accessoryImage.setOnClickListener(this);
		}
	}

	public abstract class WebTextCell extends CellHolder
	{
		public WebView webView;

		public WebTextCell()
		{
			super(vInflater.inflate(Layouts.listrow_webtext, recyclerView, false));
			this.webView = itemView.findViewById(Ids.webText);
			// Routes link taps inside the HTML through the interception rules below.
			this.webView.setWebViewClient(new LinkInterceptClient());
			this.itemView.setEnabled(false);
		}

		/** Controls when the link opens an inline web browser */
		public class LinkInterceptClient extends WebViewClient
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// open http(s) urls inside the app; let the WebView handle the rest
				BaseActivity orig = host;
				// Matches both http and https. Such links open as a WebViewController screen in
				// the host activity, and true stops the WebView from loading them itself; any
				// other scheme returns false, so the WebView goes on with it.
				if(url.startsWith("http"))
				{
					String title = "";
					WebViewController frag = WebViewController.newInstance(url, title);
					orig.showFragment(frag);
					return true;
				}

				return false;
			}
		}

		public void loadHtml(String html)
		{
			// A null body still gets the shared cell style prefix, so the cell renders empty
			// instead of keeping old content.
			if(html == null) html = "";
			String data = AppUtils.cellStyle + html;
			// The resort's URL base lets relative links and resources in the HTML resolve against
			// it.
			webView.loadDataWithBaseURL(TappedApp.resort.getUrlBase(), data, "text/html", "utf-8", null);
		}
	}

	public abstract class TripleCell extends CellHolder
	{
		// cell views
		public TextView title;
		public TextView label1;
		public TextView value1;
		public TextView label2;
		public TextView value2;
		public TextView label3;
		public TextView value3;

		public TripleCell()
		{
			super(vInflater.inflate(Layouts.listrow_triplecell_title, recyclerView, false));
			this.title = this.itemView.findViewById(Ids.title);
			this.label1 = this.itemView.findViewById(Ids.p1);
			this.value1 = this.itemView.findViewById(Ids.v1);
			this.label2 = this.itemView.findViewById(Ids.p2);
			this.value2 = this.itemView.findViewById(Ids.v2);
			this.label3 = this.itemView.findViewById(Ids.p3);
			this.value3 = this.itemView.findViewById(Ids.v3);
			// Display-only rows marked disabled; the same holds for ImageCell, SwitchCell and
			// CheckboxCell.
			this.itemView.setEnabled(false);
		}
	}

	public abstract class ImageCell extends CellHolder
	{
		public ImageView cellImage;

		public ImageCell()
		{
			super(vInflater.inflate(Layouts.listrow_default_image, recyclerView, false));
			this.cellImage = this.itemView.findViewById(Ids.cellImage);
			this.itemView.setEnabled(false);
		}
	}

	public abstract class SwitchCell extends CellHolder implements CompoundButton.OnCheckedChangeListener
	{
		public TextView switchLabel;
		public Switch switchButton;

		public SwitchCell()
		{
			super(vInflater.inflate(Layouts.listrow_switch, recyclerView, false));
			this.switchLabel = this.itemView.findViewById(Ids.switchText);
			this.switchButton = this.itemView.findViewById(Ids.switchButton);
			// The subclass's onCheckedChanged also runs when bind changes the checked state in
			// code, not just when the user toggles it.
			this.switchButton.setOnCheckedChangeListener(this);
			this.itemView.setEnabled(false);
		}
	}

	public abstract class CheckboxCell extends CellHolder implements CompoundButton.OnCheckedChangeListener
	{
		// cell views
		public TextView label;
		public TextView detail;
		public CheckBox checkBox;

		public CheckboxCell()
		{
			super(vInflater.inflate(Layouts.listrow_checkbox_detail, recyclerView, false));

			this.label = this.itemView.findViewById(Ids.textLabel);
			this.detail = this.itemView.findViewById(Ids.textDetail);
			this.checkBox = this.itemView.findViewById(Ids.checkButton);
			// As with SwitchCell, setting the box's state in code during bind triggers the
			// subclass's onCheckedChanged whenever the state actually changes.
			this.checkBox.setOnCheckedChangeListener(this);
			this.itemView.setEnabled(false);
		}
	}


}
