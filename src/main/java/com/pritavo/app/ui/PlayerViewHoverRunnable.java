package com.pritavo.app.ui;

import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

/** Runnable on a view; {@code kind} 0 resets a PlayerView. */
public final class PlayerViewHoverRunnable implements Runnable {
    public final int kind;
    public final ViewGroup target;

    /**
     * A variant of 0 expects a PlayerView target.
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
                throw null;
        }
    }
}
