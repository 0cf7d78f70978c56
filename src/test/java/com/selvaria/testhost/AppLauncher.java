/*
 * Robolectric hosts one entry point of the app outside a test suite. It reads system properties,
 * installs a media store over a folder and sets the answer to the storage permission request. If
 * asked, it saves the folder's files as the slideshow selection before starting the chosen
 * activity or dream. It then runs the main looper for a set time and can tap a view found by its
 * text and run again. Last, it prints the finishing state, any started intent, the backlight mode
 * and the visible view tree, and it writes a PNG screenshot.
 */
package com.selvaria.testhost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.browser.MediaRoomDatabase;
import com.selvaria.depthview.DepthView;
import com.selvaria.holopixscreensaver.DayDream;
import com.selvaria.holopixscreensaver.FileBrowserActivity;
import com.selvaria.holopixscreensaver.ImageListActivity;
import com.selvaria.holopixscreensaver.MainActivity;
import com.selvaria.holopixscreensaver.R;
import com.selvaria.selectedimage.SelectedImageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs one entry point of the app as the system would, with Robolectric as the host.
 * Not a test (surefire's default patterns skip it); run it with
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dentry=ImageListActivity -Dmedia=DIR
 * Properties: entry (ImageListActivity, FileBrowserActivity, MainActivity, DayDream), media (folder
 * the media store serves), select (true: the folder's files were chosen for the slideshow before),
 * grant (the user's answer to the storage permission, default true), slide.mode (linear, shuffle),
 * slide.speed (milliseconds), seconds (how long the main looper runs), tap (after that time, taps
 * the view showing this text and runs as long again), shot (PNG screenshot path).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String entry = System.getProperty("entry", "ImageListActivity");
        File media = new File(System.getProperty("media", "target/media"));
        // Creating the folder lets a missing folder serve as an empty media store.
        media.mkdirs();
        SystemParts.installMediaStore(media);
        SystemParts.grantStoragePermission(Boolean.parseBoolean(System.getProperty("grant", "true")));
        if (Boolean.parseBoolean(System.getProperty("select", "false"))) {
            List<SelectedImageObject> selected = new ArrayList<>();
            File[] files = media.listFiles(File::isFile);
            // listFiles returns files in no set order; sorting by name keeps the selection order
            // the same from run to run.
            Arrays.sort(files);
            for (File file : files) {
                selected.add(new SelectedImageObject(Uri.fromFile(file)));
            }
            // Room refuses the main thread, as on a device.
            Executors.newSingleThreadExecutor().submit(() -> MediaRoomDatabase
                    .getDatabase(RuntimeEnvironment.getApplication())
                    .selectedImagePathDao().saveAll(selected)).get();
        }

        View root;
        Activity activity = null;
        ServiceController<DayDream> dream = null;
        switch (entry) {
            case "FileBrowserActivity":
                activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
                // The permission request made during setup is answered with the choice set through
                // the grant property.
                SystemParts.answerPermissionRequest(activity);
                break;
            case "MainActivity":
                // Any slide.mode other than shuffle gives linear order.
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra(MainActivity.SLIDE_MODE, "shuffle".equals(System.getProperty("slide.mode"))
                                ? R.id.radio_shuffle : R.id.radio_linear)
                        .putExtra(MainActivity.SLIDE_SPEED, Integer.parseInt(System.getProperty("slide.speed", "6000")));
                activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                break;
            case "DayDream":
                dream = Robolectric.buildService(DayDream.class).create();
                SystemParts.attachDreamWindow(dream.get());
                dream.get().onAttachedToWindow();
                dream.get().onDreamingStarted();
                break;
            default:
                activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        }
        // For a dream, the decor view of the window made by attachDreamWindow is the root.
        root = activity != null ? activity.getWindow().getDecorView() : dream.get().getWindow().getDecorView();

        long seconds = Long.parseLong(System.getProperty("seconds", "3"));
        // The app's background threads work between looper steps, and TextureViews get surfaces as
        // they appear.
        SystemParts.run(root, Duration.ofSeconds(seconds));
        if (System.getProperty("tap") != null) {
            View view = find(root, System.getProperty("tap"));
            // The text may sit in a child of the clickable view, so the search climbs to the
            // nearest ancestor with a click listener.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            view.performClick();
            SystemParts.run(root, Duration.ofSeconds(seconds));
        }

        // What a person sees: the visible views, then a screenshot of them.
        if (activity != null && activity.isFinishing()) {
            System.out.println(entry + " finished");
        }
        // peekNextStartedActivity reads the started intent without taking it off the queue.
        if (activity != null && Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
            System.out.println("started: " + Shadows.shadowOf(activity).peekNextStartedActivity());
        }
        System.out.println("backlight: " + LeiaSDK.getDisplayManager(root.getContext()).getBacklightMode());
        print(root, "");
        // Bitmap.createBitmap rejects a size of zero, so a root that was never laid out still gets
        // a 1 by 1 bitmap.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // The first draw starts the drawables' cross-fades; the second shows them done.
        root.draw(new Canvas(shot));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The first frame is wiped so that nothing of it remains in the saved image.
        shot.eraseColor(0);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("shot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * The search is depth-first and returns the first TextView whose text matches exactly, or null
     * if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry makes getResourceEntryName throw, so the raw number
                // is printed instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" alpha=").append(view.getAlpha());
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"')
                    .append(" enabled=").append(view.isEnabled());
        }
        if (view instanceof Checkable) {
            line.append(" checked=").append(((Checkable) view).isChecked());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            line.append(" items=").append(((RecyclerView) view).getAdapter().getItemCount());
        }
        if (view instanceof DepthView) {
            // The DepthView's private bitmap is shown as width by height, or none.
            Bitmap bitmap = ReflectionHelpers.getField(view, "mBitmap");
            line.append(" bitmap=").append(bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        System.out.println(line);
        // A DepthView's children are not printed; its line already gives its bitmap.
        if (view instanceof ViewGroup && !(view instanceof DepthView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
