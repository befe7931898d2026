package com.pribevo.shusher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.pribevo.shusher.mic.MicAmplitude;
import com.pribevo.shusher.mic.MicAmplitudeHistory;
import com.pribevo.shusher.mic.MicAmplitudeListener;

/**
 * A full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class FullscreenActivity extends AppCompatActivity implements MicAmplitudeListener, ShushListener {
    /**
     * Request code matched in onRequestPermissionsResult to tell the record-audio result apart
     * from other requests.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * Delay in milliseconds between hiding or showing the controls and changing the system bars.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();
    private View mContentView;
    private View mLogoView;

    private ProgressBar mProgressBar;
    private View mStartButton;
    private View mStopButton;
    private View mControlsView;
    private boolean mVisible;

    private Shusher shusher;
    private Shusher creationShusher;

    /**
     * Samples every 100 ms and keeps 5000 ms of readings, so the history holds 50 amplitudes.
     */
    private MicAmplitude amplitudeListener = new MicAmplitude(this, 100, 5000);
    private int sensibility = 30;
    private Boolean listen = false;
    private final Runnable hideBars = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    // Keep the layout stable when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    // Hide the nav bar and status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Keep the app content from popping in and out every time the nav
                    // bar hides or shows by setting the "sticky" immersive nav bar mode.
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private final Runnable showControls = new Runnable() {
        @Override
        public void run() {
            mControlsView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);
        mLogoView = findViewById(R.id.logo);
        mStartButton = findViewById(R.id.start_button);
        mStopButton = findViewById(R.id.stop_button);
        mProgressBar = findViewById(R.id.progressBar);

        // Set up the user interaction to manually show or hide the system UI.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the content toggles between the hidden and shown UI states.
                if (mVisible) {
                    hide();
                } else {
                    show();
                }
            }
        });

        // Start listening button
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the request so the permission callback knows to start listening.
                listen = true;
                requestRecordAudioPermission();
            }
        });

        // Stop listening button
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();
            }
        });

        // Settings button
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The microphone is released before leaving for the settings screen.
                stopListening();
                Intent i = new Intent(FullscreenActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });

        // This instance plays the shush once on creation and is released on destroy. It is separate
        // from the field that onStart creates.
        creationShusher = new Shusher(getApplicationContext(), this);
        creationShusher.play();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated on every start because onStop releases the player, so a new recording is
        // picked up.
        shusher = new Shusher(getApplicationContext(), this);

        // Load settings
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Reloaded on every start so a value changed in SettingsActivity applies on return.
        sensibility = settings.getInt("sensibility", sensibility);

        show();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopListening();
        shusher.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        creationShusher.release();
    }

    public void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO_PERMISSION);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays and changes nothing.
        if (grantResults.length == 0) {
            return;
        }
        // Any denial closes the activity.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION && listen) {
            startListening();
        }
    }

    private void startListening() {
        mStartButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.VISIBLE);
        amplitudeListener.startListening();
    }

    private void stopListening() {
        listen = false;
        mProgressBar.setProgress(0);
        amplitudeListener.stopListening();
        mStartButton.setVisibility(View.VISIBLE);
        mStopButton.setVisibility(View.GONE);
    }

    @Override
    public void onAmplitude(int amplitude, MicAmplitudeHistory history) {
        int base = 300;

        Double avg = history.average();
        // The threshold is at least 300 and otherwise the average scaled by 1 + sensibility²/1000.
        // With sensibility 30 and an average of 200, that is max(300, 200 × 1.9) = 380.
        Double threshold = Math.max(base, avg * (1 + Math.pow(sensibility, 2)/1000));
        if ((avg != null) && (amplitude > threshold) ) {
            // Pausing keeps the recorder sampling and the history filling. onShushEnd resumes
            // callbacks through startListening.
            amplitudeListener.pauseListening();
            mProgressBar.setProgress(0);
            shusher.play();

        } else {
            // This maps the average to 20 and the threshold to 100, clamped to 0..100. With an
            // average of 200, a threshold of 380 and an amplitude of 290, the value is 0.5 × 80 +
            // 20 = 60.
            double value = ((amplitude - avg) / (threshold - avg)) * 80 + 20;
            value = Math.min(100, value);
            value = Math.max(0, value);
            mProgressBar.setProgress((int) value);
        }
    }

    @Override
    public void onShushEnd() {
        // If the user stopped listening while the shush played, the microphone stays off.
        if (listen) {
            amplitudeListener.startListening();
        }
    }

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mControlsView.setVisibility(View.GONE);
        logoVisibility(View.GONE);
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(showControls);
        mHideHandler.postDelayed(hideBars, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        logoVisibility(View.VISIBLE);
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(hideBars);
        mHideHandler.postDelayed(showControls, UI_ANIMATION_DELAY);
    }


    private void logoVisibility(int visibility) {
        mLogoView.setVisibility(visibility);
    }
}
