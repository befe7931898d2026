/*
 * Robolectric tests of the main screen, with ShadowMic standing in for MediaRecorder. Before each
 * test, ShadowMic.players() starts collecting players and the activity is brought up to resumed.
 * The static helpers answer, listen and read are the way to drive the microphone: set the
 * amplitude, click Start, answer the permission dialog, then advance the main looper 100 ms per
 * reading. SettingsActivityTest uses them too. ShadowMic.amplitude and busy are static, so each
 * test sets the amplitude before every reading and clears busy itself.
 */
package com.pribevo.shusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class FullscreenActivityTest {
    private List<ShadowMediaPlayer> players;
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    @Before
    public void launch() {
        // Must come before the activity is built, so the player created at launch is collected
        // too.
        players = ShadowMic.players();
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int bar() {
        return ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
    }

    /**
     * What the main screen plays when no recording exists. Tests compare a player's data source
     * with it.
     */
    static final DataSource BUNDLED_SHUSH =
            DataSource.toDataSource("android.resource://com.pribevo.shusher/" + R.raw.shush);

    /** The user's answer to the record-audio permission dialog. */
    static void answer(Activity activity, int answer) {
        // Delivers exactly one permission and one result, as the dialog does for a single request.
        activity.onRequestPermissionsResult(FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{answer});
    }

    /** Taps Start, answers the permission dialog, and takes the first reading. */
    static void listen(Activity activity, int amplitude, int answer) {
        ShadowMic.amplitude = amplitude;
        // The click only requests the permission; Robolectric never answers on its own, so
        // answer() supplies the result. The grant then takes the first reading at the amplitude
        // set just above.
        activity.findViewById(R.id.start_button).performClick();
        answer(activity, answer);
    }

    private void listen(int amplitude, int answer) {
        listen(activity, amplitude, answer);
    }

    /** Takes the next reading, 100 ms on. */
    static void read(int amplitude) {
        ShadowMic.amplitude = amplitude;
        // Advancing the looper 100 ms lets exactly one more poll run, and it picks up the
        // amplitude just set.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void launchShowsTheControlsAndPlaysTheShushOnce() {
        assertEquals(View.VISIBLE, visibility(R.id.logo));
        assertEquals(View.VISIBLE, visibility(R.id.start_button));
        assertEquals(View.VISIBLE, visibility(R.id.settings_button));
        assertEquals(View.GONE, visibility(R.id.stop_button));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getMax());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void tapsHideThenShowTheControls() {
        activity.findViewById(R.id.fullscreen_content).performClick();
        assertEquals(View.GONE, visibility(R.id.fullscreen_content_controls));
        assertEquals(View.GONE, visibility(R.id.logo));
        assertFalse(activity.getSupportActionBar().isShowing());
        // Gives the steps the click posts with a delay time to run before the system UI flags are
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue((activity.findViewById(R.id.fullscreen_content).getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        activity.findViewById(R.id.fullscreen_content).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.logo));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.fullscreen_content_controls));
    }

    @Test
    public void startAsksForTheMicrophoneAndPollsItOnGrant() {
        listen(200, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals(View.GONE, visibility(R.id.start_button));
        assertEquals(View.VISIBLE, visibility(R.id.stop_button));
        // The single reading of 200 is its own average, so it sits at 20. Then 290 gives an
        // average of 245 and a threshold of 245 × 1.9 = 465.5. The bar is 20 + 80 × 45 / 220.5 ≈
        // 36.3, shown as 36.
        assertEquals(20, bar());
        read(290);
        assertEquals(36, bar());
    }

    @Test
    public void aDenialClosesTheScreenAndAnInterruptedRequestChangesNothing() {
        activity.findViewById(R.id.start_button).performClick();
        // Empty arrays are what an interrupted request delivers: the screen must neither close nor
        // switch to listening.
        activity.onRequestPermissionsResult(FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION,
                new String[0], new int[0]);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, visibility(R.id.start_button));
        listen(200, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBusyMicrophoneIsLetGoAndStartWorksOnceItIsFree() {
        // While busy, prepare throws. The screen must let the microphone go, so readings leave the
        // bar at 0, and a later Start must still work.
        ShadowMic.busy = true;
        listen(200, PackageManager.PERMISSION_GRANTED);
        read(200);
        assertEquals(0, bar());
        ShadowMic.busy = false;
        activity.findViewById(R.id.stop_button).performClick();
        listen(200, PackageManager.PERMISSION_GRANTED);
        assertEquals(20, bar());
    }

    @Test
    public void theBarPlacesTheAverageAt20AndTheThresholdAt100() {
        // 100 then 150: the average 125 scaled by 1.9 is below 300, so 300 is the threshold.
        listen(100, PackageManager.PERMISSION_GRANTED);
        assertEquals(20, bar());
        read(150);
        // 20 + 80 × (150 − 125) / (300 − 125) ≈ 31.4, shown as 31.
        assertEquals(31, bar());
        read(0);
        // A zero reading leaves the bar where it was. A later 10, far below the average, pins it
        // at 0.
        assertEquals(31, bar());
        read(10);
        assertEquals(0, bar());
    }

    @Test
    public void aLoudReadingPlaysTheShushAndListeningResumesAfterIt() {
        listen(100, PackageManager.PERMISSION_GRANTED);
        // The average is (100 + 5000) / 2 = 2550, so the threshold is 2550 × 1.9 = 4845. Since
        // 5000 is above it, the shush plays and the bar drops to 0.
        read(5000);
        assertEquals(0, bar());
        assertEquals(2, players.size());
        ShadowMediaPlayer shush = players.get(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shush.getState());
        assertEquals(BUNDLED_SHUSH, shush.getDataSource());
        // Readings taken while the shush plays do not move the bar.
        read(3000);
        assertEquals(0, bar());
        // One second is the length that players() gives every sound. Once it completes, polling
        // resumes and the bar moves again.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shush.getState());
        assertTrue(bar() > 0);
    }

    @Test
    public void anUnreadableRecordingIsSkippedAndListeningGoesOn() throws IOException {
        File recording = new File(activity.getFilesDir(), "shush.3gp");
        assertTrue(recording.createNewFile());
        // The recording exists but its player throws on setDataSource, so the shush must be
        // skipped without stopping the polling.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getPath()),
                new IOException("corrupt"));
        listen(100, PackageManager.PERMISSION_GRANTED);
        read(5000);
        read(3000);
        assertTrue(bar() > 0);
    }

    @Test
    public void stopReleasesTheMicrophoneEvenWhileTheShushPlays() {
        listen(100, PackageManager.PERMISSION_GRANTED);
        read(5000);
        activity.findViewById(R.id.stop_button).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.start_button));
        assertEquals(View.GONE, visibility(R.id.stop_button));
        // Even after the one-second shush would have completed, nothing resumes polling once Stop
        // is pressed.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(0, bar());
    }

    @Test
    public void settingsReleasesTheMicrophoneAndOpensTheSettingsScreen() {
        listen(200, PackageManager.PERMISSION_GRANTED);
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, visibility(R.id.start_button));
        // Polling has stopped, so this reading never reaches the bar.
        read(200);
        assertEquals(0, bar());
    }

    @Test
    public void leavingTheScreenReleasesTheMicrophoneAndThePlayer() {
        listen(100, PackageManager.PERMISSION_GRANTED);
        read(5000);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Takes the activity through pause and stop. The shush player must end up released (END),
        // and the screen must be back at Start.
        controller.stop();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(View.VISIBLE, visibility(R.id.start_button));
        read(3000);
        assertEquals(0, bar());
    }
}
