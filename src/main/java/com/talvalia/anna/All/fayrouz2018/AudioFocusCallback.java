/*
 * Interface with one method for regaining focus and one for losing it, which carries the duck
 * flag.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * What AudioFocusHelper tells its listener about the audio focus.
 */
public interface AudioFocusCallback {
    void onFocusGained();

    /**
     * The focus is lost. canDuck tells whether playing on at a lower volume is allowed.
     */
    void setDucked(boolean canDuck);
}
