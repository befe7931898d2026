/*
 * Polls the microphone's peak amplitude every checkDelayMs on a Handler, keeps recent positive
 * readings in a bounded history and passes each reading with that history to the listener unless
 * paused. startListening builds and starts a MediaRecorder that writes to /dev/null, so only its
 * amplitude readings are used. stopListening tears the recorder down and cancels the polling.
 * pauseListening only mutes the callbacks, and a later startListening while the recorder runs just
 * lifts the pause.
 */
package com.pribevo.shusher.mic;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

public class MicAmplitude {

    private MicAmplitudeListener listener;
    private final Handler checkSoundAmplitudeHandler= new Handler();
    private MediaRecorder mRecorder = null;
    private int checkDelayMs;
    private int keepHistoryMs;
    private MicAmplitudeHistory history = null;
    private Boolean isPaused = false;

    public MicAmplitude(MicAmplitudeListener listener, int checkDelayMs, int keepHistoryMs) {
        this.listener = listener;
        this.checkDelayMs = checkDelayMs;
        this.keepHistoryMs = keepHistoryMs;
    }

    public void startListening() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            try {
                mRecorder.prepare();
            } catch (IOException e) {
                Log.e("MediaRecorder", "prepare() failed");
                // Nothing is recorded: the recorder goes, as stop would leave it.
                mRecorder.release();
                mRecorder = null;
                return;
            }
            mRecorder.start();
            // Rounded up so the history covers at least keepHistoryMs: 5000/100 gives 50 and
            // 5000/300 gives 17.
            history = new MicAmplitudeHistory((int) Math.ceil((double) keepHistoryMs/checkDelayMs));
            checkSoundAmplitude.run();
        }
        // Runs on every call, so calling again after pauseListening resumes callbacks without
        // rebuilding the recorder.
        isPaused = false;
    }

    public void stopListening() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        // Cancels the pending check, which otherwise keeps reposting itself even with no recorder.
        checkSoundAmplitudeHandler.removeCallbacks(checkSoundAmplitude);
    }

    public void pauseListening() {
        isPaused = true;
    }

    private final Runnable checkSoundAmplitude = new Runnable() {
        @Override
        public void run() {
            try {
                if (mRecorder != null) {
                    int amplitude = mRecorder.getMaxAmplitude();
                    // getMaxAmplitude reports the peak since its previous call and can be zero, as
                    // on the first poll; zero readings are neither stored nor sent. Readings taken
                    // while paused still enter the history, which keeps its average current.
                    if (amplitude > 0) {
                        // Add amplitude to history
                        history.add(amplitude);

                        // Notify the subscribed app
                        if (!isPaused && listener != null) {
                            listener.onAmplitude(amplitude, history);
                        }
                    }
                }
            } finally {
                // schedule next call
                checkSoundAmplitudeHandler.postDelayed(checkSoundAmplitude, checkDelayMs);
            }
        }
    };
}
