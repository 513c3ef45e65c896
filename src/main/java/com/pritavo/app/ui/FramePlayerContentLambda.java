package com.pritavo.app.ui;

import b0.l_2;

import s.u0_2;

import s5.q_2;

/** Composable lambda forwarding to the singleton content lambda of FramePlayerScreen. */
public final class FramePlayerContentLambda implements q_2 {
    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // The arguments are cast unchecked, so a wrong scope or composer type throws
        // ClassCastException.
        return ComposableSingletons$FramePlayerScreenKt.layerContent((u0_2) scope, (l_2) composer, (Integer) changed);
    }
}
