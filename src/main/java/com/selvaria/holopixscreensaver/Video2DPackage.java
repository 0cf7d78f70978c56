/*
 * Pairs a player with the PlayerView bound to it. The binding is made once in the constructor, so
 * swap exchanges both fields together to keep each view with its own player, then rewinds the
 * player now held by the other package.
 */
package com.selvaria.holopixscreensaver;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

class Video2DPackage extends VideoPackage {
    PlayerView mPlayerView;

    Video2DPackage(SimpleExoPlayer exoPlayer, PlayerView playerView) {
        super(exoPlayer);

        mPlayerView = playerView;
        mPlayerView.setPlayer(exoPlayer);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void swap(VideoPackage videoPackage) {
        super.swap(videoPackage);
        Video2DPackage video2DPackage = (Video2DPackage) videoPackage;
        PlayerView swapper = mPlayerView;
        mPlayerView = video2DPackage.mPlayerView;
        video2DPackage.mPlayerView = swapper;

        video2DPackage.mExoPlayer.seekTo(0);
    }
}
