/*
 * Starts a given animation on a view when posted and run, holding the view only weakly so a
 * pending runnable does not keep it from being collected.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        final Animation animation = this.animation;
        // Quits if the view has been collected or no animation was given.
        if (view == null || animation == null) return;
        // Only GONE views are skipped; INVISIBLE ones still get the animation.
        if (view.getVisibility() != View.GONE) view.startAnimation(animation);
    }
}
