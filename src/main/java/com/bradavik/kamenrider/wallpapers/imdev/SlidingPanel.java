package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Panel that slides up from the bottom of its parent when shown, and slides down while fading out
 * when hidden.
 */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean shown = false;
	private Animation fadeAnimation = null;
	
	// Listens in on the animation to hide the panel.
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public final void onAnimationEnd(Animation animation) {
			// Fires at the end of the slide-out, so the panel only becomes GONE after the
			// animation has run.
			setVisibility(LinearLayout.GONE);
		}
		
		@Override
		public final void onAnimationRepeat(Animation animation) {
			
		}
	};
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load up any properties.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The duration falls back to 300 ms when the attribute is absent.
		duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		attributes.recycle();
		
		// Load the fade animation for hiding the panel.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Asking for the current state does nothing, so repeated calls don't restart an animation.
	 */
	public final void slide(boolean shown, boolean animated) {
		if(shown == this.shown) {
			return;
			
		}
		
		// Does the view currently exist on screen?
		boolean isOnScreen = getLocalVisibleRect(new Rect());
		
		Animation animation = null;
		AnimationSet animationSet = new AnimationSet(true);
		// The new state is recorded before any animation starts, so a later call compares against
		// this target.
		this.shown = shown;
		
		if(this.shown) {
			// We need to place the view at the bottom and set it to match parents width.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The bottom rule only takes effect when the parent is a RelativeLayout.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(layoutParams);
			
			// Show the view.
			setVisibility(LinearLayout.VISIBLE);
			
			// getHeight() is the last laid-out height. A 120 px panel starts 120 px below its
			// resting spot.
			if(animated) {
				// Slide the view up from the height of the view.
				animation = new TranslateAnimation(0, 0, getHeight(), 0);
			}
		}
		else {
			// When the panel isn't on screen there is nothing to watch, so it goes straight to
			// GONE.
			if(animated && isOnScreen) {
				// Slide it down to the height of the view.
				animation = new TranslateAnimation(0f, 0f, 0f, getHeight());
				animation.setAnimationListener(animationListener);
				
				// Add in the fade.
				animationSet.addAnimation(fadeAnimation);
			}
			else {
				setVisibility(LinearLayout.GONE);
			}
		}
		
		// Apply the translate
		if(animated && animation != null) {
			animationSet.addAnimation(animation);
			
			// Set the animation properties.
			animationSet.setDuration(duration);
			// The set shares its duration and interpolator, so the slide and the fade run
			// together.
			animationSet.setInterpolator(new AccelerateInterpolator(1.0f));
			
			// Start the animation.
			startAnimation(animationSet);
		}
	}
	
	// Structure that holds properties in the custom view.
	static class SavedState extends View.BaseSavedState {
		int visibility;

		private SavedState(Parcel in) {
			super(in);
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
		new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
