package com.mivorio.dev453956.app919610;

/*
 * Callback interface used by AudioFocusHelper.
 */
public interface AudioFocusCallback {
    // The object has gained focus.
    public void onFocusGained();

    // The object has lost focus.
    // canDuck is true when the loss is transient and playback may continue at a lower volume.
    public void onFocusLost(boolean canDuck);
}
