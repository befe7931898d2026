/*
 * Lets the user tune the sensibility the main screen listens with, and record their own shush or
 * go back to the bundled one. onCreate wires three controls: a seek bar that writes to the
 * "settings" preferences, a record button that only asks for the microphone permission, and a
 * reset button that goes straight to Shusher.resetDefault. Recording starts only in
 * onRequestPermissionsResult, once the permission is granted. There the button is disabled, and
 * the callback handed to Shusher.record enables it again.
 */
package com.pribevo.shusher;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import java.util.concurrent.Callable;

/**
 * Sets the sensibility that FullscreenActivity reads on start, and records the user's own shush or
 * goes back to the bundled one.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Kept as a field because onRequestPermissionsResult disables and re-enables it long after
     * onCreate returns.
     */
    private View mRecordButton;

    private Shusher shusher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mRecordButton = findViewById(R.id.record_button);
        // Only records and resets: it never plays, so it holds no player to release.
        shusher = new Shusher(getApplicationContext(), null);

        // Sensibility, saved under the names FullscreenActivity.onStart reads
        final SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        SeekBar sensibility = findViewById(R.id.sensibility);
        // Defaults to 30 when nothing is saved yet. The saved value is set before the listener is
        // attached, so restoring it does not write it back.
        sensibility.setProgress(settings.getInt("sensibility", 30));
        sensibility.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every change, whether or not the user made it (fromUser is ignored).
                // apply() writes in the background, so the value is readable from the preferences
                // at once.
                settings.edit().putInt("sensibility", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Record button
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks again on every tap, and the answer comes back in
                // onRequestPermissionsResult. The request reuses the main screen's request code so
                // that the check there matches.
                ActivityCompat.requestPermissions(SettingsActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION);
            }
        });

        // Reset button
        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shusher.resetDefault();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request arrives with empty results, and a denial fails the grant check.
        // Either way nothing is recorded and the screen stays open. Only the first result is
        // looked at, since only one permission is asked for.
        if (requestCode == FullscreenActivity.REQUEST_RECORD_AUDIO_PERMISSION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The button stays disabled until the recording ends.
            mRecordButton.setEnabled(false);
            shusher.record(new Callable() {
                @Override
                public Object call() {
                    // Callable must return a value, so the callback returns null once the button
                    // is usable again.
                    mRecordButton.setEnabled(true);
                    return null;
                }
            });
        }
    }
}
