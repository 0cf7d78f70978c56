/*
 * These Robolectric tests save two stereo JPEGs and one MP4 into the Room selection table before
 * each test. They then drive the slideshow dialog, MainActivity and the DayDream service over that
 * selection. The shared check playsPhotosThenVideo polls while handing TextureViews their
 * surfaces. It waits until the first photo fills one DepthView, the second photo fills the other
 * and a video player runs, and it asserts the sizes, the backlight and which player is on top.
 * After each test, settle drains background loads and main-looper posts so none of them run in the
 * next test. Some checks read private fields such as mBitmap and mShowNextRunnable by reflection.
 */
package com.selvaria.holopixscreensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.slider.Slider;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.browser.MediaFiles;
import com.selvaria.browser.MediaRoomDatabase;
import com.selvaria.depthview.DepthView;
import com.selvaria.selectedimage.SelectedImageObject;
import com.selvaria.testhost.SystemParts;
import com.welterex.androidsdk.photoformat.TestPhotos;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The slideshow dialog, the slideshow and the screensaver, from two stereo photos and a video. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final LeiaDisplayManager mDisplay = LeiaSDK.getDisplayManager(mContext);

    @Before
    public void selectMedia() throws Exception {
        // The tables are emptied first so that rows saved by an earlier test do not join this
        // selection.
        MediaFiles.clearTables(mContext);
        // Starting in 2D lets the later MODE_2D assertions show that stopping put the backlight
        // back.
        mDisplay.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D);
        File dir = mFolder.getRoot();
        List<SelectedImageObject> selected = new ArrayList<>();
        selected.add(new SelectedImageObject(Uri.fromFile(TestPhotos.write(dir, "a_2x1.jpg", TestPhotos.stereoJpeg(32, 24)))));
        selected.add(new SelectedImageObject(Uri.fromFile(TestPhotos.write(dir, "b_2x1.jpg", TestPhotos.stereoJpeg(32, 24)))));
        selected.add(new SelectedImageObject(Uri.fromFile(MediaFiles.mp4(dir, "c.mp4", 0))));
        // The indices 0, 1 and 2 give the order that the linear checks expect: a, then b, then the
        // video.
        for (int i = 0; i < selected.size(); i++) {
            selected.get(i).setIndex(i);
        }
        // Room writes go through MediaFiles.offMain because Room refuses the main thread.
        MediaFiles.offMain(() -> {
            MediaRoomDatabase.getDatabase(mContext).selectedImagePathDao().saveAll(selected);
            return null;
        });
    }

    /** Loads still in flight when the slideshow stops end here, not in the next test. */
    @After
    public void settle() throws Exception {
        // The cast gives access to getActiveCount. Once the AsyncTask pool has no active task, the
        // main looper runs for up to 3 s so that results posted back by those tasks are handled
        // now.
        MediaFiles.waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void dialogStartsSlideshowWithModeAndSpeed() throws Exception {
        ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        // The start button is polled until it is enabled, before openDialog clicks it.
        MediaFiles.waitUntil(() -> activity.findViewById(R.id.start_slideshow_btn).isEnabled());

        View dialog = openDialog(activity);
        Slider slider = dialog.findViewById(R.id.slider_speed);
        TextView label = dialog.findViewById(R.id.tv_slide_speed_value);
        // The speed label starts at 6 seconds, and moving the slider to 2 rewrites it to 2 at
        // once.
        assertEquals(mContext.getString(R.string.slider_speed_sec, "6"), label.getText().toString());
        slider.setValue(2);
        assertEquals(mContext.getString(R.string.slider_speed_sec, "2"), label.getText().toString());
        // Cancel only dismisses the dialog: no activity is started.
        dialog.findViewById(R.id.btn_cancel).performClick();
        MediaFiles.waitUntil(() -> dialogFragment(activity) == null);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        dialog = openDialog(activity);
        ((RadioButton) dialog.findViewById(R.id.radio_shuffle)).setChecked(true);
        ((Slider) dialog.findViewById(R.id.slider_speed)).setValue(2);
        // Start passes the checked radio button's id as SLIDE_MODE and the speed in milliseconds,
        // so a slider value of 2 arrives as 2000.
        dialog.findViewById(R.id.btn_start).performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.id.radio_shuffle, started.getIntExtra(MainActivity.SLIDE_MODE, 0));
        assertEquals(2000, started.getIntExtra(MainActivity.SLIDE_SPEED, 0));
        // Waiting for the dismissal keeps the dialog fragment from outliving the test.
        MediaFiles.waitUntil(() -> dialogFragment(activity) == null);
    }

    @Test
    public void mainActivityShowsPhotosThenVideoAndStopsOnLeaving() throws Exception {
        // Linear order at 2000 ms per slide, the case that playsPhotosThenVideo expects.
        Intent intent = new Intent(mContext, MainActivity.class)
                .putExtra(MainActivity.SLIDE_MODE, R.id.radio_linear)
                .putExtra(MainActivity.SLIDE_SPEED, 2000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View root = controller.get().findViewById(R.id.root_view);
        playsPhotosThenVideo(root);

        // Pausing alone is enough to make the activity finish and to tear the slideshow down.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        // stop() released the players and cleared the views
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.player_view_2d_top)).getChildCount());
        // The backlight is back in 2D after the 3D seen during the slideshow.
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_2D, mDisplay.getBacklightMode());
        // the system ends the finished activity
        controller.stop().destroy();
    }

    @Test
    public void dayDreamRunsTheSameSlideshow() throws Exception {
        // The calls follow the order the system uses: create the service, give it a window, attach
        // it, then start dreaming.
        ServiceController<DayDream> dream = Robolectric.buildService(DayDream.class).create();
        SystemParts.attachDreamWindow(dream.get());
        dream.get().onAttachedToWindow();
        dream.get().onDreamingStarted();
        playsPhotosThenVideo(dream.get().findViewById(R.id.root_view));

        // Stopping the dream returns the backlight to 2D, as leaving MainActivity does.
        dream.get().onDreamingStopped();
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_2D, mDisplay.getBacklightMode());
    }

    @Test
    public void leavingAsTheSlideshowStartsMakesNoPlayers() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, slideshow()).setup();
        WindowManager.LayoutParams window = controller.get().getWindow().getAttributes();
        // The keep-screen-on flag is taken as the sign that the slideshow has begun.
        MediaFiles.waitUntil(() -> (window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // within the 600 ms before the players are made
        controller.pause();
        // Running the looper for a full second lets any delayed player setup come due; none may
        // attach a player.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(((PlayerView) controller.get().findViewById(R.id.player_view_2d_top)).getPlayer());
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_2D, mDisplay.getBacklightMode());
        controller.stop().destroy();
    }

    @Test
    public void slideStillResolvingWhenLeavingIsDropped() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, slideshow()).setup();
        View root = controller.get().findViewById(R.id.root_view);
        // The first photo is shown before the test steps in, so the next slide is the second
        // photo.
        waitWithSurfaces(root, () -> bitmap(root.findViewById(R.id.depth_view_bottom)) != null);
        // The next slide comes due, and the user leaves before its type is known.
        Object sharedUi = ReflectionHelpers.getField(controller.get(), "mSharedUI");
        ((Runnable) ReflectionHelpers.getField(sharedUi, "mShowNextRunnable")).run();
        controller.pause();
        // the type lookup, then the image load that the slide would start
        settle();
        // The second settle covers the image load that the type lookup could start.
        settle();
        // The dropped slide never reaches the top DepthView.
        assertNull(bitmap(root.findViewById(R.id.depth_view_top)));
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_2D, mDisplay.getBacklightMode());
        controller.stop().destroy();
    }

    /** Glide sizes its load from the target: a view already laid out gets no further layout pass. */
    @Test
    public void glideTargetLoadsIntoALaidOutDepthView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DepthView view = new DepthView(activity);
        activity.setContentView(view);
        // Idling lays the DepthView out before the Glide load begins.
        ShadowLooper.idleMainLooper();
        Glide.with(activity).asBitmap().load(MediaFiles.jpeg(mFolder.getRoot(), "d.jpg", 0))
                .into(new DepthViewGlideTarget(view));
        // The test passes once the bitmap arrives through DepthViewGlideTarget.
        MediaFiles.waitUntil(() -> bitmap(view) != null);
    }

    private Intent slideshow() {
        // Only the speed is set, so the slide mode is left to MainActivity's default.
        return new Intent(mContext, MainActivity.class).putExtra(MainActivity.SLIDE_SPEED, 6000);
    }

    /** Linear order at 2 s: a quad in one image DepthView, the next in the other, then the video. */
    private void playsPhotosThenVideo(View root) throws Exception {
        View first = root.findViewById(R.id.depth_view_bottom);
        View second = root.findViewById(R.id.depth_view_top);
        // Each poll also hands surfaces to any TextureView that has become shown.
        waitWithSurfaces(root, () -> bitmap(first) != null);
        long shown = System.nanoTime();
        // The 32 by 24 stereo JPEGs written in selectMedia are expected to arrive as 64 by 48
        // bitmaps.
        assertEquals(64, bitmap(first).getWidth());
        assertEquals(48, bitmap(first).getHeight());
        // The second DepthView stays empty until the next slide comes due.
        assertNull(bitmap(second));
        // 3D backlight once the fade has ended
        waitWithSurfaces(root, () -> first.getAlpha() == 1f);
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_3D, mDisplay.getBacklightMode());

        // The second photo lands in the other DepthView.
        waitWithSurfaces(root, () -> bitmap(second) != null);
        assertEquals(64, bitmap(second).getWidth());

        PlayerView top = root.findViewById(R.id.player_view_2d_top);
        PlayerView bottom = root.findViewById(R.id.player_view_2d_bottom);
        // The video may be placed in either player view, so the wait accepts either one.
        waitWithSurfaces(root, () -> playing(top) || playing(bottom));
        PlayerView shownPlayer = playing(bottom) ? bottom : top;
        ViewGroup parent = (ViewGroup) root;
        // The playing view must be the root's last child, which is drawn above its siblings.
        assertEquals(shownPlayer, parent.getChildAt(parent.getChildCount() - 1));
    }

    private static boolean playing(PlayerView view) {
        // A player counts as playing once one is attached and its state has left STATE_IDLE.
        return view.getPlayer() != null && view.getPlayer().getPlaybackState() != Player.STATE_IDLE;
    }

    private static Bitmap bitmap(View depthView) {
        // The private mBitmap is read by reflection; null means nothing has been loaded into that
        // view.
        return ReflectionHelpers.getField(depthView, "mBitmap");
    }

    /**
     * Without giveSurfaces on each poll, a TextureView that appears later would never get a
     * surface, and the player behind it would not start.
     */
    private static void waitWithSurfaces(View root, java.util.function.BooleanSupplier condition) throws Exception {
        MediaFiles.waitUntil(() -> {
            SystemParts.giveSurfaces(root);
            return condition.getAsBoolean();
        });
    }

    private static View openDialog(FragmentActivity activity) throws Exception {
        activity.findViewById(R.id.start_slideshow_btn).performClick();
        // The fragment can be added before its view exists, so the wait checks both.
        MediaFiles.waitUntil(() -> dialogFragment(activity) != null && dialogFragment(activity).getView() != null);
        return dialogFragment(activity).getView();
    }

    private static androidx.fragment.app.DialogFragment dialogFragment(FragmentActivity activity) {
        // The dialog fragment is looked up by its tag.
        return (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_SLIDE_SHOW_DIALOG_FRAGMENT");
    }
}
