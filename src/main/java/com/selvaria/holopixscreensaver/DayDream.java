package com.selvaria.holopixscreensaver;

import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;

import com.selvaria.browser.MediaRoomDatabase;
import com.selvaria.selectedimage.SelectedImageObject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screensaver entry point; the image list is loaded off the main thread and the slideshow starts
 * once it arrives.
 */
public class DayDream extends DreamService {
    private SharedUI mSharedUi;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // We want the daydream to run in fullscreen immersive
        setFullscreen(true);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        setContentView(R.layout.activity_main);
        mSharedUi = new SharedUI();
        View rootView = findViewById(R.id.root_view);

        // The database query must not run on the main thread, so it runs on a worker; only the UI
        // setup is posted back. The worker ends after this one query.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<SelectedImageObject> pathList = MediaRoomDatabase
                    .getDatabase(DayDream.this)
                    .selectedImagePathDao()
                    .findAllDream();
            // Because the SharedUI needs main thread
            new Handler(Looper.getMainLooper())
                    .post(() -> {
                        mSharedUi.setup(DayDream.this, rootView, pathList);
                        mSharedUi.start();
                    });
        });
        executor.shutdown();
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // This can run before the posted setup above finishes, so start() may be called before
        // setup() and is called again once setup completes.
        mSharedUi.start();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        mSharedUi.stop();
    }
}
