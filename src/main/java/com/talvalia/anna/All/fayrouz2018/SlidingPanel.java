/*
 * Linear layout that reads a configurable duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that takes the panel out of the layout once
 * an animation ends, and a saved-state parcel that carries a single integer.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Fallback value that the constructor replaces with the styleable's attribute at index 0, or
     * with 300 again when that attribute is unset.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.SlidingPanel, 0, 0);
        duration = array.getInt(0, 300);
        // The TypedArray must be recycled once read, so this happens before the animation is
        // loaded.
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {}

        public final void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also gives the panel's space back to the parent layout once
            // the animation finishes.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel source) {
            super(source);
            // Reads in the same order that writeToParcel writes: the superclass state first, then
            // the integer.
            savedValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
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
