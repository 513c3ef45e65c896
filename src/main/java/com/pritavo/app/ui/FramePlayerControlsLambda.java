package com.pritavo.app.ui;

import b0.l_2;

import s.u0_2;

import s5.q_2;

/** Composable lambda capturing a flag and the player state for FramePlayerScreen. */
public final class FramePlayerControlsLambda implements q_2 {
    public final boolean visible;
    public final b0.k1_2 playerState;

    public FramePlayerControlsLambda(b0.k1_2 playerState, boolean visible) {
        this.playerState = playerState;
        this.visible = visible;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // The flag goes ahead of the state here, the reverse of the constructor's order.
        return FramePlayerScreenKt.applyVideoStateNine(
            visible,
            playerState,
            (u0_2) scope,
            (l_2) composer,
            (Integer) changed
        );
    }
}
