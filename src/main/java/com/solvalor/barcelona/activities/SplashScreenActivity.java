/*
 * Shows the splash layout for two seconds and then finishes itself, which reveals whatever screen
 * lies beneath it.
 */
package com.solvalor.barcelona.activities;

import android.os.Bundle;
import android.os.Handler;

import com.solvalor.barcelona.R;

/**
 * Covers the main screen for a moment while it starts loading, then finishes to reveal it.
 */
public class SplashScreenActivity extends BarcelonaActivity {
    private static final long SPLASH_DURATION_MILLIS = 2000;

    private final Handler handler = new Handler();
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The finish is queued on the handler instead of waiting, so the UI thread stays free; it
        // fires 2000 ms after onCreate.
        handler.postDelayed(finishRunnable, SPLASH_DURATION_MILLIS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending finish if the activity is destroyed first, so the runnable does not
        // outlive it.
        handler.removeCallbacks(finishRunnable);
    }
}
