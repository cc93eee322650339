package com.welriria.activity;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.welriria.app.TappedApp;
import com.welriria.core.IconView;

import d.l.a.q;

import app.base.BaseActivity;
import app.data.ConditionsManager;
import tapped.main.data.Prefs;
import tapped.main.data.Resort;
import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Layouts;
import app.drawable.StringIds;
import tapped.main.ui.BarsHost;
import tapped.values.types.Dictionary;
import tapped.values.types.NumberValue;
import tapped.values.types.Value;

///////////////////////////////////////////////////////////////////////////
// IconViewController                                                    //
///////////////////////////////////////////////////////////////////////////

public class IconViewController extends BaseActivity {
    public ViewGroup iconContainer;

    public static void showFragment(IconViewController theController, int position) {
        Fragment fragment = theController.fragmentAt(position);
        if (fragment != null) {
            // clear the whole back stack before showing the new page
            theController.fragmentManager.a(null, 1);
            q transaction = theController.fragmentManager.a();
            String title = fragment.getArguments().getString("pageTitle");

            transaction.a(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            transaction.a(fragment.getClass().getSimpleName());
            transaction.a(Ids.fragmentContainer, fragment, title);
            transaction.a();
        }
    }

    public void loadIcons() {
        configItem = TappedApp.resort.getIcons();
        savedSeason = Prefs.getIntValue("pref_season");

        for (Dictionary item : configItem) {
            item.put("fragmentTitle", TappedApp.getStringResource((Value)item.entries.get("baseTitle")));
            item.put("explainText", TappedApp.getStringResource((Value)item.entries.get("baseExplainText")));
        }
        iconContainer = (ViewGroup)findViewById(Ids.iconView);
        ImageView panelView = (ImageView)findViewById(Ids.panelView);
        ImageView backgroundView = (ImageView)findViewById(Ids.iconBackground);
        ImageView conditionsImage;
        int count;

        if (TappedApp.resortType != Resort.FSJH) {
            NumberValue topRowCount = (NumberValue)TappedApp.resort.settings.entries.get("topRowCount");
            if (topRowCount != null)
                ((IconView)iconContainer).firstRowCount = (int)topRowCount.value;
            else
                ((IconView)iconContainer).firstRowCount = 0;
        }
        iconContainer.removeAllViews();
        count = configItem.count();
        for (int i = 0; i < count; i++) {
            Dictionary item = (Dictionary)configItem.items.get(i);
            ImageButton button = (ImageButton)LayoutInflater.from(this).inflate(Layouts.button_icon, iconContainer, false);
            final int position = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(IconViewController.this, position);
                }
            });
            String imageName = item.getString("image");
            // pressed state uses the "_p" variant of the icon image
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, d.i.f.a.c(this, TappedApp.getDrawableId(imageName + "_p")));
            drawable.addState(new int[]{android.R.attr.state_enabled}, d.i.f.a.c(this, TappedApp.getDrawableId(imageName)));
            button.setImageDrawable(drawable);
            iconContainer.addView(button, i);
        }
        iconContainer.requestLayout();
        int backgroundId = TappedApp.resort.summer ? TappedApp.getDrawableId("iconbackground_summer") : 0;
        backgroundView.setImageBitmap(TappedApp.loadBitmap(backgroundId != 0 ? backgroundId : TappedApp.getDrawableId("iconbackground")));
        if (panelView != null) {
            panelView.setImageBitmap(TappedApp.loadBitmap(DrawableResources.bg_panel));
            conditionsImage = (ImageView)findViewById(Ids.conditionsImage);
            conditionsImage.setImageBitmap(TappedApp.loadBitmap(DrawableResources.bg_conditions));
        }
        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        if (hasBackStack) {
            actionBar.c(true);
            if (TappedApp.resort.customActionBar) {
                actionBar.e(true);
                actionBar.f(false);
            }
            Fragment fragment = fragmentManager.a(Ids.fragmentContainer);
            if (fragment != null) {
                actionBar.a(0);
                actionBar.a(fragment.getArguments().getString("pageTitle"));
            }
        }
        else {
            actionBar.c(false);
            if (TappedApp.resort.customActionBar) {
                actionBar.e(false);
                actionBar.f(true);
            }
            else {
                actionBar.a(DrawableResources.ic_launcher);
                actionBar.a(" " + getResources().getString(StringIds.app_name));
            }
        }
        cancelBarHide();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TappedApp.resortType == Resort.FSJH) {
            setContentView(Layouts.activity_icon_row);
            filter.addAction(ConditionsManager.conditionsUpdatedAction);
        }
        else
            setContentView(Layouts.activity_icon);

        setupToolbar();
        if (handleExpiredConfig()) {
            return;
        }
        TappedApp.localBroadcastManager.a(receiver, filter);
        loadIcons();
        backupData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (fragmentManager.b() == 0)
            buildMenu(menu);
        return (true);
    }

    @Override
    public void cancelBarHide() {
        super.cancelBarHide();
        if (fragmentManager.b() > 0) {
            Fragment fragment = fragmentManager.a(Ids.fragmentContainer);
            if (fragment instanceof BarsHost) {
                toolbar.setAlpha(0.565f);
                ((BarsHost) fragment).showBars(true);
                handler.postDelayed(hideBarsTask, 5000);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            fragmentManager.d();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
