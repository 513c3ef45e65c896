package com.pritavo.app;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.pritavo.app.ui.FramePlayerScreenKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda that renders {@code FramePlayerScreen} as the activity content.
 */
public final class ComposableSingletons$MainActivityKt {

    /**
     * One shared instance; the composable lambda itself lives in the static field below.
     */
    public static final ComposableSingletons$MainActivityKt INSTANCE = new ComposableSingletons$MainActivityKt();

    private static Function2<Composer, Integer, Unit> mainContentLambda;

    public static Unit mainContent(Composer composer, int changed) {
        return mainContentBody(composer, changed);
    }

    /**
     * Always returns Unit.INSTANCE, whether the body was skipped or rendered.
     */
    private static final Unit mainContentBody(Composer composer, int changed) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0x3) == 0x2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            FramePlayerScreenKt.FramePlayerScreen(composer, 0);
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getMainContentLambda() {
        return mainContentLambda;
    }

    static {
        Function2<Composer, Integer, Unit> body = ComposableSingletons$MainActivityKt::mainContent;
        // The key 1266557980 is the key the composer knows this lambda by, and the lambda is
        // built once per class load.
        mainContentLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(1266557980, false, body);
    }
}
