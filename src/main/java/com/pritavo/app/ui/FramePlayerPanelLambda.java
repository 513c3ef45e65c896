/*
 * Row content for FramePlayerScreen. It stores a flag and a toggle state, and each invocation
 * forwards them, with the row scope, composer and change mask, to ClockToggleLabel.
 */
package com.pritavo.app.ui;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Composable lambda capturing a flag and a toggle state for FramePlayerScreen. */
public final class FramePlayerPanelLambda implements Function3<Object, Object, Object, Object> {
    public final boolean visible;
    public final MutableState<Boolean> playerState;

    public FramePlayerPanelLambda(MutableState<Boolean> playerState, boolean visible) {
        this.playerState = playerState;
        this.visible = visible;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // The arguments arrive as Object and are cast. A wrong type throws ClassCastException, and
        // a null change mask fails when it is unboxed.
        FramePlayerScreenKt.ClockToggleLabel(
            visible,
            playerState,
            (RowScope) scope,
            (Composer) composer,
            (Integer) changed
        );
        return Unit.INSTANCE;
    }
}
