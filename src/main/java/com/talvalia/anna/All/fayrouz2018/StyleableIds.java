/*
 * Gives short package-private names to the generated attribute arrays of two custom views, noting
 * which attribute each reads at which index.
 */
package com.talvalia.anna.All.fayrouz2018;

/** The attribute sets that the custom views read, by the indices they read them at. */
final class StyleableIds {
    static final class Styleable {
        /** 0: duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0: tint. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
