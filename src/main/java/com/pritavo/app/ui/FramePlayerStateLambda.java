package com.pritavo.app.ui;

import b0.l_2;

import s.u0_2;

import s5.q_2;

/** Composable lambda capturing a title and two flags for FramePlayerScreen. */
public final class FramePlayerStateLambda implements q_2 {
    public final boolean muted;
    public final String title;
    public final boolean visible;

    public FramePlayerStateLambda(String title, boolean muted, boolean visible) {
        this.muted = muted;
        this.title = title;
        this.visible = visible;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // The constructor takes title first, but this call passes muted first; keep both orders in
        // step when editing.
        return FramePlayerScreenKt.applyCropVideoOptionAlt(
            muted,
            title,
            visible,
            (u0_2) scope,
            (l_2) composer,
            (Integer) changed
        );
    }
}
