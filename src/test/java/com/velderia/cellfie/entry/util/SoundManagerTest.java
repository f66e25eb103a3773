/*
 * Checks under Robolectric that the ContactlessError tone plays the decline raw sound, gets a
 * positive stream id and vibrates. initSounds is given the application before playSound is called.
 */
package com.velderia.cellfie.entry.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velderia.cellfie.entry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J61: SoundManager plays its tones from res/raw. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    @Test
    public void declineTonePlaysWithItsVibrationPattern() {
        SoundManager sounds = new SoundManager();
        sounds.initSounds(RuntimeEnvironment.getApplication());
        sounds.playSound(SoundManager.CellfieTones.ContactlessError);
        assertTrue(shadowOf(sounds.soundPool).wasResourcePlayed(R.raw.decline));
        assertTrue(sounds.streamId > 0);
        // In Android's vibration pattern the first value is the delay, then on and off alternate:
        // wait 60 ms, vibrate 100, pause 100, vibrate 100.
        assertArrayEquals(new long[]{60, 100, 100, 100}, shadowOf(sounds.vibrator).getPattern());
    }
}
