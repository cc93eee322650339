/*
 * Click listener that stores a controller and a position and, on any click, passes both to the
 * static IconViewController.showFragment, ignoring the clicked view.
 */
package app.base;

import android.view.View;

import com.welriria.activity.IconViewController;

public class IconClickListener implements View.OnClickListener
{
    public final IconViewController controller;
    public final int position;

    public IconClickListener(IconViewController controller, int position)
    {
        this.controller = controller;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        IconViewController.showFragment(controller, position);
    }
}
