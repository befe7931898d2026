/*
 * Renders the main screen to target/screen.png instead of asserting anything. The media info
 * provider is set first, because the activity plays its shush during creation. The activity is
 * then built up to resumed, and its decor view is drawn into an ARGB bitmap of its laid-out size.
 * NATIVE graphics mode makes that drawing produce real pixels. The path is relative to the working
 * directory, which is the project root under mvn.
 */
package com.pribevo.shusher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the host's part (the sounds' media info for Robolectric's player), launches the
 * main screen and writes it to target/screen.png. Run with: mvn -q test -Dtest=LaunchScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
    @Test
    public void launch() throws IOException {
        // Must precede the build: it gives every source one second of length and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        View screen = Robolectric.buildActivity(FullscreenActivity.class).setup().get()
                .getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
