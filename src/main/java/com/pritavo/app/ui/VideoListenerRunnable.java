/*
 * When run, asks VideoPlayerListener to request a layout for the PlayerView held in the captured
 * state. The only constructor sets kind to 0, so run always takes the first branch.
 */
package com.pritavo.app.ui;

import androidx.compose.runtime.MutableState;
import androidx.media3.ui.PlayerView;

/** Runnable posted by the VideoPlayer listener; {@code kind} selects the action. */
public final class VideoListenerRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public VideoListenerRunnable(MutableState<PlayerView> playerState) {
        kind = 0;
        target = playerState;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0:
                // The cast to MutableState is unchecked, so it trusts that the constructor stored
                // a state.
                VideoPlayerListener.requestPlayerLayout((MutableState<PlayerView>) target);
                return;
            default:
                throw null;
        }
    }
}
