package com.selvaria.go4v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.selvaria.testhost.SystemParts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A 2x1 video frame goes through the disparity network into the output surface. */
@RunWith(RobolectricTestRunner.class)
public class Go4vSurfaceRendererTest {

    @Test
    public void frameIsDrawnThroughDisparityEstimate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // count the runs of the shape's cached network
        NeuralNetwork network = ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE.loadNetwork(context);
        AtomicInteger executions = new AtomicInteger();
        NeuralNetwork counted = (NeuralNetwork) Proxy.newProxyInstance(NeuralNetwork.class.getClassLoader(),
                new Class<?>[]{NeuralNetwork.class}, (proxy, method, args) -> {
                    if (method.getName().equals("execute")) {
                        executions.incrementAndGet();
                    }
                    try {
                        return method.invoke(network, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        ReflectionHelpers.setField(ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE, "mModel", counted);

        CompletableFuture<SurfaceTexture> input = new CompletableFuture<>();
        Go4vSurfaceRenderer renderer = new Go4vSurfaceRenderer(context, new Surface(new SurfaceTexture(false)),
                TextureShape.LANDSCAPE, input::complete);
        long ready = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!input.isDone() && System.nanoTime() < ready) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        SurfaceTexture inputTexture = input.getNow(null);
        Thread renderThread = renderThread();
        awaitState(renderThread, Thread.State.WAITING);

        // the video decoder queues a frame: the system calls the SurfaceTexture back
        SystemParts.deliverFrame(inputTexture);
        ShadowLooper.idleMainLooper();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (executions.get() == 0 && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        // back to waiting for the next frame, not ended by an exception
        awaitState(renderThread, Thread.State.WAITING);
        assertEquals(1, executions.get());

        renderer.release();
        renderThread.join(10000);
        assertFalse(renderThread.isAlive());
        ReflectionHelpers.setField(ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE, "mModel", network);
    }

    @Test
    public void settingsAndReleaseBeforeTheFirstWaitAreKeptAndReleaseFreesTheSurfaces() throws Exception {
        // the render thread's set-up reads its shaders, and waits there until the test holds the lock
        CountDownLatch locked = new CountDownLatch(1);
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                try {
                    locked.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getResources();
            }
        };
        Go4vSurfaceRenderer renderer = new Go4vSurfaceRenderer(context,
                new Surface(new SurfaceTexture(false)), TextureShape.LANDSCAPE, surfaceTexture -> { });
        Thread renderThread = renderThread();
        synchronized (ReflectionHelpers.getField(renderer, "mSyncObject")) {
            locked.countDown();
            // the render thread is set up and stands before its loop: nothing drawn, nothing waited on
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (!(renderThread.getState() == Thread.State.BLOCKED
                    && renderThread.getStackTrace()[0].getMethodName().equals("drawLoop"))) {
                assertTrue(System.nanoTime() < end);
                Thread.sleep(10);
            }
            renderer.setGain(0.8f);
            renderer.setRenderMode(RenderMode.STEREO);
            renderer.release();
        }
        // the requested frame is drawn with the settings, then everything is freed
        renderThread.join(10000);
        assertFalse(renderThread.isAlive());
        Object go4v = ReflectionHelpers.getField(renderer, "mGo4vRenderer");
        assertEquals(RenderMode.STEREO, ReflectionHelpers.getField(go4v, "mRenderMode"));
        assertEquals(0.8f, (float) ReflectionHelpers.getField(go4v, "mGain"), 0f);
        // the output surface's EGL context and window are gone (release() lets go of the Surface)
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mInputSurface"), "surface"));
    }

    /** The newest render thread: the one of the renderer just made, not one another test left. */
    private static Thread renderThread() {
        Thread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("go4v_renderer") && thread.isAlive()
                    && (newest == null || thread.getId() > newest.getId())) {
                newest = thread;
            }
        }
        if (newest == null) {
            throw new AssertionError("no render thread");
        }
        return newest;
    }

    private static void awaitState(Thread thread, Thread.State state) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (thread.getState() != state && thread.isAlive() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        assertEquals(state, thread.getState());
    }
}
