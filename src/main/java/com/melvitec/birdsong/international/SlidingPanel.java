/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and hides itself with GONE when an animation reported to its listener ends. Its SavedState
 * carries a visibility value through a Parcel after the base view state.
 */
package com.melvitec.birdsong.international;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private boolean isAnimating = false;
	private int duration = 300;

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel,
				0, 0);
		// Index 0 is the first attribute of the SlidingPanel styleable; when the layout leaves it
		// unset the duration stays 300.
		duration = a.getInt(0, 300);
		// The TypedArray is recycled once the value is read, so it must not be used after this
		// line.
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context,
				R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// GONE, unlike INVISIBLE, also frees the space the panel took in its parent layout.
			setVisibility(GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	static class SavedState extends BaseSavedState {

		int visibility;

		/**
		 * Fields are read in the order writeToParcel writes them: base state first, then
		 * visibility.
		 */
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
