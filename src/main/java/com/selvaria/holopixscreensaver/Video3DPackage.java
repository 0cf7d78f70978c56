/*
 * Groups a player with its depth view, the depth view's input texture and, for Go4V use, the
 * renderer and the texture it supplies to the player; these last two stay null in plain depth-view
 * packages.
 */
package com.selvaria.holopixscreensaver;

import android.graphics.SurfaceTexture;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.selvaria.depthview.DepthView;
import com.selvaria.go4v.Go4vSurfaceRenderer;

class Video3DPackage extends VideoPackage {
    DepthView mDepthView;
    SurfaceTexture mDepthViewSurfaceTexture;
    SurfaceTexture mGo4VSurfaceTexture;
    Go4vSurfaceRenderer mGo4vSurfaceRenderer;

    public Video3DPackage(SimpleExoPlayer exoPlayer, DepthView depthView, SurfaceTexture depthViewSurfaceTexture) {
        super(exoPlayer);

        mDepthView = depthView;
        mDepthViewSurfaceTexture = depthViewSurfaceTexture;
    }

    /**
     * Every field moves with the player, so the wiring made at setup (player output, view,
     * textures, renderer) travels as one unit and each package stays consistent.
     */
    @Override
    public void swap(VideoPackage videoPackage) {
        super.swap(videoPackage);
        Video3DPackage video3DPackage = (Video3DPackage) videoPackage;
        DepthView swapper = mDepthView;
        mDepthView = video3DPackage.mDepthView;
        video3DPackage.mDepthView = swapper;

        SurfaceTexture swapper2 = mGo4VSurfaceTexture;
        mGo4VSurfaceTexture = video3DPackage.mGo4VSurfaceTexture;
        video3DPackage.mGo4VSurfaceTexture = swapper2;

        SurfaceTexture swapper3 = mDepthViewSurfaceTexture;
        mDepthViewSurfaceTexture = video3DPackage.mDepthViewSurfaceTexture;
        video3DPackage.mDepthViewSurfaceTexture = swapper3;

        Go4vSurfaceRenderer swapper4 = mGo4vSurfaceRenderer;
        mGo4vSurfaceRenderer = video3DPackage.mGo4vSurfaceRenderer;
        video3DPackage.mGo4vSurfaceRenderer = swapper4;
    }
}
