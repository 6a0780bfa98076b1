package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/*
 * Requests and abandons audio focus and forwards focus changes to a callback.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback callback;

    /**
     * The callback may be null. Focus changes are then ignored.
     */
    public AudioFocusHelper(Context context, AudioFocusCallback focusCallback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = focusCallback;
    }

    // Public methods

    // Abandons focus requested through this listener.
    public boolean abandonFocus() {
        // This is the listener-based form, so it only releases focus requested through
        // requestFocus.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    // Requests focus through this listener.
    public boolean requestFocus(int durationHint) {
        // Returns true only for an immediate grant. A failed request returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Use the given duration hint.
                durationHint);
    }

    // Requests focus with an AudioFocusRequest; a delayed grant also counts as success.
    public boolean requestFocusWith(AudioFocusRequest focusRequest) {
        boolean granted = false;
        // A null request returns false without asking the system.
        if (focusRequest != null) {
            int focus = audioManager.requestAudioFocus(focusRequest);
            granted = focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || focus == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return granted;
    }

    // Abandons focus held through an AudioFocusRequest.
    public boolean abandonFocusWith(AudioFocusRequest focusRequest) {
        return focusRequest != null &&
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    // Audio focus listener.

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public void onAudioFocusChange(int focusChange) {
        if (callback == null) {
            return;
        }
        // Values not listed, such as AUDIOFOCUS_GAIN_TRANSIENT, reach no callback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // gained focus
                callback.onFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // lost focus for an unbounded amount of time
                callback.onFocusLost(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // temporary loss; playback may continue at a lower volume
                callback.onFocusLost(true);
                break;

            // A transient loss is reported the same way as a permanent one, so the callback cannot
            // tell them apart.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // temporarily lost focus
                callback.onFocusLost(false);
                break;
        }
    }
}
