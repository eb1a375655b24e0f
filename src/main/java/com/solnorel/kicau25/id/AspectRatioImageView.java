/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, optionally within a fraction of a
 * chosen ancestor's size. The constructor reads fit flags, a target view id and two ratios from
 * styled attributes, and onMeasure uses them. onMeasure first takes the space offered by the
 * parent minus padding, then shrinks it to the target ancestor's share, and finally derives one or
 * both dimensions from the drawable's intrinsic size before passing exact specs to ImageView.
 */
package com.solnorel.kicau25.id;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitToHeight;
	private final boolean fitToWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: bit 0x1 turns on fitting to width and bit 0x2 fitting to
		// height, so a value of 3 turns on both.
		this.fitToWidth = (1 == (0x1 & typedArray.getInt(0, 0)));
		this.fitToHeight = (2 == (0x2 & typedArray.getInt(0, 0)));
		// -1 means no target ancestor, which skips the ancestor limit in onMeasure.
		this.targetViewId = typedArray.getResourceId(2, -1);
		// Both ratios default to 1.0, and onMeasure skips the ancestor search when both are still
		// 1.0.
		this.widthRatio = typedArray.getFloat(3, 1.0F);
		this.heightRatio = typedArray.getFloat(1, 1.0F);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		View.MeasureSpec.getSize(widthMeasureSpec);
		View.MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Available content space excludes padding, which is added back to each size handed to
		// super.onMeasure.
		double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		if ((this.targetViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
			// Limit the available size to a fraction of the target ancestor's size
			ViewParent parent = getParent();
			while (true) {
				// The walk stops at the first non-View parent, such as the view root, so an id
				// that matches no ancestor leaves the space unchanged.
				if (!(parent instanceof View))
					break;
				View view = (View) parent;
				if (view == null)
					break;
				if (view.getId() == this.targetViewId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout width wins over the measured width. Example: layout width
						// 400, ratio 0.5 and padding 20 give a limit of 180.
						double limitWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio
								- horizontalPadding;
						double limitHeight;
						if (layoutParams.height > 0)
							limitHeight = layoutParams.height * this.heightRatio - verticalPadding;
						else
							limitHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
						// A limit only tightens the space and is ignored when it is zero or
						// negative.
						if ((limitWidth > 0.0D) && (maxWidth > limitWidth))
							maxWidth = limitWidth;
						if ((limitHeight > 0.0D) && (maxHeight > limitHeight))
							maxHeight = limitHeight;
					}
					break;
				}
				parent = view.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if ((this.fitToWidth) && (this.fitToHeight)) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
					// The smaller scale keeps the drawable inside both bounds. Example: space
					// 300x200 and drawable 100x100 give scale 2, so 200x200 plus padding.
					// Adding 0.5 rounds to the nearest pixel.
					double scale = Math.abs(maxWidth / intrinsicWidth);
					// With an UNSPECIFIED height the offered height means nothing, so only the
					// width sets the scale.
					if (heightMode != View.MeasureSpec.UNSPECIFIED)
						scale = Math.min(scale, Math.abs(maxHeight / intrinsicHeight));
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5D + intrinsicWidth * scale) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (0.5D + intrinsicHeight * scale) + verticalPadding, View.MeasureSpec.EXACTLY));
					return;
				}
				// Drawables that report no intrinsic size, such as plain colours, fall back to
				// normal ImageView measuring.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (this.fitToWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0D) {
					// Height follows the width, and the width is held to the limit above. Example:
					// width 300 and drawable 200x100 give 150 plus vertical padding.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxWidth) + horizontalPadding, View.MeasureSpec.getMode(widthMeasureSpec)), View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (this.fitToHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0D) {
					// Width follows the height. Example: height 100 and drawable 200x100 give
					// width 200 plus horizontal padding, and the height keeps the incoming mode.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxHeight) + verticalPadding, View.MeasureSpec.getMode(heightMeasureSpec)));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// With neither flag set the drawable does not affect the size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
