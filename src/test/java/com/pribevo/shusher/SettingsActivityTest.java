/*
 * Checks that what the settings screen stores reaches the main screen. The sensibility saved in
 * the preferences moves the main screen's threshold, a recording leaves shush.3gp in the files
 * directory for the main screen to play, and reset deletes it. These tests reuse
 * FullscreenActivityTest's helpers and ShadowMic.
 */
package com.pribevo.shusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class SettingsActivityTest {
    private List<ShadowMediaPlayer> players;
    private SettingsActivity settings;
    private File recording;

    @Before
    public void launch() {
        players = ShadowMic.players();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Only the path the recording is expected at; the file itself is not created here.
        recording = new File(settings.getFilesDir(), "shush.3gp");
    }

    /** Opens the main screen and returns what its shush on creation plays. */
    private DataSource mainScreenShush() {
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        // The newest collected player is the one the main screen just created during launch.
        return players.get(players.size() - 1).getDataSource();
    }

    private void record(int answer) {
        settings.findViewById(R.id.record_button).performClick();
        // Confirms that the button asked with the main screen's request code before the answer is
        // delivered.
        assertEquals(FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION,
                shadowOf(settings).getLastRequestedPermission().requestCode);
        FullscreenActivityTest.answer(settings, answer);
    }

    @Test
    public void theSensibilityIsSavedAndSetsTheMainScreensThreshold() {
        SeekBar sensibility = settings.findViewById(R.id.sensibility);
        assertEquals(30, sensibility.getProgress());
        // setProgress fires the listener even though the change is not from the user, so the value
        // is saved.
        sensibility.setProgress(90);
        assertEquals(90, settings.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("sensibility", 0));

        // 100 then 5000 shushes at 30; at 90 the threshold is 2550 x 9.1.
        FullscreenActivity main = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        FullscreenActivityTest.listen(main, 100, PackageManager.PERMISSION_GRANTED);
        FullscreenActivityTest.read(5000);
        // At 90 the threshold is 2550 × 9.1 = 23205, so 5000 does not shush. The bar is 20 + 80 ×
        // (5000 − 2550) / (23205 − 2550) ≈ 29.5, shown as 29.
        assertEquals(29, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void recordTakesTheUsersShushThatTheMainScreenThenPlays() {
        record(PackageManager.PERMISSION_GRANTED);
        assertFalse(settings.findViewById(R.id.record_button).isEnabled());
        // 1200 ms covers the recording, and by then the callback has enabled the button again.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertTrue(settings.findViewById(R.id.record_button).isEnabled());
        // The three bytes that ShadowMic.stop writes are what make the length non-zero.
        assertTrue(recording.length() > 0);
        assertEquals(DataSource.toDataSource(recording.getPath()), mainScreenShush());
    }

    @Test
    public void aDenialAnInterruptedRequestOrABusyMicrophoneRecordsNothing() {
        record(PackageManager.PERMISSION_DENIED);
        settings.onRequestPermissionsResult(FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION,
                new String[0], new int[0]);
        ShadowMic.busy = true;
        // The failing prepare happens during the grant, so busy can be cleared right after the
        // call.
        record(PackageManager.PERMISSION_GRANTED);
        ShadowMic.busy = false;
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // Even when prepare fails, the button must not stay disabled.
        assertTrue(settings.findViewById(R.id.record_button).isEnabled());
        assertFalse(recording.exists());
    }

    @Test
    public void resetBringsBackTheBundledShush() throws IOException {
        // An empty file is enough, since reset only has to remove it.
        assertTrue(recording.createNewFile());
        settings.findViewById(R.id.reset_button).performClick();
        assertFalse(recording.exists());
        assertEquals(FullscreenActivityTest.BUNDLED_SHUSH, mainScreenShush());
    }
}
