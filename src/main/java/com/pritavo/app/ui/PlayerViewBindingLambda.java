package com.pritavo.app.ui;

import androidx.compose.runtime.MutableState;
import androidx.media3.ui.PlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Binds a PlayerView for VideoPlayer. */
public final class PlayerViewBindingLambda implements Function1<PlayerView, Unit> {
    public final String scaleMode;
    public final MutableState<PlayerView> playerState;

    public PlayerViewBindingLambda(MutableState<PlayerView> playerState, String scaleMode) {
        this.playerState = playerState;
        this.scaleMode = scaleMode;
    }

    @Override
    public Unit invoke(PlayerView playerView) {
        // The scale mode and state captured at construction are passed along unchanged with each
        // PlayerView.
        FramePlayerScreenKt.bindPlayerView(scaleMode, playerState, playerView);
        return Unit.INSTANCE;
    }
}
