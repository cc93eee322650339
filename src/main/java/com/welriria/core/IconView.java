/*
 * Arranges image-button children in a centred grid of square cells. When height is unspecified,
 * onMeasure picks the column count from device type, orientation and child count. It then derives
 * rows and a cell size capped at 225 pixels and stores them in fields that onLayout reads; with a
 * fixed height the previous grid values are kept. onLayout centres the grid horizontally, aligns
 * it vertically by gravity and centres short rows.
 */
package com.welriria.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welriria.app.TappedApp;

public class IconView extends ViewGroup {

	/**
	 * Negative aligns the grid to the top, positive to the bottom, and zero centres it.
	 */
	public int gravity = 0;
	/**
	 * A positive value gives the first row this many stretched cells; a negative value puts the
	 * remainder of count divided by columns in the first row.
	 */
	public int firstRowCount = 0;
	public int cellSize = 0;
	public int columns = 0;
	public int rows = 0;
	public Point offset = new Point();
	
	public IconView(Context context) {
		super(context);
	}

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		
		final int count = getChildCount();
		float w = r - l, h = b - t;
		
		offset.x = (int)((w - cellSize * columns)/2);
		if (gravity < 0)
			offset.y = 0;
		else if (gravity > 0)
			offset.y = (int)(h - cellSize * rows);
		else
			offset.y = (int)((h - cellSize * rows)/2);
		
		// Now layout the views
		
		int j = 0;
		
		for (int i=0; i<rows; i++) {
			// For 7 children in 3 columns with firstRowCount -1, the rows hold 1, 3 and 3, because
			// the last row takes whatever is left.
			int n = firstRowCount > 0 && i == 0 ? firstRowCount : i == 0 && firstRowCount < 0 && count % columns > 0 ? count % columns : i == rows-1 ? count-j : columns;
			float off = (float)((columns-n) * cellSize / 2);
			for (int k=0; k<n; k++) {
				if (j >= count)
					break;
				ImageButton child = (ImageButton)getChildAt(j++);
				int width;
				if (firstRowCount > 0 && i == 0) {
					// A fixed first row is stretched across the full width
					width = cellSize * columns / n;
					off = 0;
				} else
					width = cellSize;
				child.layout((int)(offset.x+off+k*width), i*cellSize+offset.y, (int)(offset.x+off+k*width+width), i*cellSize+offset.y+cellSize);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					
		final int count = getChildCount();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = ((View)getParent()).getBottom() - ((View)getParent()).getTop();
		int height = parentHeight;
				
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			
			if (!TappedApp.isNoTelephony)
				columns = 3;
			else if (TappedApp.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				columns = count > 15 ? 4 : 3;
			} else {
				if (count <= 9)
					columns = 3;
				else if (count > 12 && count != 16)
					columns = 5;
				else
					columns = 4;	
			}
			
			// With a fixed first row, the rest is ceiling-divided into rows and one row is added
			// for it: 11 children, firstRowCount 2 and 3 columns give (11 - 2 + 2) / 3 + 1 = 4
			// rows.
			if (firstRowCount > 0)
				rows = (count-firstRowCount+columns-1) / columns + 1;
			else
				rows = (count+columns-1) / columns;
			cellSize = width / columns;
			if (cellSize > 225)
				cellSize = 225;
			height = cellSize * rows;
		}
		
		setMeasuredDimension(width, height);
	}	

}
