/*
 * Sizes child buttons from buttonWidth and buttonHeight entries in the cell dictionary, such as
 * those HomeView writes during its measure. Each child that is a BaseRelativeLayout gets fixed
 * layout params, and then normal linear measuring runs.
 */
package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.layout.BaseRelativeLayout;

import app.plist.Dictionary;
import app.plist.NumberValue;

public class ScrollingCellView extends LinearLayout {

	public Dictionary cellData;
	public LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
	
	public ScrollingCellView(Context context) {
		super(context);
	}

	public ScrollingCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    
    	NumberValue buttonWidth = (NumberValue)cellData.map.get("buttonWidth");
		float fractionHeight = cellData.getFloat("buttonFractionHeight");
		float buttonHeight = cellData.getFloat("buttonHeight");
		// A non-zero buttonFractionHeight scales the height, so 0.5 of 120 gives 60.
		if (fractionHeight != 0)
			buttonHeight *= fractionHeight;
		
	    int count = getChildCount();
	    for (int i=0; i<count; i++) {
	    	View child = getChildAt(i);
	    	// Width comes from buttonWidth, else buttonRelWidth times the height, else the child's
	    	// Float tag times the height. A tag of 1.5 with height 60 gives 90.
	    	if (child instanceof BaseRelativeLayout) {
		    	if (buttonWidth != null)
		    		layoutParams.width = (int)buttonWidth.value;
		    	else {
		    		float relWidth = cellData.getFloat("buttonRelWidth");
		    		if (relWidth > 0)
		    			layoutParams.width = (int)(relWidth * buttonHeight);
		    		else {
			    		float tag = (float)(Float)child.getTag();
			    		layoutParams.width = (int)(tag * buttonHeight);
		    		}
		    	}
		    	layoutParams.height = (int)buttonHeight;
		    	// Each child gets a new params object because the shared field is reused for every
		    	// child.
		    	child.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
	    	}
	    }

    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
