package com.pritavo.app;

import b0.l_2;

import com.pritavo.app.ui.FramePlayerScreenKt;

import d5.a_2;

import f5.o_2;

import s5.p_2;

/**
 * Holds the composable lambda that renders {@code FramePlayerScreen} as the activity content.
 */
public final class ComposableSingletons$MainActivityKt {

    /**
     * One shared instance; the composable lambda itself lives in the static field below.
     */
    public static final ComposableSingletons$MainActivityKt INSTANCE = new ComposableSingletons$MainActivityKt();

    private static p_2<l_2, Integer, o_2> mainContentLambda;

    public static o_2 mainContent(l_2 composer, int changed) {
        return mainContentBody(composer, changed);
    }

    /**
     * Always returns o_2.a, whether the body was skipped or rendered.
     */
    private static final o_2 mainContentBody(l_2 composer, int changed) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 0x3) == 0x2 && composer.p()) {
            composer.t();
        } else {
            FramePlayerScreenKt.FramePlayerScreen(composer, 0);
        }
        return o_2.a;
    }

    public final p_2<l_2, Integer, o_2> getLambda$1266557980$app() {
        return mainContentLambda;
    }

    static {
        a_2 body = new a_2();
        // The key 1266557980 is the same number as the getter's name suffix, and the lambda is
        // built once per class load.
        mainContentLambda = new j0.a_2(1266557980, body, false);
    }
}
