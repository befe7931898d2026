/*
 * Tests MicAmplitudeHistory as a window that averages only its last N readings, and MicAmplitude
 * as sizing that window from its polling interval and the time to cover. The listener stores the
 * history it is handed, so the test can inspect the window after each poll.
 */
package com.pribevo.shusher.mic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pribevo.shusher.ShadowMic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class MicAmplitudeTest {
    /**
     * Replaced by the listener on every reading.
     */
    private MicAmplitudeHistory last;

    @Test
    public void theHistoryKeepsTheLastReadingsAndAveragesThem() {
        MicAmplitudeHistory history = new MicAmplitudeHistory(3);
        // An empty history averages to null, not 0.
        assertNull(history.average());
        history.add(1);
        history.add(2);
        assertEquals(1.5, history.average(), 0);
        history.add(3);
        // The fourth reading pushes out 1, so the average is (2 + 3 + 10) / 3 = 5.
        history.add(10);
        assertEquals(5.0, history.average(), 0);
    }

    @Test
    public void theHistoryCoversAtLeastTheTimeAsked() {
        // 5000 ms at one reading every 300 ms needs 17 readings.
        MicAmplitude mic = new MicAmplitude((amplitude, history) -> last = history, 300, 5000);
        ShadowMic.amplitude = 1700;
        // The first reading, 1700, is taken as listening starts. Sixteen polls of 1 then fill the
        // 17 slots, giving (1700 + 16) / 17.
        mic.startListening();
        ShadowMic.amplitude = 1;
        ShadowLooper.idleMainLooper(16 * 300, TimeUnit.MILLISECONDS);
        assertEquals(1716 / 17.0, last.average(), 1e-9);
        // The eighteenth reading evicts 1700, leaving only ones.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1.0, last.average(), 0);
        mic.stopListening();
    }
}
