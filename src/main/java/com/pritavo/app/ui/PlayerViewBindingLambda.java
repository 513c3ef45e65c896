package com.pritavo.app.ui;

import androidx.media3.ui.PlayerView;

import s5.l_2;

/** Binds a PlayerView for VideoPlayer. */
public final class PlayerViewBindingLambda implements l_2 {
    public final String playerKey;
    public final b0.k1_2 playerState;

    public PlayerViewBindingLambda(b0.k1_2 playerState, String playerKey) {
        this.playerState = playerState;
        this.playerKey = playerKey;
    }

    @Override
    public Object invoke(Object playerView) {
        // The key and state captured at construction are passed along unchanged with each
        // PlayerView.
        return FramePlayerScreenKt.bindPlayerView(playerKey, playerState, (PlayerView) playerView);
    }
}
