package com.pritavo.app.ui;

import b0.l_2;

import s.u0_2;

import s5.q_2;

/** Composable lambda capturing a title and two flags for FramePlayerScreen. */
public final class FramePlayerFlagLambda implements q_2 {
    public final boolean muted;
    public final String title;
    public final boolean visible;

    public FramePlayerFlagLambda(String title, boolean muted, boolean visible) {
        this.muted = muted;
        this.title = title;
        this.visible = visible;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // This mirrors FramePlayerStateLambda but calls applyCropVideoOption; the argument order
        // is muted, title, visible, unlike the constructor.
        return FramePlayerScreenKt.applyCropVideoOption(
            muted,
            title,
            visible,
            (u0_2) scope,
            (l_2) composer,
            (Integer) changed
        );
    }
}
