/*
 * Runs a slide show of 3D images, 3D videos in two layouts and 2D videos, cross-fading between
 * paired top and bottom views and switching the display backlight between 2D and 3D modes. setup
 * must come first: it finds the views, builds the URL registry and creates the handler. start
 * later builds six players through initializeVideos, and the first slide is posted only once all
 * four surface-texture callbacks have reported. Each slide swaps its top/bottom pair, fades the
 * new top in and schedules the next slide itself; stop bumps a counter that drops late work,
 * clears queued callbacks and releases every player.
 */
package com.selvaria.holopixscreensaver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.browser.ExceptionRaiser;
import com.selvaria.browser.ImageBundleLoadingAsyncTask;
import com.selvaria.browser.MediaTypeUtil;
import com.selvaria.browser.URIHelper;
import com.selvaria.browser.VideoMetadata;
import com.selvaria.browser.VideoMetadataCache;
import com.selvaria.depthview.DepthView;
import com.selvaria.depthview.ScaleType;
import com.selvaria.go4v.Go4vSurfaceRenderer;
import com.selvaria.go4v.TextureShape;
import com.selvaria.selectedimage.SelectedImageObject;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

class SharedUI {
    /** Obtained in setup, which brings the context; null before it. */
    LeiaDisplayManager manager;

    private Context mContext;
    /**
     * Image views trade roles on each image slide: top is the one most recently brought to front
     * and loaded, bottom the one behind it that the next image slide reuses.
     */
    private DepthView mTopImageDepthView;
    private DepthView mBottomImageDepthView;
    /**
     * Player pair for 3D videos on plain depth views, with the same top/bottom roles as the
     * images; null until its surface-texture callback in initializeVideos runs, and again after
     * stop.
     */
    private Video3DPackage mTopVideo3DPackage;
    private Video3DPackage mBottomVideo3DPackage;
    /**
     * 2D video pair, built synchronously in initializeVideos, with the same top/bottom roles.
     */
    private Video2DPackage mTopVideo2DPackage;
    private Video2DPackage mBottomVideo2DPackage;
    /**
     * Pair whose players render into a Go4vSurfaceRenderer's texture rather than straight into the
     * depth view.
     */
    private Video3DPackage mTopGo4VPackage;
    private Video3DPackage mBottomGo4VPackage;
    private View mView;
    private ImageRegistry mImageRegistry;
    private Handler mHandler;
    /**
     * Indexes 0 and 1 are the top and bottom depth-view players, 2 and 3 the top and bottom Go4V
     * players; validateAndStart waits for all of them.
     */
    private boolean[] videoInitialized = new boolean[4];  // 4 videos
    /** Counts stop() calls; a slide whose dispatch or image comes after a stop is dropped. */
    private int mStopCount;

    /**
     * Must run before start and before any slide, since the other methods read the registry,
     * context, views or handler set here.
     */
    void setup(Context context, View view, List<SelectedImageObject> selectedImageObjects) {
        mView = view;
        mImageRegistry = new ImageRegistry(selectedImageObjects);
        mContext = context;
        manager = LeiaSDK.getDisplayManager(context);
        mTopImageDepthView = view.findViewById(R.id.depth_view_top);
        mTopImageDepthView.setScaleType(ScaleType.FIT_CENTER);
        mBottomImageDepthView = view.findViewById(R.id.depth_view_bottom);
        mBottomImageDepthView.setScaleType(ScaleType.FIT_CENTER);
        // Bound to the calling thread's looper; slide scheduling, the start delays and stop's
        // removeCallbacksAndMessages all go through this handler.
        mHandler = new Handler();
    }

    /**
     * Does nothing before setup. After 100 ms the backlight is set to 2D and then to 3D, and 500
     * ms later initializeVideos runs, so the first slide comes at least 600 ms after this call.
     */
    void start() {
        // Slight pause before starting video slide shows.
        if (mHandler != null)
            mHandler.postDelayed(() -> {
                requestBacklight(false);
                requestBacklight(true);

                mHandler.postDelayed(this::initializeVideos, 500);
            }, 100);
    }

    /**
     * Each depth-view package is created only when its view hands over an input surface texture,
     * so the fields stay null until then; the Go4V pair also waits on a second callback from its
     * renderer before its player gets a surface. Each finished callback sets its flag and retries
     * validateAndStart.
     */
    void initializeVideos() {
        DepthView depthViewTop = mView.findViewById(R.id.depth_view_video_top);
        depthViewTop.setScaleType(ScaleType.FIT_CENTER);
        depthViewTop.getInputSurfaceTexture(surfaceTexture -> {
            mTopVideo3DPackage = new Video3DPackage(new SimpleExoPlayer.Builder(mContext).build(), depthViewTop, surfaceTexture);
            mTopVideo3DPackage.mExoPlayer.setVideoSurface(new Surface(mTopVideo3DPackage.mDepthViewSurfaceTexture));
            mTopVideo3DPackage.mExoPlayer.setPlayWhenReady(true);
            videoInitialized[0] = true;
            validateAndStart();
        });
        DepthView depthViewBottom = mView.findViewById(R.id.depth_view_video_bottom);
        depthViewBottom.setScaleType(ScaleType.FIT_CENTER);
        depthViewBottom.getInputSurfaceTexture(surfaceTexture -> {
            mBottomVideo3DPackage = new Video3DPackage(new SimpleExoPlayer.Builder(mContext).build(), depthViewBottom, surfaceTexture);
            mBottomVideo3DPackage.mExoPlayer.setVideoSurface(new Surface(mBottomVideo3DPackage.mDepthViewSurfaceTexture));
            mBottomVideo3DPackage.mExoPlayer.setPlayWhenReady(true);
            videoInitialized[1] = true;
            validateAndStart();
        });

        DepthView depthViewGo4vTop = mView.findViewById(R.id.depth_view_go4v_top);
        depthViewGo4vTop.setScaleType(ScaleType.FIT_CENTER);
        depthViewGo4vTop.getInputSurfaceTexture(surfaceTexture -> {
            mTopGo4VPackage = new Video3DPackage(new SimpleExoPlayer.Builder(mContext).build(), depthViewGo4vTop, surfaceTexture);
            // The renderer draws into the depth view's surface and supplies its own texture, which
            // becomes the player's output; mDepthViewSurfaceTexture still holds the depth view's
            // texture for buffer sizing.
            mTopGo4VPackage.mGo4vSurfaceRenderer = new Go4vSurfaceRenderer(mContext, new Surface(surfaceTexture), TextureShape.LANDSCAPE, go4vSurfaceTexture -> {
                mTopGo4VPackage.mGo4VSurfaceTexture = go4vSurfaceTexture;
                mTopGo4VPackage.mExoPlayer.setVideoSurface(new Surface(mTopGo4VPackage.mGo4VSurfaceTexture));
                mTopGo4VPackage.mExoPlayer.setPlayWhenReady(true);
                videoInitialized[2] = true;
                validateAndStart();
            });
        });
        DepthView depthViewGo4vBottom = mView.findViewById(R.id.depth_view_go4v_bottom);
        depthViewGo4vBottom.setScaleType(ScaleType.FIT_CENTER);
        depthViewGo4vBottom.getInputSurfaceTexture(surfaceTexture -> {
            mBottomGo4VPackage = new Video3DPackage(new SimpleExoPlayer.Builder(mContext).build(), depthViewGo4vBottom, surfaceTexture);
            mBottomGo4VPackage.mGo4vSurfaceRenderer = new Go4vSurfaceRenderer(mContext, new Surface(surfaceTexture), TextureShape.LANDSCAPE, go4vSurfaceTexture -> {
                mBottomGo4VPackage.mGo4VSurfaceTexture = go4vSurfaceTexture;
                mBottomGo4VPackage.mExoPlayer.setVideoSurface(new Surface(mBottomGo4VPackage.mGo4VSurfaceTexture));
                mBottomGo4VPackage.mExoPlayer.setPlayWhenReady(true);
                videoInitialized[3] = true;
                validateAndStart();
            });
        });

        // The 2D pair needs no texture callback, so it is ready when this method returns and has
        // no flag in videoInitialized.
        PlayerView topPlayerView2D = mView.findViewById(R.id.player_view_2d_top);
        topPlayerView2D.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mTopVideo2DPackage = new Video2DPackage(new SimpleExoPlayer.Builder(mContext).build(), topPlayerView2D);

        PlayerView bottomPlayerView2D = mView.findViewById(R.id.player_view_2d_bottom);
        bottomPlayerView2D.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mBottomVideo2DPackage = new Video2DPackage(new SimpleExoPlayer.Builder(mContext).build(), bottomPlayerView2D);
    }

    /**
     * Returns while any flag is false, so the first slide is posted by the callback that completes
     * the set.
     */
    void validateAndStart() {
        for (boolean videoInit : videoInitialized) {
            if (!videoInit) {
                return;
            }
        }
        mHandler.post(mShowNextRunnable);
    }

    /**
     * Pending slides and the queued start and video initialization are cancelled first so none
     * runs against a released package; a slide still resolving is dropped at its dispatch. The
     * null checks cover packages whose texture callback never arrived.
     */
    void stop() {
        // Incremented first so that a dispatch or image callback holding the old value sees the
        // change and returns.
        mStopCount++;
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        requestBacklight(false);

        if (mTopVideo3DPackage != null) {
            mTopVideo3DPackage.mDepthView.removeAllViews();
            mTopVideo3DPackage.mExoPlayer.release();
            mTopVideo3DPackage = null;
        }
        if (mBottomVideo3DPackage != null) {
            mBottomVideo3DPackage.mDepthView.removeAllViews();
            mBottomVideo3DPackage.mExoPlayer.release();
            mBottomVideo3DPackage = null;
        }

        if (mTopGo4VPackage != null) {
            mTopGo4VPackage.mDepthView.removeAllViews();
            mTopGo4VPackage.mExoPlayer.release();
            // Only the Go4V packages own a renderer, so it is released for this pair alone.
            mTopGo4VPackage.mGo4vSurfaceRenderer.release();
            mTopGo4VPackage = null;
        }
        if (mBottomGo4VPackage != null) {
            mBottomGo4VPackage.mDepthView.removeAllViews();
            mBottomGo4VPackage.mExoPlayer.release();
            mBottomGo4VPackage.mGo4vSurfaceRenderer.release();
            mBottomGo4VPackage = null;
        }

        if (mTopVideo2DPackage != null) {
            mTopVideo2DPackage.mPlayerView.removeAllViews();
            mTopVideo2DPackage.mExoPlayer.release();
            mTopVideo2DPackage = null;
        }
        if (mBottomVideo2DPackage != null) {
            mBottomVideo2DPackage.mPlayerView.removeAllViews();
            mBottomVideo2DPackage.mExoPlayer.release();
            mBottomVideo2DPackage = null;
        }
    }

    final void requestBacklight(boolean mode3D) {
        if (manager != null)
            manager.requestBacklightMode(mode3D ? LeiaDisplayManager.BacklightMode.MODE_3D : LeiaDisplayManager.BacklightMode.MODE_2D);
    }

    /**
     * Each run takes the next URL from the registry. The media type resolves asynchronously, and
     * the dispatch is posted to the main looper because it touches views; after a stop it does
     * nothing. A type not listed here schedules no further slide.
     */
    private final Runnable mShowNextRunnable = new Runnable() {
        @Override
        public void run() {
            // Captured now and compared on the main looper after the type lookup, which may finish
            // after a stop.
            int stopCount = mStopCount;
            Uri mediaUrl = Uri.parse(mImageRegistry.getNextUrl());
            MediaTypeUtil.determineMediaType(mContext, mediaUrl).thenAccept(mediaType -> new Handler(Looper.getMainLooper()).post(() -> {
                if (stopCount != mStopCount)
                    return;
                // 2x1 videos go to slideShowVideo_2x1, which uses the Go4V pair; 2x2 videos use
                // the plain depth-view pair.
                switch (mediaType) {
                    case VIDEO_3D_2x1:
                        slideShowVideo_2x1(mediaUrl);
                        break;
                    case VIDEO_3D_2x2:
                        slideShowVideo_2x2(mediaUrl);
                        break;
                    case VIDEO_2D:
                        slideShow2DVideo(mediaUrl);
                        break;
                    case IMAGE_3D:
                        slideShowImage(mediaUrl);
                        break;
                    default:
                        break;
                }
            }));
        }
    };

    /**
     * Hides the idle bottom view and puts it in front, then swaps packages so top names that
     * hidden view and its player; the previous top stays visible behind while the new one fades
     * in. The next slide is scheduled from playExoPlayer once the player is ready.
     */
    private void slideShowVideo_2x2(Uri videoUri) {
        mBottomVideo3DPackage.mDepthView.setAlpha(0.f);
        mBottomVideo3DPackage.mDepthView.bringToFront();
        mTopVideo3DPackage.swap(mBottomVideo3DPackage);
        playExoPlayer(mTopVideo3DPackage, videoUri);
    }

    /**
     * Same sequence as slideShowVideo_2x2, on the Go4V pair.
     */
    private void slideShowVideo_2x1(Uri videoUri) {
        mBottomGo4VPackage.mDepthView.setAlpha(0.f);
        mBottomGo4VPackage.mDepthView.bringToFront();
        mTopGo4VPackage.swap(mBottomGo4VPackage);
        playExoPlayer(mTopGo4VPackage, videoUri);
    }

    /**
     * Same sequence on the 2D pair; Video2DPackage.swap also rewinds the player it hands to the
     * bottom package.
     */
    private void slideShow2DVideo(Uri videoUri) {
        mBottomVideo2DPackage.mPlayerView.setAlpha(0.f);
        mBottomVideo2DPackage.mPlayerView.bringToFront();
        mTopVideo2DPackage.swap(mBottomVideo2DPackage);
        playExoPlayer(mTopVideo2DPackage, videoUri);
    }

    /**
     * Unlike the video slides, the next slide is scheduled at once, after sSlideSpeed, whether or
     * not the bitmap has loaded.
     */
    void slideShowImage(Uri imageUri) {
        mBottomImageDepthView.bringToFront();
        // Swap the top and bottom image views
        DepthView swapper = mTopImageDepthView;
        mTopImageDepthView = mBottomImageDepthView;
        mBottomImageDepthView = swapper;

        // The new top starts transparent in front, so the previous image stays visible until the
        // bitmap arrives and fades in over 2000 ms.
        mTopImageDepthView.setAlpha(0.f);
        int stopCount = mStopCount;
        // Runs on the thread-pool executor, so loads can overlap when slides come faster than
        // images decode.
        new ImageBundleLoadingAsyncTask(
                mContext,
                imageUri,
                -1,
                -1,
                true,
                bitmap -> {
                    // An image that arrives after a stop is not shown.
                    if (stopCount != mStopCount)
                        return;
                    mTopImageDepthView.setBitmap(bitmap);
                    mTopImageDepthView.animate().alpha(1.f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // The backlight switches to 3D only after the fade completes.
                            requestBacklight(true);
                        }
                    }).start();
                }
        ).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mHandler.postDelayed(mShowNextRunnable, MainActivity.sSlideSpeed);
    }

    /**
     * Builds a progressive source for the URI and looks up cached metadata for the same file; the
     * video listener uses that metadata to size the textures, and the player listener schedules
     * the next slide and fades the view in. The URI must resolve to a file path, or requireNonNull
     * throws NullPointerException.
     */
    private void playExoPlayer(final VideoPackage videoPackage, final Uri videoUri) {
        String userAgent = Util.getUserAgent(mContext, mContext.getString(R.string.app_name));
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext, userAgent);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        String filePath = URIHelper.filePathFromUri(mContext, videoUri);
        Objects.requireNonNull(filePath);
        File file = new File(filePath);
        CompletableFuture<VideoMetadata> videoMetadata = VideoMetadataCache.getMetadata(mContext, file);
        if (videoPackage.mExoPlayer != null) {

            // Force the size of the video to correctly fill the depth view
            videoPackage.mExoPlayer.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    // Inside the lambda, this is still the VideoListener, so the removal below
                    // detaches this listener once the metadata is in hand.
                    videoMetadata.thenAccept(metadata -> {
                        int videoWidth = width;
                        videoPackage.mExoPlayer.removeVideoListener(this);
                        if (videoPackage instanceof Video3DPackage) {
                            // Example: a 1280x720 frame whose metadata has full_width false gives
                            // videoWidth 2560, so the depth-view buffer becomes 1280x720 and the
                            // Go4V buffer 2560x720; null metadata leaves the reported width.
                            if (metadata != null && !metadata.full_width) {
                                // If the video is side by side double the width
                                videoWidth *= 2;
                            }
                            ((Video3DPackage) videoPackage).mDepthViewSurfaceTexture.setDefaultBufferSize(videoWidth / 2, height);
                            // Only Go4V packages have this texture; for plain depth-view packages
                            // it stays null.
                            if (((Video3DPackage) videoPackage).mGo4VSurfaceTexture != null)
                                ((Video3DPackage) videoPackage).mGo4VSurfaceTexture.setDefaultBufferSize(videoWidth, height);
                        }
                    }).exceptionally(new ExceptionRaiser<>());
                }
            });

            videoPackage.mExoPlayer.prepare(mediaSource);
            videoPackage.mExoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The listener removes itself on the first ready state, so a later return to
                    // READY schedules no second slide. Example: a 20,000 ms clip schedules the
                    // next slide at 17,000 ms, so the next cross-fade starts in its last 3 s; a
                    // clip under 3 s gives a negative delay, which Handler treats as zero.
                    if (playbackState == Player.STATE_READY) {
                        videoPackage.mExoPlayer.removeListener(this);

                        // We'll start sliding once the video is loaded
                        mHandler.postDelayed(mShowNextRunnable, videoPackage.mExoPlayer.getDuration() - 3000);

                        // 3D views end their fade with the backlight in 3D, 2D player views with
                        // it in 2D.
                        if (videoPackage instanceof Video3DPackage) {
                            ((Video3DPackage) videoPackage).mDepthView.animate().alpha(1.f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    requestBacklight(true);
                                }
                            }).start();
                        } else {
                            ((Video2DPackage) videoPackage).mPlayerView.animate().alpha(1.f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    requestBacklight(false);
                                }
                            }).start();
                        }
                    }
                }
            });
        }
    }
}
