/*
 * Shows a cam's still image from CamsManager through ImageViewFragment and, when the cam's
 * specification has a "videoURL", a live VideoView as well. Double taps and the home-screen menu
 * item both call toggleVideo. toggleVideo swaps the video's visibility and the still image's
 * alpha, rewrites the page title with a live marker, and rebuilds the menu. A one-time alert on
 * the first start explains the double tap.
 */
package app.detail;

import app.plist.Dictionary;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.data.CamsManager;
import app.data.Prefs;
import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Menus;


/**
 * Displays a video cam and provides the ability to switch to a still image.
 */
public class VideoCamFragment extends ImageViewFragment
{
    public int camIndex;
    public VideoView videoView;

    /* the cam at camIndex of CamsManager's camList, under a page title */
    public static VideoCamFragment newInstance(int camIndex, String pageTitle)
    {
        VideoCamFragment fragment = new VideoCamFragment();
        // Both values go into the inherited args bundle; onCreateView later reads "camIndex" back
        // through getArguments.
        fragment.args.putInt("camIndex", camIndex);
        fragment.args.putString("pageTitle", pageTitle);
        return fragment;
    }

    //==[ImageViewFragment]========================================================================

    @Override
    public void handleDoubleTap()
    {
        toggleVideo();
    }

    //==[Fragment]=================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        camIndex = getArguments().getInt("camIndex");
        Dictionary dictionary = (Dictionary)CamsManager.getInstance().camList.get(camIndex);
        // The "zoomToMin" flag from the cams specification decides whether the still image is
        // fitted to the screen.
        fitToScreen = CamsManager.getInstance().cams.getBoolean("zoomToMin");
        // The still image is always set, so it remains available when the video is switched off.
        imageView.setImageBitmap(CamsManager.getInstance().getCamImage(camIndex));
        //Video cams have a "videoURL" key in its specification
        if (dictionary.getString("videoURL") != null)
        {
            // videoView stays null for cams without "videoURL", which turns off the menu switch,
            // the toggle and the first-start alert.
            videoView = view.findViewById(Ids.image_video);
            videoView.setVideoURI(Uri.parse(dictionary.getString("videoURL")));
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    // Resetting the player and returning true marks the error as handled after the
                    // toast is shown.
                    mp.reset();
                    Toast.makeText(listener, "Unable to show video", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //Frag is on the home screen
        if (listener.isHomeScreen())
        {
            // The cam switch appears only on the home screen and only for video cams. The icon
            // shows the mode a tap switches to: the still icon while video is visible and the
            // movie icon otherwise.
            menu.clear();
            if (videoView != null)
            {
                inflater.inflate(Menus.cam_switch, menu);
                menu.findItem(Ids.menu_camswitch).setIcon(
                        videoView.getVisibility() == View.VISIBLE
                                ? DrawableResources.camera_still
                                : DrawableResources.camera_movie);
                listener.tintMenuIcons(menu, new int[0]);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == Ids.menu_camswitch)
            toggleVideo();
        // Returns true for every item, not only the cam switch.
        return true;
    }

    public final void toggleVideo()
    {
        if (videoView != null)
        {
            // Showing video sets the still image's alpha to 0 and starts playback. Hiding video
            // stops any playback and restores full alpha 255.
            if (videoView.getVisibility() == View.VISIBLE)
            {
                if (videoView.isPlaying())
                    videoView.stopPlayback();
                videoView.setVisibility(View.INVISIBLE);
                imageView.setImageAlpha(255);
            }
            else
            {
                imageView.setImageAlpha(0);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }

            //Update the title
            int index = camIndex;
            String title = CamsManager.getInstance().getCamName(index);
            if (videoView != null && videoView.getVisibility() == View.VISIBLE)
                title += " \u25C9";
            args.putString("pageTitle", title);
            listener.updateTitle();
            // Invalidating the menu re-runs onCreateOptionsMenu, which flips the switch icon to
            // the new mode.
            listener.invalidateOptionsMenu();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        //Small but useful message that explains this switch only once
        if (videoView != null && !Prefs.getFlag("pref_videoToggle"))
        {
            // The flag is set before the alert, so the hint appears once per install and only for
            // video cams.
            Prefs.setFlag("pref_videoToggle", true);
            AppUtils.showAlert(listener, 0, "Video Cams", "Double tap to switch between still image and live video");
        }

        //Analytics
        TappedApp.trackScreen("Cam", String.format("Cam %s", args.getString("pageTitle")), null);
    }
}
