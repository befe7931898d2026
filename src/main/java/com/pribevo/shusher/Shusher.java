/*
 * Plays a shush sound, using a recording at a fixed path in the app's files when one exists and
 * the bundled raw resource otherwise, and can record or delete that file. One MediaPlayer is
 * created lazily by play and kept until release. When playback ends, or preparation fails, the
 * listener's onShushEnd fires. isPlaying stops play from restarting a sound that is still in
 * progress.
 */
package com.pribevo.shusher;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pribevo.shusher.mic.MicRecorder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class Shusher implements MediaPlayer.OnCompletionListener {
    private MediaPlayer mPlayer = null;
    private String mFileName;
    private Context context;
    private Boolean isPlaying = false;
    private ShushListener mListener;

    public Shusher(Context context, ShushListener listener) {
        this.context = context;
        mListener = listener;
        // record and resetDefault both act on this path, so a recording replaces the bundled
        // default the next time a player is created.
        mFileName = context.getFilesDir() + "/shush.3gp";
    }

    /**
     * Records into the shush file for 1200 ms, stopping on a Handler bound to the calling thread's
     * looper; the callback then runs, and its exceptions are printed rather than thrown.
     */
    public void record(final Callable callback) {
        final MicRecorder recorder = new MicRecorder(mFileName);
        recorder.startRecording();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recorder.stopRecording();
                if (callback != null) {
                    try { callback.call(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }, 1200); // 1.2 seconds
    }

    public void resetDefault() {
        File file = new File(mFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public void play() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                File file = new File(mFileName);
                if (file.exists()) {
                    mPlayer.setDataSource(mFileName);
                } else { // No recording found, load the default sound bundled with the app
                    Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.shush);
                    mPlayer.setDataSource(context, uri);
                }
                mPlayer.prepare();
                mPlayer.setOnCompletionListener(this);
            } catch (IOException e) {
                Log.e("MediaPlayer", "prepare() failed");
                // Nothing plays: the player goes, and the listener hears the shush has ended.
                release();
                // Reporting completion here means a listener waiting for the shush to end still
                // hears back, so a failed load does not stall it.
                onCompletion(null);
                return;
            }
        }
        if (!isPlaying) {
            mPlayer.start();
            isPlaying = true;
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlaying = false;
        if (mListener != null) {
            mListener.onShushEnd();
        }

    }

}
