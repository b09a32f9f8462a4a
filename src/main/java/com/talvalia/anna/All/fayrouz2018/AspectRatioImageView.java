/*
 * Sizes an image view so its content box keeps the drawable's intrinsic aspect ratio. The
 * constructor reads a flags value, an ancestor view id and two ratios from styled attributes.
 * onMeasure first narrows the available width and height to a fraction of that ancestor's size
 * when one is set. It then derives the missing dimension, or both, from the drawable and passes
 * exact specs to the base class. With no drawable, no flag set, or a non-positive intrinsic size,
 * it measures like a plain ImageView.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView ImageView} subclass and drop-in replacement for the
 * base class. Sizes itself from the drawable's aspect ratio, optionally limited by the
 * size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean measureHeightFromWidth;
	private final boolean measureWidthFromHeight;
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height. When both stay at 1.0, onMeasure skips the
	 * ancestor lookup even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {

		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		// bit 1: height from width, bit 2: width from height
		int flags = a.getInt(0, 0);
		this.measureHeightFromWidth = (flags & 1) == 1;
		this.measureWidthFromHeight = (flags & 2) == 2;
		// -1 means no ancestor, and onMeasure tests against this same value.
		this.parentViewId = a.getResourceId(1, -1);
		this.widthRatio = (double) a.getFloat(2, 1.0f);
		this.heightRatio = (double) a.getFloat(3, 1.0f);
		a.recycle();
	}
	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthSpecModeAndSize = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecModeAndSize = MeasureSpec.getMode(heightMeasureSpec);
		final int proposedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		// Content-box sizes before any ancestor limit; padding is added back when the exact specs
		// are built.
		double useWidth = proposedWidth - horizontalPadding;
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double useHeight = proposedHeight - verticalPadding;
		if (parentViewId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent p = getParent();
			// The topmost parent is not a View, so stop there
			while (p instanceof View) {
				if (((View) p).getId() == parentViewId) {
					double sWidth = -1;
					double sHeight = -1;
					ViewGroup.LayoutParams lp = ((View)p).getLayoutParams();
					if (lp != null) {
						// A positive layout size is a fixed dimension and is used directly.
						// MATCH_PARENT and WRAP_CONTENT are negative constants, so those fall back
						// to the ancestor's last measured size, which is 0 if it has not been
						// measured yet.
						sWidth = (double) lp.width;
						if (sWidth > 0) {
							sWidth *= widthRatio;
							sWidth -= horizontalPadding;
						} else {
							sWidth = (double) ((View)p).getMeasuredWidth()
									* widthRatio;
							sWidth -= horizontalPadding;
						}
						sHeight = (double) lp.height;
						if (sHeight > 0) {
							sHeight *= heightRatio;
							sHeight -= verticalPadding;
						} else {
							sHeight = (double) ((View)p).getMeasuredHeight()
									* heightRatio;
							sHeight -= verticalPadding;
						}
						// The ancestor can only lower the available size, and a non-positive limit
						// is ignored. Example: ancestor 600 wide, widthRatio 0.5, horizontal
						// padding 20 gives sWidth 280, so a proposed 1000 becomes 280.
						if (sHeight > 0 && useHeight > sHeight) {
							useHeight = sHeight;
						}
						if (sWidth > 0 && useWidth > sWidth) {
							useWidth = sWidth;
						}
					}
					break;
				}
				p = p.getParent();
			}
		}
		Drawable imgDrawable = getDrawable();
		if (imgDrawable != null) {
			// With both flags the drawable is scaled uniformly by the smaller fit factor. Example:
			// a 200x100 drawable in a 300x300 space gives factors 1.5 and 3, so 1.5 is used,
			// giving a 300x150 content box plus padding. Math.abs turns a negative available size
			// into its magnitude.
			if (measureHeightFromWidth && measureWidthFromHeight) {
				double dw = imgDrawable.getIntrinsicWidth();
				double dh = imgDrawable.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					double sf1 = Math.abs(useWidth / dw);
					double sf2 = Math.abs(useHeight / dh);
					double scaleFactor = Math.min(sf1, sf2);
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (dw * scaleFactor + 0.5d) + getPaddingLeft() + getPaddingRight(),
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dh * scaleFactor + 0.5d) + getPaddingTop() + getPaddingBottom(),
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (measureHeightFromWidth) {
				// Height from width: the incoming width spec passes unchanged, so an ancestor
				// limit only affects the computed height. Example: a 400x300 drawable with
				// useWidth 200 gets height 300*200/400 = 150 plus padding.
				double dw = imgDrawable.getIntrinsicWidth();
				if (dw > 0) {
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (imgDrawable.getIntrinsicHeight() * useWidth / dw + 0.5d)
									+ getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (measureWidthFromHeight) {
				// Mirror case: the height spec passes unchanged and the width becomes
				// intrinsicWidth*useHeight/dh, rounded, plus horizontal padding.
				double dh = imgDrawable.getIntrinsicHeight();
				if (dh > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (imgDrawable.getIntrinsicWidth() * useHeight / dh + 0.5d)
									+ getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
