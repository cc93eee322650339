package app.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.welriria.activity.IconViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.data.Prefs;
import app.drawable.Ids;
import app.plist.DateValue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void anExpiredSeasonReplacesTheHomeWithTheExpiredPage() {
        // A configuration was fetched, and the resort season ended more than 45 days ago.
        Prefs.setInt("configurationValidDate", (int) (System.currentTimeMillis() / 1000));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, -46);
        TappedApp.resort.resortData.put("endDate", new DateValue(end.getTime()));

        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        shadowOf(getMainLooper()).idle();

        WebViewController page = (WebViewController) home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals(TappedApp.resort.resortData.getString("expiredURL"), page.getArguments().getString("url"));
        assertEquals(0, ((ViewGroup) home.findViewById(Ids.iconView)).getChildCount());
    }
}
