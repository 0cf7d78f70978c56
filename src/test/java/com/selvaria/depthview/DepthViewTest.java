/*
 * Runs DepthView inside a Robolectric activity with the display in 3D mode. An exception escaping
 * any thread that has no handler of its own, such as the view's rendering thread, is stored in
 * mGlFailure by the default handler installed in setUp. waitFor and checkGlThread rethrow it as a
 * test failure. tearDown restores the earlier handler and 2D mode.
 */
package com.selvaria.depthview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.testhost.SystemParts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DepthViewTest {
    private final AtomicReference<Throwable> mGlFailure = new AtomicReference<>();
    private Thread.UncaughtExceptionHandler mHandler;
    private LeiaDisplayManager mDisplay;

    @Before
    public void setUp() {
        // Saved so tearDown can restore it; otherwise later tests would keep this capturing
        // handler.
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mGlFailure.set(e));
        // In 3D the renderer runs its second (ACT) pass through a framebuffer too.
        mDisplay = LeiaSDK.getDisplayManager(RuntimeEnvironment.getApplication());
        mDisplay.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D);
    }

    @After
    public void tearDown() {
        mDisplay.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D);
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    @Test
    public void surfaceGivenRendersAndSetBitmapSizesTheRenderersTexture() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        DepthView depthView = activity.findViewById(R.id.depth_view_top);
        depthView.setScaleType(ScaleType.FIT_CENTER);
        Bitmap quad = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        boolean[] drawnOnMain = new boolean[1];
        // The callback records whether it ran on the main looper, and waitFor below polls that
        // flag. So the bitmap must be drawn and the callback run on main before the test moves on.
        depthView.setBitmap(quad, () -> drawnOnMain[0] = Looper.myLooper() == Looper.getMainLooper());
        waitFor(() -> depthView.getWidth() > 0);

        SystemParts.giveSurfaces(depthView);
        waitFor(() -> drawnOnMain[0]);
        SurfaceTexture[] texture = new SurfaceTexture[1];
        // texture[0] is read on the next line, so the callback must run before
        // getInputSurfaceTexture returns. The cast then reads back the buffer size that the bitmap
        // set, 64x48.
        depthView.getInputSurfaceTexture(surface -> texture[0] = surface);
        MeasuringSurfaceTexture measured = (MeasuringSurfaceTexture) texture[0];
        assertEquals(64, measured.getWidth());
        assertEquals(48, measured.getHeight());

        // A frame drawn with the bitmap's size: the image matrix is the one FIT_CENTER gives.
        int width = depthView.getWidth();
        int height = depthView.getHeight();
        // Matrix.equals compares all nine values, so this holds only once a frame has combined the
        // view's measured size with the 64x48 bitmap.
        waitFor(() -> ScaleType.FIT_CENTER.getMatrixScreenSpace(width, height, 64, 48)
                .equals(depthView.getImageMatrix()));
        DepthViewRenderer renderer = ReflectionHelpers.getField(
                ReflectionHelpers.getField(depthView, "mUnalignedDepthView"), "mRenderer");
        // A handle of -1 would mean that pass's shader program was never built.
        assertNotEquals(-1, (int) ReflectionHelpers.getField(renderer, "mProgramHandle"));
        assertNotEquals(-1, (int) ReflectionHelpers.getField(renderer, "mProgramHandlePass2"));

        // Taken off the window, the view stops its GL thread, which lets the renderer go.
        ((ViewGroup) depthView.getParent()).removeView(depthView);
        checkGlThread();
        // No wait follows removeView, so the renderer must have dropped its SurfaceTexture by the
        // time removal returns.
        assertNull(ReflectionHelpers.getField(renderer, "mSurfaceTexture"));
    }

    @Test
    public void childrenAreDrawnOnceShiftedToTheNextMultipleOf4() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DepthView depthView = new DepthView(activity);
        List<Float> drawnAtX = new ArrayList<>();
        depthView.removeAllViews();
        depthView.addView(new View(depthView.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                float[] values = new float[9];
                canvas.getMatrix().getValues(values);
                drawnAtX.add(values[Matrix.MTRANS_X]);
            }
        });
        // on screen at x = 6
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(64, 48);
        // With the left edge at 6, the explicit draw below must translate the child by -2.
        // singletonList also rules out a second draw.
        params.leftMargin = 6;
        activity.setContentView(depthView, params);
        shadowOf(Looper.getMainLooper()).idle();
        // Draws from the first layout pass are dropped, so only the explicit draw is counted.
        drawnAtX.clear();
        depthView.draw(new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertEquals(Collections.singletonList(-2f), drawnAtX);
    }

    private void checkGlThread() {
        if (mGlFailure.get() != null) {
            throw new AssertionError("GL thread failed", mGlFailure.get());
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds. Each round it rethrows any stored background failure, idles
        // the main looper so posted work runs, and sleeps 10 ms so other threads can progress.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            checkGlThread();
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
