/*
 * Base for a swappable pair of players: swap exchanges only the player, and subclasses extend it
 * to move their views and textures along with it.
 */
package com.selvaria.holopixscreensaver;

import com.google.android.exoplayer2.SimpleExoPlayer;

abstract class VideoPackage {
    SimpleExoPlayer mExoPlayer;

    VideoPackage(SimpleExoPlayer exoPlayer) {
        mExoPlayer = exoPlayer;
    }

    public void swap(VideoPackage videoPackage) {
        SimpleExoPlayer swapper = mExoPlayer;
        mExoPlayer = videoPackage.mExoPlayer;
        videoPackage.mExoPlayer = swapper;
    }
}
