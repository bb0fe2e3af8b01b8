/*
 * An ImageView that tints its drawable through a color filter taken from a ColorStateList for the
 * current drawable state. The list comes from the first styleable attribute at construction or
 * from setImageTintList, and drawableStateChanged reapplies it when the state changes and the list
 * is stateful, so states like pressed get their own color.
 */
package com.melvitec.birdsong.international;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void loadAttributes(Context context, AttributeSet attrs,
			int defStyleAttr) {
		try {
			if (context != null) {
				TintTypedArray tta = TintTypedArray.obtainStyledAttributes(
						context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				// A resource id is tried first so AppCompatResources can resolve a color selector
				// resource; 0 means the attribute holds no reference, so it is read directly as a
				// color list.
				final int resId = tta.getResourceId(0, 0);
				if (resId != 0) {
					tint = AppCompatResources.getColorStateList(context, resId);
				} else {
					tint = tta.getColorStateList(0);
				}
				tta.recycle();
				// If no tint was found, applyTint leaves any existing color filter untouched.
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	private void applyTint() {
		// When no entry matches the current state the color falls back to TRANSPARENT, which with
		// SRC_IN makes the image fully transparent.
		if (tint != null)
			this.setColorFilter(
					tint.getColorForState(getDrawableState(),
							Color.TRANSPARENT), tintMode);
	}

	/**
	 * Replaces both list and mode; passing null removes the filter instead of keeping the last
	 * color.
	 */
	public final void setImageTintList(ColorStateList colorStateList,
			PorterDuff.Mode mode) {
		tint = colorStateList;
		tintMode = mode;
		if (tint != null) {
			super.setColorFilter(
					tint.getColorForState(getDrawableState(),
							Color.TRANSPARENT), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list has one color for every state, so filtering again would change
		// nothing.
		if (tint != null && tint.isStateful())
			applyTint();
	}
}
