/*
 * Shows and hides a linear layout with fade animations that the constructor loads from resources.
 * setVisible starts one of the two animations. A single shared listener ties visibility to them:
 * the panel becomes VISIBLE when the fade-in starts and GONE when the fade-out ends, so a
 * fading-out panel stays on screen until its animation finishes.
 */
package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import app.common.drawable.Drawables;

public class FadingPanel extends LinearLayout {

	public Animation fadeOutAnimation = null;
	public Animation fadeInAnimation = null;

	/**
	 * Compares by identity against the two fields, so it acts only on the animations created in
	 * the constructor. Any other animation given this listener leaves visibility unchanged.
	 */
	public Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
	    	if (animation == fadeOutAnimation) {
				setVisibility(LinearLayout.GONE);	
	    	}
	    }

		@Override
	    public void onAnimationRepeat(Animation animation) {
	    }

		@Override
	    public void onAnimationStart(Animation animation) {
	    	if (animation == fadeInAnimation) {
				setVisibility(LinearLayout.VISIBLE);	
	    	}
	    }
	};

	public FadingPanel(Context context, AttributeSet attrs) {
	
		super(context, attrs);

		fadeOutAnimation = AnimationUtils.loadAnimation(context, Drawables.fade_out);
		fadeOutAnimation.setAnimationListener(animationListener);
		
		fadeInAnimation = AnimationUtils.loadAnimation(context, Drawables.fade_in);
		fadeInAnimation.setAnimationListener(animationListener);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Fade-in runs only from GONE or over a running fade-out, so a visible panel is not
			// faded in again. Fade-out has no such check and restarts on every call.
			if (getVisibility() == LinearLayout.GONE || getAnimation() == fadeOutAnimation) {
				startAnimation(fadeInAnimation);
			}
		} else {
			startAnimation(fadeOutAnimation);
		}
	}
}
