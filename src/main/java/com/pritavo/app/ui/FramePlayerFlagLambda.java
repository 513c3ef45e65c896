package com.pritavo.app.ui;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Composable lambda capturing a title and two flags for FramePlayerScreen. */
public final class FramePlayerFlagLambda implements Function3<Object, Object, Object, Object> {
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
        // This mirrors FramePlayerStateLambda but calls StorageOptionLabel; the argument order
        // is muted, title, visible, unlike the constructor.
        FramePlayerScreenKt.StorageOptionLabel(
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
