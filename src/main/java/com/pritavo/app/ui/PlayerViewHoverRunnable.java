package com.pritavo.app.ui;

import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import j1.p_2;

/** Runnable on a view; {@code kind} 0 resets a PlayerView, otherwise it clears a pending hover exit. */
public final class PlayerViewHoverRunnable implements Runnable {
    public final int kind;
    public final ViewGroup target;

    /**
     * A variant of 0 expects a PlayerView target. Any other value expects a p_2, or run throws
     * ClassCastException.
     */
    public PlayerViewHoverRunnable(ViewGroup view, int variant) {
        kind = variant;
        target = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                FramePlayerScreenKt.resetPlayerView((PlayerView) target);
                return;
            default:
                {
                    p_2 composeView = (p_2) target;
                    // u0 is reset whether or not the stored event is then handled.
                    composeView.u0 = false;
                    MotionEvent hoverEvent = composeView.o0_3;
                    // 10 is MotionEvent.ACTION_HOVER_EXIT; the stored event goes to E only when it
                    // is still that exit.
                    if (hoverEvent.getActionMasked() == 10) composeView.E(hoverEvent);
                    else androidx.media3.common.u_2.c("The ACTION_HOVER_EXIT event was not cleared.");
                    return;
                }
        }
    }
}
