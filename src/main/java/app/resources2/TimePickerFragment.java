package app.resources2;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briroto.android.controls.GTimerView;

import java.util.Date;

/**
 *  Dialog fragment with a timer and an optional confirmation button.
 */
public class TimePickerFragment extends DialogFragment
{
    /**
     *  Interface definition for a callback to be invoked when the confirm button is clicked.
     */
    public interface ConfirmListener
    {
        void onConfirm(TimePickerFragment picker);
    }

    /**
     *  Listener that is invoked when the confirm button is clicked.
     */
    public TimePickerFragment.ConfirmListener confirmListener;

    /**
     *  Listener that is invoked when the duration changes.
     */
    public GTimerView.OnDurationChangedListener durationListener;

    /**
     *  Listener that is invoked when the expire time changes.
     */
    public GTimerView.OnExpireTimeChangedListener expireTimeListener;

    /**
     *  Listener that is invoked when the user completes an action on the timer.
     */
    public GTimerView.OnUserActionCompleteListener completeListener;

    /**
     *  Duration mode to restore on the timer, or -1 when not set.
     */
    public int durationMode = -1;

    /**
     *  Expire time to modify on the timer, or -1 when not set.
     */
    public long modifyTime = -1;

    /**
     *  Last known duration.
     */
    public int duration = -1;

    /**
     *  Last known expire time.
     */
    public long expireTime = -1;

    /**
     *  Flag used to dismiss the dialog on confirm; also keeps the confirm button visible.
     */
    public boolean dismissOnConfirm;

    /**
     *  Flag used to dismiss the dialog when the user completes an action on the timer.
     */
    public boolean dismissOnComplete;

    /**
     *  Last confirmed state.
     */
    public boolean confirmed;

    //================================
    // Members
    //================================

    /**
     *  Timer used to query time.
     */
    public GTimerView timer;

    /**
     *  Text view to hold an expire time label.
     */
    public TextView expireText;

    /**
     *  Button to click for confirmation.
     */
    public Button confirmButton;

    //================================
    // Constructors
    //================================

    /**
     *  Creates a new time picker fragment.
     */
    public TimePickerFragment()
    {
        //  Use the Briroto style
        int theme = StyleIds.Theme_Briroto_Dialog;
        //  No title; a nonzero theme replaces the default dialog theme
        setStyle(STYLE_NO_TITLE, theme);

        //  Retain throughout the lifecycle of the associated fragment
        setRetainInstance(true);
    }

    //================================
    // Private methods - UI
    //================================

    /**
     *  Update the expire text to the correct value.
     */
    public final void updateExpireText()
    {
        //  If we have the expire text view
        if (expireText != null)
        {
            //  The time, if any, in which all followers will expire
            if (expireTime > 0)
            {
                //  Find our localized template
                Resources resources = getResources();
                // Reached only for a positive expireTime; 0 and the unset -1 both show the
                // no-expire string instead. The template marks the time's position with a literal
                // "{0}", and only the first occurrence is replaced.
                String timeTmpl = resources.getString(StringIds.briroto_time_picker_expires_at);
                //  See if we can expand the on-screen format into styled text
                int curlyBrace = timeTmpl.indexOf("{0}");
                // The text on either side of the placeholder is HTML-escaped, and its newlines
                // become <br>, which Html.fromHtml would otherwise collapse. The +3 skips the
                // three characters of "{0}". For example, "Expires at {0}" at 5:30 PM shows
                // "Expires at" followed by a bold " 5:30 pm". Without a placeholder, the template
                // is shown verbatim with no time.
                if (curlyBrace >= 0)
                {
                    //  Use both left side and right side along with formatted time
                    expireText.setText(Html.fromHtml(TextUtils.htmlEncode(timeTmpl.substring(0, curlyBrace)).replace("\n", "<br>") +
                                       "<b>" + TextUtils.htmlEncode(" " + DateFormat.getTimeFormat(getActivity()).format(new Date(expireTime)).toLowerCase()).replace("\n", "<br>") + "</b>" +
                                       TextUtils.htmlEncode(timeTmpl.substring(curlyBrace + 3)).replace("\n", "<br>")), TextView.BufferType.SPANNABLE);
                }
                else
                {
                    //  Just use format in full
                    expireText.setText(timeTmpl);
                }
            }
            else
            {
                //  No expire time
                expireText.setText(StringIds.briroto_time_picker_no_expire_time);
            }
        }
    }

    /**
     *  Update the visibility of the confirm button to match the current visibility state flags.
     */
    public final void updateConfirmVisibility()
    {
        if (confirmButton != null)
        {
            // Set dismissOnConfirm or confirmListener before the view is created, or call this
            // again afterwards; otherwise the button keeps its old visibility.
            confirmButton.setVisibility((dismissOnConfirm || confirmListener != null) ? View.VISIBLE : View.GONE);
        }
    }

    //================================
    // Public methods - Lifecycle
    //================================

    /**
     *  {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //  Layout ID of the picker
        int resId = LayoutIds.briroto_time_picker_fragment;

        //  Build the layout
        View rootView = inflater.inflate(resId, null);

        //  Grab the visual components
        expireText = rootView.findViewById(ViewIds.briroto_text_expires);
        timer = rootView.findViewById(ViewIds.briroto_timer);
        confirmButton = rootView.findViewById(ViewIds.briroto_button_confirm);

        //  Set initial visibility of controls
        updateConfirmVisibility();

        //  We must have a timer
        if (timer == null)
        {
            // Everything below installs listeners on the timer and applies the saved mode, so a
            // layout without it is rejected here rather than failing later.
            throw new IllegalStateException("GTimePickerFragment requires that briroto_time_picker_fragment layout contains briroto_timer.");
        }

        //  Install listeners
        timer.setOnDurationChangedListener(new GTimerView.OnDurationChangedListener() {
            // The reported mode is also stored as duration, so duration and durationMode hold the
            // same value after each change.
            @Override
            public void onDurationChanged(GTimerView timerView, int mode)
            {
                //  Keep the duration mode up to date if one is set
                if (durationMode >= 0)
                {
                    // Following only while the value is >= 0 keeps -1 meaning "duration mode off".
                    // onCreateView uses this to choose between duration and modify mode on the
                    // next view creation.
                    durationMode = mode;
                }
                //  Store locally;
                duration = mode;

                //  If we have a listener
                if (durationListener != null)
                {
                    //  Forward to it
                    durationListener.onDurationChanged(timerView, mode);
                }
            }
        });
        // Fields and the expire text are updated before forwarding, so the external listener sees
        // the new expireTime.
        timer.setOnExpireTimeChangedListener(new GTimerView.OnExpireTimeChangedListener() {
            @Override
            public void onExpireTimeChanged(GTimerView timerView, long time)
            {
                //  Keep the modify time up to date if one is set
                if (modifyTime >= 0)
                {
                    // As with durationMode, -1 is left untouched so it still marks modify mode as
                    // off.
                    modifyTime = time;
                }
                //  Store locally;
                expireTime = time;

                //  Update the display
                updateExpireText();

                //  If we have a listener
                if (expireTimeListener != null)
                {
                    //  Forward to it
                    expireTimeListener.onExpireTimeChanged(timerView, time);
                }
            }
        });
        // The external listener runs before any dismissal, while the dialog is still showing.
        timer.setOnUserActionCompleteListener(new GTimerView.OnUserActionCompleteListener() {
            @Override
            public void onUserAction(GTimerView timerView)
            {
                //  If we have a listener
                if (completeListener != null)
                {
                    //  Forward to it
                    completeListener.onUserAction(timerView);
                }
                //  Handle when the user completes an action
                if (dismissOnComplete)
                {
                    //  Dismiss
                    TimePickerFragment.this.dismiss();
                }
            }
        });

        //  If we have a duration that is larger than -1
        if (-1 != durationMode)
        {
            //  If the timer exists
            if (timer != null)
            {
                //  Set timer to the duration mode
                timer.setDurationMode(durationMode);
            }

            //  Disable the modify state
            modifyTime = -1;
        }
        //  Else if we have a modify time that is larger than -1
        else if (-1 != modifyTime)
        {
            //  If the timer exists
            if (timer != null)
            {
                //  Set timer to the modify mode
                timer.setModifyMode(modifyTime);
            }

            //  Disable the normal duration
            durationMode = -1;
        }

        //  If the timer exists
        if (timer != null)
        {
            //  Pull the results
            duration = timer.getDuration();
            // These are read after the mode is applied above, so they reflect the restored
            // duration or modify time rather than the timer's initial state.
            expireTime = timer.getExpireTime();
        }

        //  Update the expire time on load
        updateExpireText();

        //  If the confirm button exists
        if (confirmButton != null)
        {
            //  When the confirm button is clicked
            confirmButton.setOnClickListener(new View.OnClickListener() {
                // confirmed is set before the listener runs so the handler can read it.
                @Override
                public void onClick(View view)
                {
                    //  Note that we confirmed the picker
                    confirmed = true;

                    //  If we have a listener
                    if (confirmListener != null)
                    {
                        //  Forward to it
                        confirmListener.onConfirm(TimePickerFragment.this);
                    }

                    //  If we should hide the dialog on confirm, then dismiss it
                    if (dismissOnConfirm)
                    {
                        //  Hide the dialog
                        dismiss();
                    }
                }
            });
        }
        return rootView;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        //  Let the parent have first dibs
        super.onDestroy();

        //  Clean up all listeners
        confirmListener = null;
        // With setRetainInstance(true), this runs when the fragment is finally destroyed rather
        // than on a configuration change, so listeners survive rotation.
        durationListener = null;
        expireTimeListener = null;
        completeListener = null;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void onDestroyView()
    {
        //  Clear the dismiss message of the retained dialog
        if (getDialog() != null && getRetainInstance())
        {
            // Done only while the instance is retained, and before the superclass tear-down runs.
            getDialog().setDismissMessage(null);
        }

        //  Handle low-level logic
        super.onDestroyView();

        //  Release the view references
        timer = null;
        // The retained fragment outlives its views; dropping these releases the old hierarchy. It
        // also makes updateExpireText and updateConfirmVisibility no-ops until the next
        // onCreateView.
        expireText = null;
        confirmButton = null;
    }
}
