/*
 * Checks how AudioFocusHelper maps focus-change codes onto its callback, recording each call as a
 * word so the whole sequence is compared at once.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void passesEachFocusChangeToItsCallback() {
        final List<String> calls = new ArrayList<String>();
        AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new AudioFocusCallback() {
            @Override
            public void onFocusGained() {
                calls.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                calls.add(canDuck ? "duck" : "lost");
            }
        });
        // Codes go straight to the change handler; focus is never requested from AudioManager.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The expected mapping is GAIN to gained, LOSS and LOSS_TRANSIENT to lost, CAN_DUCK to
        // duck, and no call for GAIN_TRANSIENT. That is why five changes give four entries.
        assertEquals(Arrays.asList("gained", "lost", "lost", "duck"), calls);
    }
}
