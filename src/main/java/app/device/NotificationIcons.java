package app.device;

import com.welriria.R;

public class NotificationIcons implements NotificationIconResolver {
    /**
     * Indexes 0 to 9 hold the numbered icons; 10 to 13 hold arrived, low battery, received and
     * warning.
     */
    public static final int[] icons = { R.drawable.notification_00, R.drawable.notification_01, R.drawable.notification_02, R.drawable.notification_03, R.drawable.notification_04, R.drawable.notification_05, R.drawable.notification_06, R.drawable.notification_07, R.drawable.notification_08, R.drawable.notification_09, R.drawable.notification_arrived, R.drawable.notification_low_battery, R.drawable.notification_received, R.drawable.notification_warning };


    /**
     * Valid indexes are 0 to 13; anything else throws ArrayIndexOutOfBoundsException.
     */
    public int getIcon(int index) {
        return icons[index];
    }
}
