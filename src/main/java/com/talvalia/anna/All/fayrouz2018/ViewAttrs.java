/*
 * Gives a short package-private name to the generated attribute array of AspectRatioImageView,
 * noting the attribute at each index.
 */
package com.talvalia.anna.All.fayrouz2018;

/** The attribute set that AspectRatioImageView reads, by the indices it reads it at. */
final class ViewAttrs {
    static final class Styleable {
        /** 0: measure flags, 1: parent view, 2: width ratio, 3: height ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
