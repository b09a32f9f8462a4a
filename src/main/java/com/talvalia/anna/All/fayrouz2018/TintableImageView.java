/*
 * ImageView that tints its image with a color filter, picking the color from a ColorStateList that
 * matches the view's current drawable state. The list comes from the styleable's first attribute
 * during inflation or from setTint at runtime. drawableStateChanged reapplies the matching color
 * whenever the state changes, as long as the list has state-dependent colors.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no state in the list matches, color 0 (fully transparent) is used, which under
            // SRC_IN hides the image.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attrs, int defStyleAttr) {
        try {
            if (context == null) {
                return;
            }

            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs,
                    StyleableIds.Styleable.TintableImageView, defStyleAttr, 0);

            // A resource reference is resolved through AppCompatResources so that color selector
            // resources load correctly. A literal color has no resource id, so in that case the
            // attribute is read directly as a ColorStateList.
            final int tintResId = array.getResourceId(0, 0);
            if (tintResId != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintResId);
            } else {
                tintList = array.getColorStateList(0);
            }
            array.recycle();

            applyTint();
        } catch (Resources.NotFoundException e) {
            // Ignore missing tint resources.
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        // A null tint removes any existing filter instead of leaving the previous color in place.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Stateless lists use a single color, so they are applied once and skipped on every later
        // state change.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
