package com.pritavo.app.ui;

import b0.l_2;

import n.k_2;

import s5.q_2;

/** Composable lambda forwarding to the singleton overlay lambda of FramePlayerScreen. */
public final class FramePlayerOverlayLambda implements q_2 {
    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // The arguments are cast unchecked, so a wrong scope or composer type throws
        // ClassCastException.
        return ComposableSingletons$FramePlayerScreenKt.overlayContent((k_2) scope, (l_2) composer, (Integer) changed);
    }
}
