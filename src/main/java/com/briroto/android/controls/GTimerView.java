/*
 * A circular timer dial where the user drags a thumb around a ring to pick a duration from zero to
 * four hours; the view draws a filled arc, centre text, the thumb and tick labels. Touches pass
 * through the GestureDetector into handleTouch, which turns the touch point into an angle and, via
 * findNearestTick, into setDurationInternal. On release, onTouchEvent snaps the angle onto the
 * nearest tick and fires the one-shot user action listener. In modify mode an expire time held in
 * modifyTime drives a once-per-second TickRunnable that recomputes the remaining duration. Drawing
 * and hit testing read the geometry fields that measureLayout derives from size and padding.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import app.resources2.AttrIds;
import app.resources2.ColorIds;
import app.resources2.DrawableIds;
import app.resources2.MethodCache;
import app.resources2.StringIds;
import app.resources2.StyleableIds;

import java.lang.reflect.Method;
import java.util.Vector;

public class GTimerView extends View
{
    public interface TimeProvider
    {
    }

    /**
     * Called after a touch that went through handleTouch ends in an up or cancel; the view clears
     * its reference before calling, so each registration is heard at most once.
     */
    public interface OnUserActionCompleteListener
    {
        void onUserAction(GTimerView timer);
    }

    /**
     * Receives the value of getExpireTime, and only when it differs from the last value reported.
     */
    public interface OnExpireTimeChangedListener
    {
        void onExpireTimeChanged(GTimerView timer, long time);
    }

    /**
     * Called from setDurationInternal with the clamped duration in milliseconds, before any
     * expire-time notification.
     */
    public interface OnDurationChangedListener
    {
        void onDurationChanged(GTimerView timer, int duration);
    }

    /**
     * The three callbacks differ only in the flags they pass to handleTouch; interpolate shrinks
     * the dead zone at the centre, and constrainToTick false turns on the guard against wrapping
     * across the gap between the last and first tick.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // The result becomes the detector's answer for the down event; a miss outside the ring
            // returns false, so onTouchEvent does not claim the stream.
            return handleTouch(GTimerView.this, e.getX(), e.getY(), true, true);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // A tap needs a distance of at least innerRadius from the centre, because interpolate
            // is false here.
            handleTouch(GTimerView.this, e.getX(), e.getY(), false, true);
            // Returning false lets the detector report the up event as unhandled, so onTouchEvent
            // goes on to snap the thumb to the nearest tick.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Uses e2, the current finger position, not the point where the scroll began.
            return handleTouch(GTimerView.this, e2.getX(), e2.getY(), true, false);
        }
    }

    /**
     * Reposts itself every 1000 ms until onDetachedFromWindow removes it; while tickTask is
     * non-null, scheduleTick will not post a second one.
     */
    public class TickRunnable implements Runnable
    {
        @Override
        public void run()
        {
            tick(GTimerView.this);

            // Again!
            postDelayed(this, 1000);
        }
    }

    public void setTimeProvider(TimeProvider provider)
    {
    }

    public GTimerView(Context context)
    {
        this(context, null);
    }

    public GTimerView(Context context, AttributeSet attrs)
    {
        // Falls back to the theme's timer style attribute when no explicit style is given.
        this(context, attrs, AttrIds.brirotoTimerStyle);
    }

    public GTimerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Request a software layer where setLayerType is available
        try
        {
            // Looking setLayerType up by reflection lets the class run where the method is absent;
            // any failure is swallowed and the view keeps its default layer type.
            Class[] argTypes = new Class[] { int.class, Paint.class };
            View.class.getMethod("setLayerType", argTypes).invoke(this, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
        }
        catch (Exception ex) { }

	int[] attrArry = StyleableIds.BrirotoTimer;
	// Values read here override the field initializers, which act as defaults: Integer.MAX_VALUE
	// for the maxima and true for showTickLabels.
	TypedArray args = context.obtainStyledAttributes(attrs, attrArry, defStyle, 0);

	maxWidthValue = args.getDimensionPixelSize(StyleableIds.BrirotoTimer_android_maxWidth, maxWidthValue);
	maxHeightValue = args.getDimensionPixelSize(StyleableIds.BrirotoTimer_android_maxHeight, maxHeightValue);

	// The boolean is taken from the includeFontPadding attribute as it stands and decides whether
	// tick labels are drawn and given room in measureLayout.
	showTickLabels = args.getBoolean(StyleableIds.BrirotoTimer_android_includeFontPadding, true);
        // The TypedArray must be recycled after the last read and must not be touched afterwards.
        args.recycle();

        gestureDetector = new GestureDetector(context, new GestureListener());

        Resources res = getResources();
        bgDrawable = res.getDrawable(DrawableIds.briroto_timer_g_bg);
        fillDrawable = res.getDrawable(DrawableIds.briroto_timer_g_fill);
	durationDrawable = res.getDrawable(DrawableIds.briroto_timer_duration);
        thumbDrawable = res.getDrawable(DrawableIds.briroto_timer_thumb);
        tickColorPrimary = res.getColor(ColorIds.briroto_tick_color_primary);
        tickColorSecondary = res.getColor(ColorIds.briroto_tick_color_secondary);

        // Construct ticks clockwise, starting from zero duration
        ticks = new Vector<TickMark>();
        // Ticks must stay sorted with both angle and duration ascending, because findNearestTick
        // and setDurationInternal scan in order and stop at the first mark that is not below the
        // value. The first thirteen marks step five minutes at equal angles up to one hour at
        // angle π; the last twelve step fifteen minutes at a smaller equal angle up to 240
        // minutes. The last mark caps every duration and bounds the angle clamp in handleTouch.
        ticks.addElement(new TickMark(true, 0.0, 0));
        ticks.addElement(new TickMark(false, 0.2617993877991494, 300 * 1000));
        ticks.addElement(new TickMark(false, 0.5235987755982988, 600 * 1000));
        ticks.addElement(new TickMark(true, 0.7853981633974483, 900 * 1000));
        ticks.addElement(new TickMark(false, 1.0471975511965976, 1200*1000));
        ticks.addElement(new TickMark(false, 1.308996938995747, 1500 * 1000));
        ticks.addElement(new TickMark(true, 1.5707963267948966, 30 * 60 * 1000));
        ticks.addElement(new TickMark(false, 1.832595714594046, 35 * 60 * 1000));
        ticks.addElement(new TickMark(false, 2.0943951023931953, 40 * 60 * 1000));
        ticks.addElement(new TickMark(true, 2.356194490192345, 45 * 60 * 1000));
        ticks.addElement(new TickMark(false, 2.6179938779914944, 50 * 60 * 1000));
        ticks.addElement(new TickMark(false, 2.8797932657906435, 55 * 60 * 1000));
        ticks.addElement(new TickMark(true, 3.141592653589793, 60 * 60 * 1000));
        ticks.addElement(new TickMark(false, 3.3379421944391554, 75 * 60 * 1000));
        ticks.addElement(new TickMark(false, 3.5342917352885173, 90 * 60 * 1000));
        ticks.addElement(new TickMark(false, 3.730641276137879, 105 * 60 * 1000));
        ticks.addElement(new TickMark(true, 3.9269908169872414, 120 * 60 * 1000));
        ticks.addElement(new TickMark(false, 4.123340357836604, 135 * 60 * 1000));
        ticks.addElement(new TickMark(false, 4.319689898685965, 150 * 60 * 1000));
        ticks.addElement(new TickMark(false, 4.516039439535327, 165 * 60 * 1000));
        ticks.addElement(new TickMark(true, 4.71238898038469, 180 * 60 * 1000));
        ticks.addElement(new TickMark(false, 4.908738521234052, 195 * 60 * 1000));
        ticks.addElement(new TickMark(false, 5.105088062083414, 210 * 60 * 1000));
        ticks.addElement(new TickMark(false, 5.301437602932776, 225 * 60 * 1000));
        ticks.addElement(new TickMark(true, 5.497787143782138, 240 * 60 * 1000));
    }

    /**
     * Returns timer duration in milliseconds.
     * @returns duration in milliseconds.
     */
    public int getDuration()
    {
	return duration;
    }

    /**
     * Returns timer expire time in UTC milliseconds. Implementation depends on modify mode state:
     * <li>when modify mode is active it's simply saved in modify mode time
     * <li>otherwise it's just calculated using current UTC system time
     * @return expire time in UTC milliseconds or 0 if no such time assigned
     */
    public long getExpireTime()
    {
	// Example: outside modify mode, with duration 900000 the result is now plus 15 minutes; while
	// duration is still its initial -1 the result stays 0.
	long time = 0;
	if (modifyTime > 0)
	{
	    time = modifyTime;
	}
	else if (duration >= 0)
	{
	    time = getTime() + duration;
	}
	return time;
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

	// Nulling tickTask after removing the callbacks lets scheduleTick post a fresh runnable if the
	// view is used again.
	if (null != tickTask)
	{
	    removeCallbacks(tickTask);
	    tickTask = null;
	}

	// Uncouple listeners
	durationListener = null;
	expireTimeListener = null;
	userActionListener = null;

	// Cleanup any cached typefaces
	defaultTypeface = null;
	boldTypeface = null;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
	//-------------------------------------------
	// Draw clock fill background and fill
	//-------------------------------------------

	Path path = new Path();

	// At 7 minutes or less, the wedge runs from the centre towards the right edge, between a point
	// above and a point level with the middle of the ring.
	if (duration <= 7 * 60 * 1000)
	{
            float inset = (dialRadius - innerRadius) / 2.0f;

	    path.moveTo(centerX, centerY);
	    path.lineTo(centerX + dialRadius * 1.1f, centerY - dialSize / 3.5f);
	    path.lineTo(centerX + dialRadius * 1.1f, centerY + inset);
	    path.lineTo(centerX, centerY + inset);
	}
	else
	{
	    path.moveTo(centerX, centerY);
	    path.lineTo(centerX + dialRadius * 1.1f, centerY - dialSize / 3.5f);

            // Converts radians to degrees for arcTo, which sweeps clockwise from 3 o'clock on
            // screen. Example: the 30-minute tick angle 1.5707963 gives a1 = 90, which ends the
            // arc at the bottom of the dial.
            float a1 = ((float)(angle * 180.0 / 3.141592653589793));

            path.arcTo(new RectF(dialLeft - 1, dialTop - 1, dialRight + 1, dialBottom + 1), 0.0f, a1);
	}
        bgDrawable.setBounds((int)dialLeft, (int)dialTop, (int)((dialRight + 0.5f)), (int)(dialBottom + 0.5f));
        bgDrawable.draw(canvas);

	// Below 5 minutes no fill is drawn at all; between 5 and 7 minutes only the small fixed wedge
	// shows.
	if (duration >= 5 * 60 * 1000)
	{
            // The clip is saved and restored so it cannot reach the icon, text, thumb and labels
            // drawn later.
            canvas.save(Canvas.CLIP_SAVE_FLAG);

	    try
	    {
	        canvas.clipPath(path);
                fillDrawable.setBounds((int)dialLeft, (int)dialTop, (int)((dialRight + 0.5f)), (int)(dialBottom + 0.5f));
                fillDrawable.draw(canvas);
	    }
	    catch (Exception ex) { }

            canvas.restore();
	}

	//-------------------------------------------
	// Draw duration icon
	//-------------------------------------------

        canvas.save();
	// The icon is a square of side 0.86 × dialRadius, centred on the dial.
	int middleOffset = (int)(dialRadius * 0.43);
	canvas.translate(centerX - middleOffset, centerY - middleOffset);
	durationDrawable.setBounds(0, 0, middleOffset * 2, middleOffset * 2);
	durationDrawable.draw(canvas);
        canvas.restore();

        //-------------------------------------------
        // Draw content text
        //-------------------------------------------

	long durationMinutes = (duration != 0) ? ((duration + 60 * 1000 - 1) / (60 * 1000)) : 0;
	int hours = (int)(durationMinutes / 60);
	int minutes = (int)(durationMinutes % 60);
	String text = null;
	int resId = 0;

	textPaint.setTextAlign(Paint.Align.CENTER);
	textPaint.setColor(Color.rgb(62 - 7, 62 - 7, 62 - 7));

	// With both hours and minutes set, one line reads "h:mm" (90 minutes gives "1:30") and resId
	// stays 0, so the two-line block below is skipped.
	if (hours > 0 && minutes > 0)
	{
	    float timerSize = dialSize / 6.0f;

	    textPaint.setTextSize(timerSize);

	    drawShadowedText(canvas, centerX, centerY + (timerSize / 2.8f),
		textPaint,
		String.format("%d:%02d", hours, minutes)
		);
	}
	else if (hours > 0)
	{
	    text = String.valueOf(hours);
	    resId = 1 == hours ? StringIds.briroto_timer_hour : StringIds.briroto_timer_hours;

	}
	else if (minutes > 0)
	{
	    text = String.valueOf(minutes);
	    resId =  1 == minutes ? StringIds.briroto_timer_minute : StringIds.briroto_timer_minutes;
	}
	else if (modifyMode)
	{
	    text = String.valueOf('\u2718');
	    resId = StringIds.briroto_timer_expire_now;
	}
	else
	{
	    text = String.valueOf('\u2714');
	    resId = StringIds.briroto_timer_check_in;
	}

	// Draws a large number above the centre and a small unit label below it, placed around the
	// combined height of both text sizes.
	if (resId > 0)
	{
            float textSizeBig = dialSize / 4.50f;
            float textSizeSmall = dialSize / 14.00f;

	    textPaint.setColor(Color.rgb(51, 51, 51));

            textPaint.setTextSize(textSizeBig);
            drawShadowedText(canvas, centerX, centerY - ((textSizeBig + textSizeSmall) / 2.0f) + textSizeBig - (textSizeBig * 0.15f), textPaint, String.valueOf(text));

	    // Switches the shared paint to the normal face for the unit label; the tick-label pass
	    // below sets bold again.
	    textPaint.setTypeface(getTypeface(Typeface.NORMAL));
	    textPaint.setTextSize(textSizeSmall);
            drawShadowedText(canvas, centerX, centerY + ((textSizeBig + textSizeSmall) / 2.0f) - (textSizeBig * 0.10f), textPaint, getResources().getString(resId));
	}

	// The thumb sits on tickRadius, midway across the ring, at the current angle, which may lie
	// between ticks while dragging.
	float aX = centerX + tickRadius * (float) Math.cos(angle);
	float aY = centerY + tickRadius * (float) Math.sin(angle);

        thumbDrawable.setBounds((int)(aX - thumbRadius), (int)(aY - thumbRadius), (int)(aX + thumbRadius + 0.5f), (int)(aY + thumbRadius + 0.5f));
        thumbDrawable.draw(canvas);

        if (showTickLabels)
        {
            textPaint.setTypeface(getTypeface(Typeface.BOLD));
            textPaint.setTextSize(labelTextSize);

            for (TickMark tick : ticks)
            {
                if (tick.labeled)
                {
                    // Horizontal placement uses tickLabelRadius and vertical placement uses the
                    // larger labelRadius, with a baseline shift of about a third of the text size
                    // so the glyphs centre on the point.
                    float lX = centerX + tickLabelRadius * (float) Math.cos(tick.angle);
                    float lY = centerY + labelRadius * (float) Math.sin(tick.angle) + (labelTextSize / 2.65f);

                    if (tick.durationMs > 0)
                    {
                        int hours2 = (int)(tick.durationMs / (60 * 60 * 1000));
                        int minutes2 = (int)(tick.durationMs / (60 * 1000)) % 60;

                        // Labels show hours from one hour up and minutes below that: the eight
                        // labelled marks read ✔ or ✘, 15, 30, 45, 1, 2, 3 and 4.
                        text = (hours2 > 0) ? String.valueOf(hours2) : String.valueOf(minutes2);
                    }
                    else
                    {
                        text = String.valueOf(modifyMode ? '\u2718' : '\u2714');
                    }

                    // Ticks at or below the current duration take the primary colour, the rest the
                    // secondary.
                    textPaint.setColor(tick.durationMs <= duration ? tickColorPrimary : tickColorSecondary);
                    // Labels left of centre are right-aligned and labels right of centre
                    // left-aligned, so the text grows away from the dial; labels within 1 px of
                    // the centre line are centred.
                    textPaint.setTextAlign(centerX - lX > 1 ? Paint.Align.RIGHT : (lX - centerX > 1 ? Paint.Align.LEFT : Paint.Align.CENTER));
                    drawShadowedText(canvas, lX, lY, textPaint, text);
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int minimumWidth = minWidth;
        int maximumWidth = maxWidthValue; 
        int minimumHeight = minHeight;
        int maximumHeight = maxHeightValue; 

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY pins both bounds to the given size; AT_MOST only lowers the maximum; UNSPECIFIED
        // keeps the stored minimum and maximum.
        if (MeasureSpec.EXACTLY == widthMode)
        {
	    maximumWidth = minimumWidth = widthSize;
        }
        else if (MeasureSpec.AT_MOST == widthMode)
        {
	    maximumWidth = widthSize;
        }
        if (MeasureSpec.EXACTLY == heightMode)
        {
	    maximumHeight = minimumHeight = heightSize;
        }
        else if (MeasureSpec.AT_MOST == heightMode)
        {
	    maximumHeight = heightSize;
        }

        // Makes the view square from the smaller padded dimension. Example: width EXACTLY 400,
        // height AT_MOST 800, no padding: 400 ≤ 800, so heightSize becomes 400 and the result is
        // 400×400. Width 0 with height 300 gives width 300.
        if (widthSize > 0 || heightSize > 0)
        {
            int preferredWidth = Math.max(0, widthSize - (paddingLeft + paddingRight));
            int preferredHeight = Math.max(0, heightSize - (paddingTop + paddingBottom));

            if (widthSize > 0 && (heightSize <= 0 || preferredWidth <= preferredHeight))
            {
                if (heightSize <= 0 || preferredHeight > preferredWidth)
                {
                    heightSize = (paddingTop + paddingBottom) + preferredWidth;
                }
            }
            else
            {
                widthSize = (paddingLeft + paddingRight) + preferredHeight;
            }

	    // Clamping comes last, so minimum and maximum attributes can still make the result
	    // non-square.
	    preferredWidth = Math.min(Math.max(widthSize, minimumWidth), maximumWidth);
	    preferredHeight = Math.min(Math.max(heightSize, minimumHeight), maximumHeight);

            setMeasuredDimension(preferredWidth, preferredHeight);
        }
        else
        {
            // With no size from either spec, the view falls back to View's default measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Recomputes geometry before super, so anything triggered by the size change already sees
        // the new centre and radii.
        measureLayout();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A view that is not clickable ignores all touches, including drags.
        if (!isClickable())
        {
            return false;
        }

	// Look up MotionEvent.getActionMasked once, it may be missing on older platforms
	if (!MethodCache.initialized)
	{
	    // The flag is set before the lookup, so a failed lookup is not retried. The result is
	    // cached in static fields shared by every instance, and a null method means getAction is
	    // used.
	    MethodCache.initialized = true;
	    try
	    {
	        MethodCache.getActionMaskedMethod = MotionEvent.class.getMethod("getActionMasked", (Class[]) null);
	    }
	    catch (Throwable ex) { }
	}

	int action;
	Method getActionMaskedMethod = MethodCache.getActionMaskedMethod;
	try
	{
	    action = (null != getActionMaskedMethod) ? (Integer) getActionMaskedMethod.invoke(event, (Object[]) null) : event.getAction();
	}
	catch (Throwable ex)
	{
	    action = event.getAction();
	}

	// When the detector consumes the event, every ancestor is asked not to intercept, so a
	// scrolling parent cannot take over a drag; returning here skips the snapping below.
	if (gestureDetector.onTouchEvent(event))
	{
            for (ViewParent p = getParent(); null != p; p = p.getParent())
            {
                p.requestDisallowInterceptTouchEvent(true);
            }

	    return true;
	}

	if ((MotionEvent.ACTION_CANCEL == action) || (MotionEvent.ACTION_UP == action))
	{
	    // Check if duration change should lock onto key value
	    TickMark nearest = findNearestTick(angle);
	    if (null != nearest)
	    {
		modifyTime = 0;
                if (setDurationInternal(nearest.durationMs, true))
		{
                    invalidate();
		}

		// The listener fires once: it is cleared before the call and must be set again for the
		// next action.
		if (userActionPending)
		{
		    // Capture listener locally and fire after clearing
                    OnUserActionCompleteListener listener = userActionListener;
                    if (null != listener)
		    {
                        userActionListener = null;
                        listener.onUserAction(GTimerView.this);
		    }

		    // Continue waiting until next interaction
                    userActionPending = false;
		}
	    }
	    else if (0.0 != dragAngle)
	    {
                dragAngle = 0.0f;
		invalidate();
	    }
	}

	// Every touch is consumed once the view is clickable, even one outside the ring.
	return true;
    }

    /**
     * Turns on duration mode.
     * @param duration initial duration in milliseconds
     */
    public void setDurationMode(int duration)
    {
	// Leaves modify mode; the duration is capped at the last tick, and the angle is placed to
	// match it.
	modifyMode = false;
	modifyTime = 0;
        if (setDurationInternal(duration, true))
        {
            invalidate();
        }
    }

    /**
     * Custom timer fill
     * @param resourceId resource id pointing to timer custom fill
     */
    public void setFillDrawable(int resourceId)
    {
	// The new drawable is used on the next draw; no redraw is requested here.
	fillDrawable = getResources().getDrawable(resourceId);
    }

    @Override
    public void setMinimumHeight(int minHeight)
    {
	// The stored value is the lower bound that onMeasure applies.
	this.minHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    @Override
    public void setMinimumWidth(int minWidth)
    {
	this.minWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    /**
     * Turns on modify mode.
     * @param expireTime timer expire time in UTC milliseconds
     */
    public void setModifyMode(long expireTime)
    {
	// refreshTimer turns the expire time into the remaining duration at once, and scheduleTick
	// keeps it updated each second when expireTime is positive. With expireTime 0 or less,
	// refreshTimer only notifies the expire-time listener.
	modifyMode = true;
	modifyTime = expireTime;
        refreshTimer(); // Trigger immediate update
	scheduleTick(); // Schedule another tick as needed
    }

    /**
     * Sets new callback for timer duration updated event.
     * @param listener duration updated event callback
     */
    public void setOnDurationChangedListener(OnDurationChangedListener listener)
    {
	durationListener = listener;
    }

    /**
     * Sets new callback for timer expire time changed event.
     * Could be fired both from within modify and not modify modes.
     * @param listener expire time changed event callback
     */
    public void setOnExpireTimeChangedListener(OnExpireTimeChangedListener listener)
    {
	expireTimeListener = listener;
	// Outside modify mode the expire time is now plus duration, which moves every second, so once
	// ticking starts this listener hears a new value on each tick.
	if (null != expireTimeListener)
	{
            scheduleTick();
	}
    }

    /**
     * Sets new callback for user action complete event.
     * @param listener user action complete event callback
     */
    public void setOnUserActionCompleteListener(OnUserActionCompleteListener listener)
    {
	userActionListener = listener;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        super.setPadding(left, top, right, bottom);
        // Recomputes geometry because centre and content size depend on the padding.
        measureLayout();
    }

    /**
     * Sets color for labels of ticks within the current duration.
     * @param id color value
     */
    public void setTickColorPrimary(int id)
    {
	// The new colour applies from the next draw; no redraw is requested here.
	tickColorPrimary = id;
    }

    public final Typeface getTypeface(int style)
    {
        Typeface result = null;
        // Only BOLD picks the bold face; every other style value yields the normal face.
        if (Typeface.BOLD == style)
        {
            result = (null != boldTypeface) ? boldTypeface : Typeface.DEFAULT_BOLD;
        }
        else
        {
            result = (null != defaultTypeface) ? defaultTypeface : Typeface.DEFAULT;
        }
        return result;
    }

    private long getTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Finds the first mark whose angle is not below the given one and the last mark below it, then
     * returns the closer of the two, with ties going to the lower mark. Example: 0.4 lies between
     * 0.2618 (5 min) and 0.5236 (10 min); the distances are 0.138 and 0.124, so 10 minutes wins.
     * An angle past the last mark, or below the first, returns that end mark.
     */
    public final TickMark findNearestTick(double angle)
    {
        TickMark prev = ticks.firstElement();
        TickMark last = ticks.lastElement();

        for (TickMark mark : ticks)
        {
            if (angle > mark.angle)
            {
                prev = mark;
            }
            else if (angle <= mark.angle)
            {
                last = mark;
	        break;
            }
        }

        return ((angle - prev.angle) > (last.angle - angle)) ? last : prev;
    }

    public final boolean setDurationInternal(int duration, boolean alignAngle)
    {
	boolean hasChanged = false;

	// Only the upper end is clamped, to 240 minutes; a negative duration passes through, and its
	// angle resolves to the first mark.
	if (duration > ticks.lastElement().durationMs)
	{
	    duration = ticks.lastElement().durationMs;
	}

        if (alignAngle)
        {
            TickMark prev = ticks.firstElement();
            TickMark next = ticks.lastElement();

            // Finds the marks just below and just above the duration; an exact match sets both
            // prev and next to the same mark.
            for (TickMark mark : ticks)
            {
                if (duration >= mark.durationMs)
                {
                    prev = mark;
                }
                if (duration <= mark.durationMs)
                {
                    next = mark;
                    break;
                }
            }

            double layoutAngle;

            if (next.durationMs <= prev.durationMs)
            {
                layoutAngle = next.angle;
            }
            else
            {
                // Linear interpolation between the bracketing marks. Example: 450000 ms between 5
                // min (0.2618) and 10 min (0.5236) gives (0.2618 × 150000 + 0.5236 × 150000) /
                // 300000 = 0.3927.
                layoutAngle = ((prev.angle * (next.durationMs - duration)) + (next.angle * (duration - prev.durationMs))) / (double) (next.durationMs - prev.durationMs);
            }

            // Check if layout angle should be updated
            if (angle != layoutAngle)
	    {
	        angle = layoutAngle;
	        hasChanged = true;
	    }
        }

	// Listeners fire only on a real duration change; a change of angle alone just makes the method
	// return true.
	if (this.duration != duration)
	{
	    this.duration = duration;
	    hasChanged = true;

	    // The listener hears the change before the expire-time listener does.
	    if (null != durationListener)
	    {
                durationListener.onDurationChanged(GTimerView.this, this.duration);
	    }

	    notifyExpireTimeChanged();
	}

	// Called on every update, but it posts nothing when a tick is already pending or nothing needs
	// ticking.
	scheduleTick();

	// Callers invalidate on true, since a change to either the angle or the duration alters the
	// drawing.
	return hasChanged;
    }

    public static void tick(GTimerView view)
    {
	// Static entry point used by TickRunnable.
	view.refreshTimer();
    }

    public final void measureLayout()
    {
	paddingLeft = getPaddingLeft();
	paddingTop = getPaddingTop();
	paddingRight = getPaddingRight();
	paddingBottom = getPaddingBottom();
	// Padding is subtracted and negatives clamp to 0, so a view smaller than its padding gets
	// zero-sized content.
	contentWidth = Math.max(0, getWidth() - (paddingLeft + paddingRight));
	contentHeight = Math.max(0, getHeight() - (paddingTop + paddingBottom));
	contentSize = Math.min(contentWidth, contentHeight);
	centerX = (contentWidth / 2.0f) + paddingLeft;
	centerY = (contentHeight / 2.0f) + paddingTop;

	// Measure text labels
	labelTextSize = contentSize / 14.0f; // General content text size
	// A fresh paint is built on each layout pass, so settings changed during drawing do not carry
	// over to a new size.
	textPaint = new Paint();
	textPaint.setTextAlign(Paint.Align.CENTER);
	textPaint.setTextSize(labelTextSize);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
	textPaint.setTypeface(getTypeface(Typeface.BOLD));
	textPaint.setShadowLayer(1.0f, 0.0f, 1.0f, 0xFFFFFFFF);

	float padding = labelTextSize / 2.5f;

        if (showTickLabels)
        {
            // The widest of "1", ✔ and ✘ reserves horizontal room for labels beside the dial, plus
            // padding on each side.
            maxLabelWidth = Math.max(
	        Math.max(textPaint.measureText("1"), textPaint.measureText(String.valueOf('\u2714'))),
	        textPaint.measureText(String.valueOf('\u2718'))
	        );
            labelHeight = labelTextSize;
            // Example: 300×300 content gives labelTextSize ≈ 21.43 and padding ≈ 8.57, so the
            // height term is 300 − 2 × 30 = 240. dialSize is at most 240, and the width term
            // depends on the measured glyphs.
            dialSize = Math.min(
	        contentWidth - ((maxLabelWidth + padding) * 2),
	        contentHeight - ((labelHeight + padding) * 2)
	        );
        }
        else
        {
            maxLabelWidth = 0.0f;
            labelHeight = 0.0f;
            dialSize = Math.min(contentWidth, contentHeight);
        }

	// For dialSize 240: dialRadius 120, innerRadius 72, tickRadius 96 (midway across the ring),
	// thumbRadius 24 × 1.35 = 32.4, so the thumb is wider than the ring.
	dialRadius = dialSize / 2.0f;
	innerRadius = dialRadius * 0.60f;
	tickRadius = (dialRadius + innerRadius) / 2.0f;
	tickLabelRadius = (dialRadius + padding);
	labelRadius = (padding + dialRadius) + (labelHeight / 2.0f);
	thumbRadius = ((dialRadius - innerRadius) / 2.0f) * 1.35f;

	// Determine bounds of clock dial
	dialLeft = centerX - dialRadius;
	dialRight = centerX + dialRadius;
	dialTop = centerY - dialRadius;
	dialBottom = centerY + dialRadius;
    }

    public void drawShadowedText(Canvas canvas, float x, float y, Paint paint, String text)
    {
	// Draws the text twice: once with a dark shadow offset upwards, once with a light shadow
	// offset downwards. The blur is textSize / 32, capped at 1, and the paint keeps the light
	// shadow afterwards.
	float shadowBlur = Math.min(paint.getTextSize() / 32.0f, 1.0f);
	paint.setShadowLayer(shadowBlur, 0, -shadowBlur, Color.rgb(109, 109, 109));
	canvas.drawText(text, x, y, paint);
        paint.setShadowLayer(shadowBlur, 0, shadowBlur, Color.rgb(252, 252, 252));
	canvas.drawText(text, x, y, paint);
    }

    public static boolean handleTouch(GTimerView view, float x, float y, boolean interpolate, boolean constrainToTick)
    {
        boolean hasChanged = false;
        float dx = view.centerX - x;
        float dy = view.centerY - y;
        double distance = Math.sqrt((dx * dx) + (dy * dy));

        // Ensure that touch point is within control bounds
        if ((distance < (interpolate ? view.innerRadius / 3.0f : view.innerRadius)) || distance > (view.contentSize / 1.8f))
        {
            return false;
        }

        // Because the screen y axis points down, atan2 grows clockwise from 3 o'clock, matching
        // the tick angles; the loops bring the result into [0, 2π).
        double layoutAngle = Math.atan2(y - view.centerY, x - view.centerX);
        while (layoutAngle > 6.283185307179586) layoutAngle -= 6.283185307179586;
        while (layoutAngle < 0.0) layoutAngle += 6.283185307179586;

        // Clamp angle if needed
        if (layoutAngle >= (5.890486225480862 /* 15PI / 8 */))
        {
            layoutAngle = view.ticks.firstElement().angle;
        }
        else if (layoutAngle > view.ticks.lastElement().angle)
        {
            layoutAngle = view.ticks.lastElement().angle;
        }

        // While dragging, a jump from near the start to the far end, or the reverse, is pinned to
        // the start or end tick, so the thumb cannot cross the gap from 0 to 4 hours.
        if (!constrainToTick)
	{
	    // If view angle coming from end of time range and going beyond tick
	    if (view.angle < 0.7853982f /* PI / 4 */ && (layoutAngle > 4.712389f /* 3PI / 2 */))
	    {
		layoutAngle = view.ticks.firstElement().angle;
	    }
	    else if (view.angle > 4.712389f /* 3PI / 2 */ && (layoutAngle < 0.7853982f /* PI / 4 */))
	    {
		layoutAngle = view.ticks.lastElement().angle;
	    }
	}

        // Check if view angle needs update
        if (view.angle != layoutAngle)
        {
            // The raw angle is kept so the thumb follows the finger; the snap to a tick angle
            // happens on release in onTouchEvent.
            view.angle = layoutAngle;
            hasChanged = true;
        }

	view.modifyTime = 0;
	// Clears modify mode's saved expire time and marks an interaction, so the release fires the
	// user action listener.
	view.userActionPending = true;

        // alignAngle false keeps the finger-following angle while the duration takes the nearest
        // tick's value.
        if (view.setDurationInternal(view.findNearestTick(layoutAngle).durationMs, false) | hasChanged)
        {
            view.invalidate();
        }

        return true;
    }

    /**
     * Timer minimum width in pixels
     */
    public int minWidth;

    /**
     * Timer maximum width in pixels. Can either be MAX_INT or set by the end developer.
     */
    public int maxWidthValue = Integer.MAX_VALUE;

    /**
     * Timer minimum height in pixels
     */
    public int minHeight;

    /**
     * Timer maximum height in pixels. Can either be MAX_INT or set by the end developer.
     */
    public int maxHeightValue = Integer.MAX_VALUE;

    /**
     * Cached by measureLayout from the view's padding and also read by onMeasure.
     */
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    /**
     * Padded content area; contentSize is its smaller side and also sets the outer touch limit in
     * handleTouch.
     */
    public float contentWidth;
    public float contentHeight;
    public float contentSize;

    /**
     * Timer x center of content coordinates
     */
    public float centerX;

    /**
     * Timer y center of content coordinates
     */
    public float centerY;

    /**
     * Label text size 
     */
    public float labelTextSize;

    /**
     * Max label width 
     */
    public float maxLabelWidth;

    /**
     * Max label height 
     */
    public float labelHeight;

    /**
     * Dial size 
     */
    public float dialSize;

    /**
     * Dial radius 
     */
    public float dialRadius;

    /**
     * Inner radius of the dial ring 
     */
    public float innerRadius;

    /**
     * Radius of the thumb track 
     */
    public float tickRadius;

    /**
     * Horizontal radius of tick labels 
     */
    public float tickLabelRadius;

    /**
     * Vertical radius of tick labels 
     */
    public float labelRadius;

    /**
     * Half size of the thumb 
     */
    public float thumbRadius;

    /**
     * Position of bounding box left border 
     */
    public float dialLeft;

    /**
     * Position of bounding box right border 
     */
    public float dialRight;

    /**
     * Position of bounding box top border 
     */
    public float dialTop;

    /**
     * Position of bounding box bottom border 
     */
    public float dialBottom;

    /**
     * OnDurationChangedListener  
     */
    public OnDurationChangedListener durationListener;

    /**
     * OnExpireTimeChangedListener
     */
    public OnExpireTimeChangedListener expireTimeListener;

    /**
     * OnUserActionCompleteListener 
     */
    public OnUserActionCompleteListener userActionListener;

    /**
     * Timer gesture detector 
     */
    public GestureDetector gestureDetector;

    /**
     * Timer clock backgound drawable 
     */
    public Drawable bgDrawable;

    /**
     * Fill drawable 
     */
    public Drawable fillDrawable;

    /**
     * Duration drawable 
     */
    public Drawable durationDrawable;

    /**
     * Thumb drawable 
     */
    public Drawable thumbDrawable;

    /**
     * Primary colours labels at or below the current duration; secondary colours the rest.
     */
    public int tickColorPrimary;
    public int tickColorSecondary;

    /**
     * Default typeface 
     */
    public Typeface defaultTypeface;

    /**
     * Bold typeface 
     */
    public Typeface boldTypeface;

    /**
     * Text paint used for text rendering 
     */
    public Paint textPaint;

    // Timer state

    public TickRunnable tickTask;

    /**
     * When false, no labels are drawn and the dial takes the full content size.
     */
    public boolean showTickLabels = true;

    /**
     * The last expire time reported; starting at 0 means a first value of 0 is never reported.
     */
    public long lastExpireTime;

    /**
     * Timer expire time in milliseconds. Value is actual only during modify mode,
     * and should stay shown in modify mode regardless of duration being set to 0.
     */
    public long modifyTime;
    /**
     * -1 means no duration has been set yet, which makes getExpireTime return 0 until one is.
     */
    public int duration = -1;
    public boolean modifyMode;
    /**
     * Set by handleTouch and cleared on release once the listener has been served.
     */
    public boolean userActionPending;

    /**
     * Possible tick values/angles 
     */
    public Vector<TickMark> ticks;

    /**
     * Thumb angle 
     */
    public double angle;

    /**
     * Thumb drag angle 
     */
    public float dragAngle;

    public final void notifyExpireTimeChanged()
    {
	if (null != expireTimeListener)
	{
	    // Example: outside modify mode each tick yields a later now-plus-duration, so the listener
	    // fires once per second.
	    long time = getExpireTime();
	    // Only changes are reported.
	    if (lastExpireTime != time)
	    {
		lastExpireTime = time;
                expireTimeListener.onExpireTimeChanged(GTimerView.this, time);
	    }
	}
    }

    public final void scheduleTick()
    {
        // At most one runnable is pending. Ticking starts only in modify mode or when an
        // expire-time listener exists, and once started it continues until the view is detached.
        if ((null == tickTask) && ((modifyTime > 0) || (null != expireTimeListener)))
        {
            tickTask = new TickRunnable();
            postDelayed(tickTask, 1000); // Update in 1 second
        }
    }

    public final void refreshTimer()
    {
	if (modifyTime > 0)
	{
	    long nowTime = getTime();
	    // Example: modifyTime at now + 90500 gives duration 90500 and an angle between the 0 and
	    // 5-minute ticks, shown as 2 minutes. After expiry the duration stays 0, while modifyTime
	    // keeps the saved expire time.
	    int duration = (modifyTime > nowTime) ? (int)(modifyTime - nowTime) : 0;
	    if (setDurationInternal(duration, true))
	    {
		invalidate();
	    }
	}
	else
	{
	    // With no saved expire time there is nothing to count down; only the listener is updated.
	    notifyExpireTimeChanged();
	}
    }

    /**
     * An inner class, so each mark holds a reference to its view; durationMs is in milliseconds
     * and angle is in radians, clockwise from 3 o'clock.
     */
    public class TickMark
    {
        public boolean labeled;
        public double angle;
        public int durationMs;

        public TickMark(boolean labeled, double angle, int duration)
        {
            this.labeled = labeled;
            this.angle = angle;
            this.durationMs = duration;
        }
    }
}
