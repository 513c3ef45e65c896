package com.pritavo.app.ui;

import s5.l_2;

import t0.h0_2;

/** Single-argument callback; {@code kind} selects whether it updates the player state or runs a task. */
public final class FramePlayerCallbackFunction implements l_2 {
    public final int kind;
    public final Object target;

    public FramePlayerCallbackFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke(Object argument) {
        // Kind 0 treats target as the player state and the argument as h0_2. Any other kind
        // ignores the argument and invokes target as a task.
        switch (kind) {
            case 0:
                return FramePlayerScreenKt.applyStateToHost(
                    ((b0.k1_2) target),
                    (h0_2) argument
                );
            default:
                {
                    s5.a_2 task = (s5.a_2) target;
                    return task.invoke();
                }
        }
    }
}
