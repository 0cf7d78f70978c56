package com.selvaria.testhost;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The parts that the Android system plays for the app, done only by the start and the tests:
 * the media store over a folder, the user's grant of the storage permission, the window a dream
 * gets and the surface each TextureView gets from the compositor.
 */
public final class SystemParts {
    private static final long STEP_MS = 20;

    private SystemParts() {
    }

    /** The user's answer to the storage permission request. */
    public static void grantStoragePermission(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) {
            Shadows.shadowOf(app).grantPermissions(permissions);
        } else {
            Shadows.shadowOf(app).denyPermissions(permissions);
        }
    }

    /** The media store over the files of a folder under external storage, one bucket per directory. */
    public static void installMediaStore(File folder) {
        org.robolectric.android.controller.ContentProviderController
                .of(new FolderMediaProvider(folder)).create(android.provider.MediaStore.AUTHORITY);
    }

    /** The system's answer to a pending permission request: the user's choice, as granted above. */
    public static void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Runs the main looper for the given time, letting the app's background threads work between
     * steps and handing surfaces to TextureViews as they appear.
     */
    public static void run(View root, Duration duration) throws InterruptedException {
        long end = System.nanoTime() + duration.toNanos();
        do {
            giveSurfaces(root);
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            Thread.sleep(STEP_MS);
        } while (System.nanoTime() < end);
        ShadowLooper.idleMainLooper();
    }

    /** The video decoder's part: a frame is queued on the SurfaceTexture, which calls its listener. */
    public static void deliverFrame(SurfaceTexture surfaceTexture) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
    }

    /** The window that the system gives a dream before onAttachedToWindow. */
    public static void attachDreamWindow(DreamService dream) {
        Window window = (Window) ReflectionHelpers.callConstructor(
                (Class<Object>) ReflectionHelpers.loadClass(dream.getClassLoader(), "com.android.internal.policy.PhoneWindow"),
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, dream));
        window.setCallback(dream);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager wm = dream.getSystemService(WindowManager.class);
        window.setWindowManager(wm, null, "dream");
        wm.addView(window.getDecorView(), window.getAttributes());
        ReflectionHelpers.setField(dream, "mWindow", window);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The compositor's part: each shown TextureView of the tree that has no surface yet gets a
     * SurfaceTexture of its size, handed on through its SurfaceTextureListener.
     */
    public static void giveSurfaces(View root) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            if (!view.isAvailable() && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                SurfaceTexture surface = new SurfaceTexture(false);
                surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
                view.setSurfaceTexture(surface);
                if (view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
                }
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                giveSurfaces(group.getChildAt(i));
            }
        }
    }
}
