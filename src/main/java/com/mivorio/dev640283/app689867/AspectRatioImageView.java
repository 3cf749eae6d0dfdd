/*
 * ImageView that sizes itself to follow its drawable's aspect ratio. The constructor reads the
 * layout attributes once into final fields. onMeasure takes the content space from the measure
 * specs minus padding and can shrink it to a fraction of a named ancestor's size. It then turns
 * the drawable's intrinsic proportions into EXACTLY specs before ImageView measures.
 */
package com.mivorio.dev640283.app689867;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * ID of the ancestor whose size, scaled by the ratios below, can cap the content bounds.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width that the content may use, before padding is subtracted.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit flag: bit 1 fits width, bit 2 fits height, and both set fits inside
		// both bounds.
		fitWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
		fitHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
		// NO_ID means no ancestor limit; ratios default to 1.0, which also disables the ancestor
		// search.
		parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is pooled, so it must be recycled once all values are read and not
		// touched afterwards.
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHMode = MeasureSpec.getMode(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These are content bounds; padding is added back when the final specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// The ancestor walk runs only when an ancestor ID is set and at least one ratio differs
		// from 1.0.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = (View)this.getParent();
			while (parentView != null) {
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						double newHeight;
						double newWidth;
						// A positive width is a fixed pixel size; MATCH_PARENT or WRAP_CONTENT
						// falls back to the ancestor's last measured width. For example, width
						// 400, ratio 0.5 and padding 20 give 180.
						if (params.width > 0) {
							newWidth = params.width * widthRatio - horizontalPadding;
						} else {
							newWidth = parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
						}
						if (params.height > 0) {
							newHeight = params.height * heightRatio - verticalPadding;
						} else {
							newHeight = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
						}
						// The ancestor can only tighten a bound, never widen it, and a
						// non-positive result is ignored, such as a measured size of 0 before the
						// first layout.
						if (newHeight > 0 && maxHeight > newHeight) {
							maxHeight = newHeight;
						}
						if (newWidth > 0 && maxWidth > newWidth) {
							maxWidth = newWidth;
						}
					}
					// The walk stops at the first ancestor with a matching ID, even when it has no
					// layout params.
					break;
				}
				// The root's parent is the window, not a View, and ends the walk.
				parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (null != d) { // ! if the user set a drawable
			if (fitWidth && fitHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Uses the smaller scale so the image fits both bounds, e.g. 200x100 in
					// 100x100 gives 0.5, so 100x50.
					// A side with an UNSPECIFIED spec sets no bound; with neither bounded, the
					// drawable keeps its own size.
					double scaleFactor = Math.min(
							specWMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / intrinsicWidth),
							specHMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / intrinsicHeight));
					// MAX_VALUE here means neither side was bounded.
					if (scaleFactor == Double.MAX_VALUE) scaleFactor = 1.0;

					// Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY makes
					// ImageView accept these sizes as given.
					widthMeasureSpec = MeasureSpec
							.makeMeasureSpec((int) (intrinsicWidth * scaleFactor
									+ 0.5) + horizontalPadding, MeasureSpec.EXACTLY);

					heightMeasureSpec = MeasureSpec
							.makeMeasureSpec((int) (intrinsicHeight * scaleFactor
									+ 0.5) + verticalPadding, MeasureSpec.EXACTLY);	
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// A drawable with no intrinsic size reports -1, so the specs are passed
					// through unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
				}
			}
			else if (fitWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Only the height is derived and the width spec is kept. For example, maxWidth
					// 300 and a 600x400 drawable give 300*400/600 = 200, plus vertical padding.
					heightMeasureSpec = MeasureSpec
							.makeMeasureSpec((int) (maxWidth * d.getIntrinsicHeight() / intrinsicWidth
									+ 0.5) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
				}

			} else if (fitHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Only the width is derived from maxHeight. For example, maxHeight 150 and a
					// 400x200 drawable give 400*150/200 = 300, plus horizontal padding.
					widthMeasureSpec = MeasureSpec
							.makeMeasureSpec((int) (d.getIntrinsicWidth() * maxHeight / intrinsicHeight
									+ 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
				}
			} else {
				// With no fit bit set the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else { // ! if the user did not set a drawable
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	
}
