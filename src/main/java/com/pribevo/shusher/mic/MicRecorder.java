/*
 * Records the microphone as AMR narrowband audio in a 3GP file at the path given to the
 * constructor. startRecording builds a new MediaRecorder on every call and configures it in the
 * order MediaRecorder requires: source, then format, then encoder and file, all before prepare.
 * stopRecording stops and releases that recorder. It does nothing when none is held, which is also
 * the case after prepare has failed.
 */
package com.pribevo.shusher.mic;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records the microphone into a file, from startRecording until stopRecording.
 */
public class MicRecorder {

    /**
     * Null whenever no recording is running.
     */
    private MediaRecorder mRecorder = null;
    private String mFileName;

    public MicRecorder(String fileName) {
        mFileName = fileName;
    }

    public void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(mFileName);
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
    }

    public void stopRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }
}
