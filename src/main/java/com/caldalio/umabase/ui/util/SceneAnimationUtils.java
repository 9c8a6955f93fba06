package com.caldalio.umabase.ui.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * Short view animations for the booking map scenes.
 */
public class SceneAnimationUtils {

	private static final long NEW_VIEW_MS = 300;
	private static final long CONTENT_UPDATED_MS = 150;
	private static final long FADE_MS = 200;

	/**
	 * Entry effect for a view that has just been made visible: it fades in while sliding up from a
	 * little below. The listener, when given, hears the animation's start and end.
	 */
	public static void animateNewViewAvailable(View v, Animation.AnimationListener l) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(0f, 1f));
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f));
		set.setDuration(NEW_VIEW_MS);
		set.setInterpolator(new DecelerateInterpolator());
		if (l != null) {
			set.setAnimationListener(l);
		}
		v.startAnimation(set);
	}

	/**
	 * Brief dim and back, to show that a field's content changed.
	 */
	public static void animateContentUpdated(View v) {
		AlphaAnimation a = new AlphaAnimation(1f, 0.3f);
		a.setDuration(CONTENT_UPDATED_MS);
		a.setRepeatCount(1);
		a.setRepeatMode(Animation.REVERSE);
		v.startAnimation(a);
	}

	/**
	 * Fades the image out and back in.
	 */
	public static void animateFadeOutFadeIn(ImageView v) {
		AlphaAnimation a = new AlphaAnimation(1f, 0f);
		a.setDuration(FADE_MS);
		a.setRepeatCount(1);
		a.setRepeatMode(Animation.REVERSE);
		v.startAnimation(a);
	}
}
