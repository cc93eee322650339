/*
 * Builds a row or grid of icon buttons from the resort's view items, and shows the page fragment
 * for a tapped icon in the fragment container, replacing any page already shown. onCreate picks a
 * layout by resort type and sets up the toolbar. If handleExpiredConfig reports true, it stops
 * there; otherwise it registers the receiver, loads the icons and calls backupData. The action bar
 * switches between a home state and an Up state titled by the visible page's "pageTitle". While a
 * BarsHost page is visible, its bars are shown over a dimmed toolbar and a hide task is posted for
 * five seconds later.
 */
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welriria.app.TappedApp;
import com.welriria.core.IconView;

import app.base.BaseActivity;
import app.data.ConditionsManager;
import app.data.Prefs;
import app.data.Resort;
import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Layouts;
import app.drawable.StringIds;
import app.ui.controls.BarsHost;
import app.plist.Dictionary;
import app.plist.NumberValue;

///////////////////////////////////////////////////////////////////////////
// IconViewController                                                    //
///////////////////////////////////////////////////////////////////////////

public class IconViewController extends BaseActivity {
    public ViewGroup iconContainer;

    /**
     * If fragmentAt returns null for the position, the tap does nothing and the current page
     * stays.
     */
    public static void showFragment(IconViewController theController, int position) {
        Fragment fragment = theController.fragmentAt(position);
        if (fragment != null) {
            // clear the whole back stack before showing the new page
            theController.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = theController.fragmentManager.beginTransaction();
            // The fragment must carry arguments with "pageTitle"; that title becomes the
            // fragment's tag.
            String title = fragment.getArguments().getString("pageTitle");

            // The four animations are enter, exit, pop-enter and pop-exit, so the page slides the
            // same way in both directions.
            transaction.setCustomAnimations(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.replace(Ids.fragmentContainer, fragment, title);
            transaction.commit();
        }
    }

    public void loadIcons() {
        // configItem and savedSeason are fields kept on the base activity for later use.
        configItem = TappedApp.resort.getViewItems();
        savedSeason = Prefs.getIntValue("pref_season");

        // Each item gets display strings resolved from its "baseTitle" and "baseExplainText"
        // resource names before any button is built.
        for (Dictionary item : configItem) {
            item.put("fragmentTitle", TappedApp.getStringResource(item.map.get("baseTitle")));
            item.put("explainText", TappedApp.getStringResource(item.map.get("baseExplainText")));
        }
        iconContainer = (ViewGroup)findViewById(Ids.iconView);
        ImageView panelView = (ImageView)findViewById(Ids.panelView);
        ImageView backgroundView = (ImageView)findViewById(Ids.iconBackground);
        ImageView conditionsImage;
        int count;

        // Only non-FSJH layouts set how many icons go in the first row, taken from "topRowCount"
        // in the resort data, or 0 when that key is absent.
        if (TappedApp.resortType != Resort.FSJH) {
            NumberValue topRowCount = (NumberValue)TappedApp.resort.resortData.map.get("topRowCount");
            if (topRowCount != null)
                ((IconView)iconContainer).firstRowCount = (int)topRowCount.value;
            else
                ((IconView)iconContainer).firstRowCount = 0;
        }
        // Clearing first keeps a repeated call from adding a second set of buttons.
        iconContainer.removeAllViews();
        count = configItem.size();
        for (int i = 0; i < count; i++) {
            Dictionary item = (Dictionary)configItem.items.get(i);
            ImageButton button = (ImageButton)LayoutInflater.from(this).inflate(Layouts.button_icon, iconContainer, false);
            // The loop index is copied into a final local so each listener opens its own page.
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
            drawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(this, TappedApp.getDrawableId(imageName + "_p")));
            drawable.addState(new int[]{android.R.attr.state_enabled}, ContextCompat.getDrawable(this, TappedApp.getDrawableId(imageName)));
            button.setImageDrawable(drawable);
            // Inserting at index i keeps the buttons in the same order as the item list.
            iconContainer.addView(button, i);
        }
        iconContainer.requestLayout();
        // In summer "iconbackground_summer" is used when that resource exists (nonzero id);
        // otherwise, and in every other season, "iconbackground" is loaded.
        int backgroundId = TappedApp.resort.summer ? TappedApp.getDrawableId("iconbackground_summer") : 0;
        backgroundView.setImageBitmap(TappedApp.loadBitmap(backgroundId != 0 ? backgroundId : TappedApp.getDrawableId("iconbackground")));
        // The panel view exists only in some layouts; when it is there, the conditions image is
        // expected alongside it and gets its bitmap too.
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
        // hasBackStack comes from the base activity and marks whether a page is showing over the
        // icons.
        if (hasBackStack) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (TappedApp.resort.logoEnabled) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
            }
            Fragment fragment = fragmentManager.findFragmentById(Ids.fragmentContainer);
            if (fragment != null) {
                // An icon of 0 clears it, so the page title stands alone next to the Up arrow.
                actionBar.setIcon(0);
                actionBar.setTitle(fragment.getArguments().getString("pageTitle"));
            }
        }
        else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            // With a logo enabled the logo replaces the title; otherwise the launcher icon and the
            // app name, prefixed with a space, are shown.
            if (TappedApp.resort.logoEnabled) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayUseLogoEnabled(true);
            }
            else {
                actionBar.setIcon(DrawableResources.ic_launcher);
                actionBar.setTitle(" " + getResources().getString(StringIds.app_name));
            }
        }
        // Ending with cancelBarHide reapplies the bar visibility rules after every action bar
        // change.
        cancelBarHide();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the FSJH row layout also listens for the conditions update action, added to the
        // filter before it is registered below.
        if (TappedApp.resortType == Resort.FSJH) {
            setContentView(Layouts.activity_icon_row);
            filter.addAction(ConditionsManager.conditionsUpdatedAction);
        }
        else
            setContentView(Layouts.activity_icon);

        setupToolbar();
        // Returning early skips receiver registration, icon loading and backupData.
        if (handleExpiredConfig()) {
            return;
        }
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
        loadIcons();
        backupData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is emptied on every call and rebuilt only while no page is on the back stack,
        // so a shown page has no options menu.
        menu.clear();
        if (fragmentManager.getBackStackEntryCount() == 0)
            buildMenu(menu);
        return (true);
    }

    @Override
    public void cancelBarHide() {
        super.cancelBarHide();
        // Nothing more happens on the icon screen itself; the dimming and delayed hide apply only
        // while a page is shown.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Fragment fragment = fragmentManager.findFragmentById(Ids.fragmentContainer);
            if (fragment instanceof BarsHost) {
                // The toolbar is dimmed to 0.565 alpha while the page's bars are visible, and
                // hideBarsTask runs 5000 ms later.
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
            // Because showFragment keeps at most one entry, popping once returns to the icon
            // screen, and the back stack change then refreshes the bar.
            fragmentManager.popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
