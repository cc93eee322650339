package com.welriria.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a notification posted without an intent of its own: it shows nothing and closes,
 * which leaves the app's task in front.
 */
public class EmptyViewController extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
