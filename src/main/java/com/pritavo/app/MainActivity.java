package com.pritavo.app;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.lifecycle.u0_2;
import androidx.lifecycle.v0_2;
import androidx.lifecycle.w0_2;
import androidx.lifecycle.x0_2;

import app.activity.i_2;

import f3.g_2;

import f5.o_2;

import j1.i1_2;

import o2.c0_2;
import o2.h0_2;
import o2.i0_2;
import o2.j0_2;

import s5.l_2;
import s5.p_2;

import z5.j_2;
import z5.n_2;

/**
 * The single activity shows FramePlayerScreen full screen. Screens hook key presses and resume
 * through the two listener properties.
 */
public final class MainActivity extends i_2 {

    private l_2<? super Integer, Boolean> keyEventListener;
    private s5.a_2<o_2> onResumeListener;

    public l_2<Integer, Boolean> getKeyEventListener() {
        // This unchecked cast holds because any listener accepting a supertype of Integer also
        // accepts Integer.
        return (l_2<Integer, Boolean>) keyEventListener;
    }

    public void setKeyEventListener(l_2<? super Integer, Boolean> kl) {
        keyEventListener = kl;
    }

    public s5.a_2<o_2> getOnResumeListener() {
        return onResumeListener;
    }

    public void setOnResumeListener(s5.a_2<o_2> ol) {
        onResumeListener = ol;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0x80 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the display stays awake while
        // this window shows.
        getWindow().addFlags(0x80);

        // Draw behind the system bars
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            c0_2.a(window, false);
        } else {
            View legacyDecorView = window.getDecorView();
            // 0x700 combines the LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN
            // flags; OR-ing keeps the flags already set.
            legacyDecorView.setSystemUiVisibility(legacyDecorView.getSystemUiVisibility() | 0x700);
        }

        // Hide the system bars with the controller matching the platform version
        Window controllerWindow = getWindow();
        View decorView = getWindow().getDecorView();
        o2.o_2 keyboardController = new o2.o_2(decorView);
        int sdkInt = Build.VERSION.SDK_INT;
        a3.a_2 controller;
        if (sdkInt >= 30) {
            controller = new j0_2(controllerWindow, keyboardController);
        } else if (sdkInt >= 26) {
            controller = new i0_2(controllerWindow, keyboardController);
        } else {
            controller = new h0_2(controllerWindow, keyboardController);
        }
        controller.d();
        controller.f();

        p_2<b0.l_2, Integer, o_2> content = ComposableSingletons$MainActivityKt.INSTANCE.getLambda$1266557980$app();
        ViewGroup.LayoutParams layoutParams = e.f_2.a;

        View firstChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .getChildAt(0);

        i1_2 composeView = firstChild instanceof i1_2
                ? (i1_2) firstChild
                : null;
        // If the content already holds a compose view, only its content is replaced; otherwise a
        // new view is created and attached.
        if (composeView != null) {
            composeView.setParentCompositionContext(null);
            composeView.setContent(content);
        } else {
            i1_2 newView = new i1_2(this);
            newView.setParentCompositionContext(null);
            newView.setContent(content);
            // Set the view tree owners before setting the content view so we don't miss
            // the view being added to the window
            View ownerView = getWindow().getDecorView();
            // Each owner tag is set only when no owner is found, so an owner already present is
            // never replaced.
            if (v0_2.a(ownerView) == null) ownerView.setTag(2131165347, this);
            if ((u0_2) j_2.j(j_2.k(n_2.i(ownerView, w0_2.d), x0_2.d)) == null) ownerView.setTag(2131165350, this);
            if ((f3.e_2) j_2.j(j_2.k(n_2.i(ownerView, f3.f_2.d), g_2.d)) == null)
                ownerView.setTag(2131165349, this);
            setContentView(newView, layoutParams);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A listener returning true consumes the key. When it returns false, or no listener is
        // set, default handling runs.
        if (keyEventListener != null && keyEventListener.invoke(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after super.onResume, and a null listener is skipped.
        if (onResumeListener != null) onResumeListener.invoke();
    }
}
