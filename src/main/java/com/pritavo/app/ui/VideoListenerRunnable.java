package com.pritavo.app.ui;

import android.graphics.Typeface;

import j2.g_2;

/** Runnable posted by the VideoPlayer listener; {@code kind} selects the action. */
public final class VideoListenerRunnable implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * Kind 0 keeps the player state as its target, and run passes it to requestPlayerLayout.
     */
    public VideoListenerRunnable(b0.k1_2 playerState) {
        kind = 0;
        target = playerState;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                FramePlayerScreenKt$VideoPlayer$4$1$listener$1.requestPlayerLayout((b0.k1_2) target);
                return;
            default:
                throw null;
        }
    }

    public VideoListenerRunnable(g_2.b_2 listener, Typeface fallbackTypeface) {
        kind = 1;
        target = fallbackTypeface;
    }
}
