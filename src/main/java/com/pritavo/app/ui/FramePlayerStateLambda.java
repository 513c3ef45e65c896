/*
 * Row content for FramePlayerScreen. It stores a title and two flags, and each invocation forwards
 * them, with the row scope, composer and change mask, to OptionLabel.
 */
package com.pritavo.app.ui;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Composable lambda capturing a title and two flags for FramePlayerScreen. */
public final class FramePlayerStateLambda implements Function3<Object, Object, Object, Object> {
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
        // The order here is muted, title, visible, not the constructor's title, muted, visible.
        // The Object arguments are cast, so a wrong type throws.
        FramePlayerScreenKt.OptionLabel(
            muted,
            title,
            visible,
            (RowScope) scope,
            (Composer) composer,
            (Integer) changed
        );
        return Unit.INSTANCE;
    }
}
