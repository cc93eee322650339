/*
 * Lays out a home screen grid described by plist section dictionaries. setViews stores the
 * sections and applies inset margins. onMeasure walks the sections, sizing an optional full-width
 * header and one row of cells per section, and writes derived buttonWidth and buttonHeight values
 * back into the cell dictionaries. onLayout then places the children in the same order. Children
 * must be added in that order too (per section, the header if any, then one view per cell),
 * because both passes index children with a running counter.
 */
package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.layout.ContentLayout;

import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.NumberValue;
import app.plist.ObjectArray;

public class HomeView extends ViewGroup {

	/**
	 * Sizes are kept in density-independent units and multiplied by this factor only when
	 * converting to pixels for measure and layout calls.
	 */
	public final float scale = TappedApp.displayDensity;
	/**
	 * Gap, in unscaled units, between cells in a row and between sections; setViews may override
	 * it.
	 */
	public float itemSeparation = 8;
	public ObjectArray sections;
	/**
	 * Cached title-text height in unscaled units, measured once from the first scrolling cell and
	 * reused on later measures; zero means not measured yet.
	 */
	public float scrollCellHeight;
	
	public HomeView(Context context) {
		super(context);
	}
	
	public HomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		
		float y = 0;
		int viewIndex = 0;
		
		// Requires setViews to have set sections first.
		for (Dictionary sectionData: sections) {
			
			// Layout views
			
			if (sectionData.map.get("header") != null) {
				View button = getChildAt(viewIndex++);
				int top = (int)(y * scale);
				int width = button.getMeasuredWidth();
				int height = button.getMeasuredHeight();
				button.layout(0, top, width, top+height);
				y += (float)height / scale;
			}
			
			ObjectArray cells = (ObjectArray)sectionData.map.get("cells");
			int items = cells.size();
			// Cells sit in one row from the left, and x advances by each cell's width plus the
			// gap. With cells 100 and 60 units wide and the default gap of 8, the second cell
			// starts at x = 108.
			float x = 0;
			float rowHeight = 0;
			for (int i=0; i<items; i++) {
				View button = getChildAt(viewIndex++);
				int left = (int)(x * scale);
				int top = (int)(y * scale);
				int width = button.getMeasuredWidth();
				int height = button.getMeasuredHeight();
				button.layout(left, top, left+width, top+height);
				x += (float)width / scale + itemSeparation;
				// The row height is taken from the last cell, which works because onMeasure gives
				// every cell in a section the same exact height.
				rowHeight = height;
			}
			y += rowHeight / scale + itemSeparation;			
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		float pixWidth = (float)MeasureSpec.getSize(widthMeasureSpec) / scale;
		float pixHeight = (float)MeasureSpec.getSize(heightMeasureSpec) / scale;
		
		// Content height is computed only when the parent leaves it unspecified; otherwise the
		// given size is reported and no children are measured here.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {

			pixHeight = 0;
			int viewIndex = 0;
			
			for (Dictionary sectionData: sections) {
				
				// Determine height of section cells
				
				float relHeight = sectionData.getFloat("relHeight");
				float maxHeight = sectionData.getFloat("maxHeight");
				
				// Devices without telephony get an 11% higher cap and a relatively flatter cell
				// aspect.
				if (TappedApp.isNoTelephony) {
					maxHeight *= 1.11f;
					relHeight /= 1.11f;
				}
				
				// Header
				
				if (sectionData.map.get("header") != null) {
					View button = getChildAt(viewIndex++);
					button.measure(MeasureSpec.makeMeasureSpec((int)(pixWidth*scale), MeasureSpec.EXACTLY), heightMeasureSpec);
					pixHeight += (float)button.getMeasuredHeight() / scale;
				}
				
				// Work out number of columns in section
				
				ObjectArray cells = (ObjectArray)sectionData.map.get("cells");
				// Columns count width units, not cells, so a cell with widthMultiple 2 takes two.
				// For example, 3 units over 300 units of width with a gap of 8 give cellWidth (300
				// - 16) / 3 ≈ 94.7.
				int columns = 0;
				for (Dictionary cellData: cells) {
					NumberValue multiple = (NumberValue)cellData.map.get("widthMultiple");
					if (multiple != null)
						columns += (int)multiple.value;
					else
						columns++;
				}
				float cellWidth = (float)(pixWidth - (columns - 1) * itemSeparation) / columns;
				float sectionHeight = 0;
				
				// First of all get the heights of any scrolling cell views
				
				int childIndex = viewIndex;
				
				// A separate childIndex walks the section's cell views without advancing
				// viewIndex, which the measuring loop below still needs pointing at the first
				// cell.
				for (Dictionary cellData: cells) {
					String type = cellData.getString("cellType");
					if (type.equals("scrollingCell")) {
						
						// Get height of title using the text view inside the content layout
						// We assume that the scrolling cell views are using the standard
						// content view
						
						if (scrollCellHeight == 0) {
							ContentLayout layout = (ContentLayout)getChildAt(childIndex);
							TextView textView = layout.titleView;
							textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
							scrollCellHeight = textView.getMeasuredHeight() / scale;
						}
						
						float textHeight = 0; 
						
						if (cellData.getString("title") != null)
							textHeight += scrollCellHeight;
						if (cellData.getString("lowerTitle") != null)
							textHeight += scrollCellHeight;
						
						// Size buttons
						
						float viewWidth = 0;
						
						if (cellData.getBoolean("scrollVertical"))
							viewWidth = cellWidth;
						else if (cellData.getBoolean("fitWidth")) {
							ObjectArray buttons = (ObjectArray)cellData.map.get("buttons");
							viewWidth = (cellWidth - (buttons.size() - 1) * itemSeparation) / buttons.size();							
						}
						
						if (viewWidth != 0)
							cellData.put("buttonWidth", new NumberValue(scale * viewWidth));

						float viewHeight = 0;
						
						// Height follows the button width only when there is one column, a
						// relative height and a computed width. Otherwise it comes from the
						// section's cellHeight, or cellWidth times relHeight, minus the title
						// lines.
						if (viewWidth == 0 || relHeight == 0 || columns != 1) {
							NumberValue cellHeight = (NumberValue)sectionData.map.get("cellHeight");
							if (cellHeight != null) {
								viewHeight = (float)cellHeight.value;
								if (TappedApp.isNoTelephony)
									viewHeight *= 1.11f;
							} else
								viewHeight = cellWidth * relHeight;
							viewHeight -= textHeight;
						} else
							viewHeight = viewWidth * relHeight;
						
						if (cellData.getBoolean("fitHeight")) {
							ObjectArray buttons = (ObjectArray)cellData.map.get("buttons");
							viewHeight = (viewHeight - (buttons.size() - 1) * itemSeparation) / buttons.size();							
						}
						
						// maxHeight caps the whole cell including its text, so only the view part
						// shrinks.
						if (maxHeight > 0 && maxHeight < viewHeight + textHeight)
							viewHeight = maxHeight - textHeight;

						// This is an assignment, not a maximum, so with several scrolling cells
						// the last one decides the section height.
						sectionHeight = viewHeight + textHeight;
						
						// Store height for button layout

						cellData.put("buttonHeight", new NumberValue(viewHeight * scale));
					}
					childIndex++;
				}
				
				// Work out height of the cells for this section
				
				// If we already know it from a scrolling button, use that
				// Otherwise get height and apply max height.
				
				if (sectionHeight == 0) {
					NumberValue cellHeight = (NumberValue)sectionData.map.get("cellHeight");
					if (cellHeight != null)
						sectionHeight = (float)cellHeight.value;
					else
						sectionHeight = cellWidth * relHeight;				
				}
				
				if (maxHeight > 0 && maxHeight < sectionHeight)
					sectionHeight = maxHeight;
				
				// Measure the cell views
				
				for (Dictionary cellData: cells) {
					View button = getChildAt(viewIndex++);
					float width = cellWidth;
					NumberValue span = (NumberValue)cellData.map.get("widthMultiple");
					if (span != null) {
						// A spanning cell also absorbs the gaps it covers: widthMultiple 2 with
						// cellWidth 94.7 and gap 8 gives 197.4.
						width = (int)span.value * width + ((int)span.value - 1) * itemSeparation;
					}
					button.measure(MeasureSpec.makeMeasureSpec((int)(width*scale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(sectionHeight*scale), MeasureSpec.EXACTLY));
				}

				// The gap is added after every section, including the last, matching the y advance
				// in onLayout.
				pixHeight += itemSeparation + sectionHeight;
			}
		}
		
		setMeasuredDimension((int)(pixWidth * scale), (int)(pixHeight * scale));
	}
	
	public void setViews(Dictionary data) {
				
		sections = (ObjectArray)data.map.get("sections");
		
		// Set up margins
		
		float[] insets = AppUtils.parseFloats(data.getString("insets"));
    	
    	if (data.map.get("itemSeparation") != null)
    		itemSeparation = ((DictionaryText)data.map.get("itemSeparation")).floatValue();		

    	// Requires the view to already sit in a FrameLayout with layout params set; the new
    	// margins take effect on the next layout.
    	FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)getLayoutParams();
    	// insets is read as top, left, bottom, right, so index 1 becomes the left margin and index
    	// 0 the top.
    	layout.setMargins((int)(insets[1]*scale), (int)(insets[0]*scale), (int)(insets[3]*scale), (int)(insets[2]*scale));
    	setLayoutParams(layout);
	}
}
