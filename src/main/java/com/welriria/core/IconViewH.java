/*
 * Lays out image-button children in a single horizontal row of square cells. When width is
 * unspecified, onMeasure sets cellSize to the first child's drawable width plus a fifth on devices
 * without telephony, or to a third of the parent's width otherwise. It reports count cells wide by
 * one cell high, and onLayout places the children left to right from offset.
 */
package com.welriria.core;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welriria.app.TappedApp;

public class IconViewH extends ViewGroup {

	public int cellSize = 0;
	public Point offset = new Point();
	
	public IconViewH(Context context) {
		super(context);
	}

	public IconViewH(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		
		final int count = getChildCount();
		float cellWidth = (int)cellSize; 					
		float cellHeight = (int)cellSize; 
		
		// Now layout the views
		
		int j = 0;
		int rows = 1;
		
		for (int i=0; i<rows; i++) {
			int columns = count;
			// With one row and columns equal to count this shift is always zero, so offset keeps
			// whatever value it had before layout.
			if (i == 0)
				offset.x += (int)((columns * rows - count) * cellWidth / 2);
			for (int k=0; k<columns; k++) {
				int index = i * columns + k;
				if (index >= count)
					break;
				ImageButton child = (ImageButton)getChildAt(index);
				child.layout((int)(offset.x+k*cellWidth), offset.y, (int)(offset.x+k*cellWidth+cellWidth), (int)(offset.y+cellHeight));
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					
		final int count = getChildCount();
				
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			
			if (TappedApp.isNoTelephony) {
				ImageButton child = (ImageButton)getChildAt(0);
				Rect rect = child.getDrawable().getBounds();
				cellSize = rect.right - rect.left;
				// A zero-width drawable falls back to 225 before padding, giving a cell size of
				// 270.
				if (cellSize == 0)
					cellSize = 225;
				cellSize += cellSize / 5;
			} else
				cellSize = (((View)getParent()).getRight() - ((View)getParent()).getLeft()) / 3;
		}
		
		setMeasuredDimension(count*cellSize, cellSize);
	}	

}
