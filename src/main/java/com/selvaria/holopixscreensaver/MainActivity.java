/*
 * Runs the slideshow fullscreen from the selected-image table, taking its speed and order from the
 * launching intent. onCreate stores the intent's speed in the static sSlideSpeed. Each time the
 * table's LiveData emits, it optionally shuffles the list, hands it to SharedUI, starts it and
 * keeps the screen on. The activity stops SharedUI and finishes itself on pause or on a
 * configuration change, and it hides the system bars again whenever they reappear.
 */
package com.selvaria.holopixscreensaver;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.selvaria.browser.MediaRoomDatabase;

import java.util.Collections;

public class MainActivity extends AppCompatActivity {

    public static final String SLIDE_SPEED = "slide.speed";
    public static final String SLIDE_MODE = "slide.mode";

    /**
     * Because the field is static, a speed set by one launch becomes the default for the next:
     * after a launch with 10000, a launch without the extra also runs at 10000.
     */
    public static int sSlideSpeed = 6_000; // Milliseconds to wait before advancing to the next image
    private final SharedUI mSharedUI = new SharedUI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View rootView = findViewById(R.id.root_view);
        sSlideSpeed = getIntent().getIntExtra(SLIDE_SPEED, sSlideSpeed);

        MediaRoomDatabase
                .getDatabase(this)
                .selectedImagePathDao()
                .findAll().observe(this, (list) -> {
            // The mode holds a radio button id. Any value other than the shuffle id, including the
            // default, keeps the table's order.
            int mode = getIntent().getIntExtra(SLIDE_MODE, R.id.radio_linear);
            if (mode == R.id.radio_shuffle) {
                // Collections.shuffle reorders the emitted list in place before SharedUI receives
                // it.
                Collections.shuffle(list);
            }
            mSharedUI.setup(this, rootView, list);
            mSharedUI.start();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });

        setFullScreenImmersive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSharedUI.stop();
        // Stopping and then finishing means that leaving the screen ends the slideshow instead of
        // keeping it paused in the back stack.
        finish();
    }

    protected void setFullScreenImmersive() {
        View decorView = getWindow().getDecorView();
        decorView.clearFocus();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // The flags are reapplied only when the fullscreen bit has been cleared, that is, when
            // the system bars have come back.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mSharedUI.stop();
        finish();
    }
}
