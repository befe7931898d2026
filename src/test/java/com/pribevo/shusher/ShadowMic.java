/*
 * Robolectric shadow that replaces MediaRecorder in tests naming it in @Config. Its static fields
 * are shared by every recorder and every test in the run, so tests set amplitude before each
 * reading and clear busy after use. players() also hooks ShadowMediaPlayer, so the same tests can
 * watch what the app plays.
 */
package com.pribevo.shusher;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of the microphone: getMaxAmplitude returns the reading a test sets, and stop leaves
 * a few bytes in the output file as a recording would.
 */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
    public static int amplitude;
    /** When set, prepare fails as it does while another app holds the microphone. */
    public static boolean busy;

    @Implementation
    @Override
    protected void prepare() {
        if (busy) {
            // sneakyThrow lets the checked IOException escape an override that declares none. The
            // type argument RuntimeException is what lets the compiler accept the call.
            ShadowMic.<RuntimeException>sneakyThrow(new IOException("microphone busy"));
        }
        super.prepare();
    }

    /** Throws the checked IOException that the real prepare declares and the shadow's doesn't. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void sneakyThrow(Exception e) throws E {
        // The cast is unchecked and erased, so no ClassCastException occurs and the IOException
        // itself is thrown.
        throw (E) e;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // Writes to the path the app passed to setOutputFile, after the normal stop, so a
        // recording file exists with a length above zero.
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[]{1, 2, 3});
        } catch (IOException e) {
            // stop declares no checked exception, so a write failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives every sound a length of one second and collects the players that the app creates.
     */
    static List<ShadowMediaPlayer> players() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source gets 1000 ms of length and no preparation delay, so a shush completes after
        // one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each call installs a new listener with a fresh list, so only players created after this
        // call are collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }
}
