/*
 * Builds the popup shown for a map landmark. It picks a callout layout by arrow direction,
 * inflates that layout into itself and sets the landmark's name as the title. It then measures the
 * content unconstrained, so that arrowX can be placed relative to the content's natural width. The
 * landmark's "rect" entry becomes bounds, and the shared pointerOffset is computed once from the
 * pointer drawable when the class loads.
 */
package app.map;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welriria.app.TappedApp;
import com.welriria.core.MapView;

import app.data.AppUtils;
import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Layouts;

import app.plist.Dictionary;

public class MapCallout extends LinearLayout {

    public MapCallout(Context context, final Dictionary landmark, MapView mapView) { 
    	
    	super(context, null, 0);
    	
            this.mapView = mapView;
            this.bounds = AppUtils.toRectF(landmark.map.get("rect"));

            int layout = Layouts.callout;
            // A direction of 1 selects the right-arrow layout, -1 selects the left-arrow layout,
            // and any other value selects the centred layout.
            if (arrowDirection == 1) 
                layout = Layouts.callout_rightarrow;
            else if (arrowDirection == -1) 
                layout = Layouts.callout_leftarrow;

            LayoutInflater infl = LayoutInflater.from(context);
            // With a non-null root, inflate attaches the layout to this callout and returns the
            // root, so contentView is this view and findViewById below finds the inflated
            // children.
            contentView = (View)infl.inflate(layout, (ViewGroup)this);
            
            ImageView pointer = (ImageView)findViewById(Ids.pointerImage);
            ViewGroup.MarginLayoutParams pointerParams = (ViewGroup.MarginLayoutParams) pointer.getLayoutParams();
            TextView title = (TextView)findViewById(Ids.title);
            title.setText(landmark.getString("name"));
            
    		// UNSPECIFIED in both axes lets the content take its natural size, which the arrow
    		// position below is computed from.
    		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    		
    		contentWidth = contentView.getMeasuredWidth();
    		contentHeight = contentView.getMeasuredHeight();
            
    		// Example: with contentWidth 200, pointerOffset 12 and a right margin of 8, a right
    		// arrow sits at 200 - 12 - 8 = 180, and a centred one sits at 100.
    		if (arrowDirection < 0) 
                arrowX = pointerOffset + pointerParams.leftMargin;
            else if (arrowDirection == 0) 
                arrowX = contentWidth / 2;
    		else
    			arrowX = contentWidth - pointerOffset - pointerParams.rightMargin;
    }

    public static float pointerOffset;

    public RectF bounds;

    public View contentView;

    public int contentWidth;
    public int contentHeight;

    public int arrowDirection = 1;

    public float arrowX;

    public MapView mapView;

    static {
    	// Half the pointer drawable's intrinsic width, computed with integer division before
    	// widening to float, so a 25-pixel pointer gives 12. The cast fails at class load unless
    	// the drawable is a BitmapDrawable.
    	pointerOffset = ((BitmapDrawable)ContextCompat.getDrawable(TappedApp.appContext, DrawableResources.ic_popup_pointer)).getIntrinsicWidth() / 2;
    }

}
