/*
 * Resizes an image view during measurement so its drawable keeps its intrinsic aspect ratio. The
 * constructor reads four styled attributes once into final fields. onMeasure takes bounds from the
 * incoming specs minus padding, may cap them by a fraction of a chosen ancestor's size, then
 * scales the drawable to fit and passes fixed specs to ImageView. Otherwise the original specs
 * pass through.
 */
package com.melvitec.birdsong.international;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   /**
    * Taken from bits 1 and 2 of attribute 0, so a flag value of 3 enables both.
    */
   private final boolean adjustWidth;
   private final boolean adjustHeight;
   /**
    * -1 means no ancestor; ratios default to 1.0, and with both at 1.0 the ancestor search is
    * skipped.
    */
   private final int parentViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // index 0: adjust flags, 1: id of the view to size against, 2: width ratio, 3: height ratio
      this.adjustWidth = (array.getInt(0, 0) & 1) == 1;
      this.adjustHeight = (array.getInt(0, 0) & 2) == 2;
      this.parentViewId = array.getResourceId(1, -1);
      this.widthRatio = (double)array.getFloat(2, 1.0F);
      this.heightRatio = (double)array.getFloat(3, 1.0F);
      array.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
      int totalRightWrongHorizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
      int totalRightWrongVerticalPadding = this.getPaddingTop() + this.getPaddingBottom();
      // Bounds start as spec size minus padding, e.g. a 300 spec with 10 padding per side gives
      // 280, and can go negative when padding exceeds the spec.
      double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)totalRightWrongHorizontalPadding;
      double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)totalRightWrongVerticalPadding;
      if(this.parentViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
         // Climbs View parents and stops at the first matching id, or when a parent is not a View.
         for(View relativeView = this.getParent() instanceof View ? (View)this.getParent() : null; relativeView != null; relativeView = relativeView.getParent() instanceof View ? (View)relativeView.getParent() : null) {
            if(relativeView.getId() == this.parentViewId) {
               ViewGroup.LayoutParams layoutParams = relativeView.getLayoutParams();
               if(layoutParams != null) {
                  double potentialMaxWidth;
                  // Positive layout widths are used directly; otherwise the last measured width is
                  // used, e.g. 400 wide with ratio 0.5 and 20 padding caps at 180.
                  if(layoutParams.width > 0) {
                     potentialMaxWidth = (double)layoutParams.width * this.widthRatio - (double)totalRightWrongHorizontalPadding;
                  } else {
                     potentialMaxWidth = (double)relativeView.getMeasuredWidth() * this.widthRatio - (double)totalRightWrongHorizontalPadding;
                  }

                  // Only lowers the bound, and skips results of zero or less.
                  if(potentialMaxWidth > 0.0D && maxWidth > potentialMaxWidth) {
                     maxWidth = potentialMaxWidth;
                  }

                  double potentialMaxHeight;
                  if(layoutParams.height > 0) {
                     potentialMaxHeight = (double)layoutParams.height * this.heightRatio - (double)totalRightWrongVerticalPadding;
                  } else {
                     potentialMaxHeight = (double)relativeView.getMeasuredHeight() * this.heightRatio - (double)totalRightWrongVerticalPadding;
                  }

                  if(potentialMaxHeight > 0.0D && maxHeight > potentialMaxHeight) {
                     maxHeight = potentialMaxHeight;
                  }
               }
               break;
            }
         }
      }

      Drawable d = this.getDrawable();
      if(d != null) {
         double drawableHeight;
         // Scales by the smaller ratio to fit both bounds, e.g. bounds 300x400 with a 100x50
         // drawable give ratios 3 and 8, scale 3, size 300x150 plus padding.
         if(this.adjustWidth && this.adjustHeight) {
            double actualWidth = (double)d.getIntrinsicWidth();
            drawableHeight = (double)d.getIntrinsicHeight();
            if(actualWidth > 0.0D && drawableHeight > 0.0D) {
               // Math.abs keeps the scale positive when padding has made a bound negative.
               double widthRatio = Math.abs(maxWidth / actualWidth);
               double heightRatio = Math.abs(maxHeight / drawableHeight);
               double ratio = Math.min(widthRatio, heightRatio);
               // Adding 0.5 before the int cast rounds to the nearest pixel.
               int width1 = (int)(actualWidth * ratio + 0.5D) + totalRightWrongHorizontalPadding;
               int height1 = (int)(drawableHeight * ratio + 0.5D) + totalRightWrongVerticalPadding;
               widthMeasureSpec = MeasureSpec.makeMeasureSpec(width1, 1073741824);
               heightMeasureSpec = MeasureSpec.makeMeasureSpec(height1, 1073741824);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         } else {
            // Width only: the width spec is kept and drawableHeight holds the intrinsic width,
            // e.g. bound 300 and a 100x50 drawable give height 150 plus padding.
            if(this.adjustWidth) {
               drawableHeight = (double)d.getIntrinsicWidth();
               if(drawableHeight > 0.0D) {
                  heightMeasureSpec = (int)(maxWidth * (double)d.getIntrinsicHeight() / drawableHeight + 0.5D);
                  heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec + totalRightWrongVerticalPadding, 1073741824);
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                  return;
               }
            } else if(this.adjustHeight) {
               // Mirror case: the height spec is kept and the width comes from maxHeight times
               // intrinsic width over intrinsic height.
               drawableHeight = (double)d.getIntrinsicHeight();
               if(drawableHeight > 0.0D) {
                  widthMeasureSpec = (int)(maxHeight * (double)d.getIntrinsicWidth() / drawableHeight + 0.5D);
                  widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec + totalRightWrongHorizontalPadding, 1073741824);
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                  return;
               }
            }

            // Reached with neither flag set or a needed intrinsic size of zero or less.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }
}
