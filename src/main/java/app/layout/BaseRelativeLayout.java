/*
 * Base RelativeLayout that always builds itself on the application-wide context from TappedApp,
 * not on a caller's context, and holds a titleView field that stays null here.
 */
package app.layout;

import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welriria.app.TappedApp;

import app.drawable.ResColors;

public class BaseRelativeLayout extends RelativeLayout {
	
    static {
    	// Runs once when the class loads and reads TappedApp fields, so appContext must already be
    	// set before this class is first used.
    	String refreshNotification = TappedApp.packageName + ".refreshFeed";
        ContextCompat.getColor(TappedApp.appContext, ResColors.homeTintColor);
    }

    public TextView titleView;

    protected BaseRelativeLayout() {
        super(TappedApp.appContext);
    }
}
