/*
 * Keeps the screen awake, draws edge to edge with the system bars hidden, and shows the player
 * screen through a composable lambda. Composable code can hook into the activity through two
 * callbacks that start out null and can be replaced at any time. onKeyDown asks the key callback
 * first and falls back to the default handling. onResume runs the resume callback only after the
 * activity has itself resumed.
 */
package com.pritavo.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;

import androidx.compose.runtime.Composer;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MainActivity extends ComponentActivity {

    /**
     * Asked about each key press first. A true result consumes the key, and null leaves every key
     * to the default handling.
     */
    private Function1<? super Integer, Boolean> keyEventListener;
    /**
     * Run after each resume. When it is null, nothing extra happens.
     */
    private Function0<Unit> onResumeListener;

    public Function1<Integer, Boolean> getKeyEventListener() {
        return (Function1<Integer, Boolean>) keyEventListener;
    }

    public void setKeyEventListener(Function1<? super Integer, Boolean> listener) {
        keyEventListener = listener;
    }

    public Function0<Unit> getOnResumeListener() {
        return onResumeListener;
    }

    public void setOnResumeListener(Function0<Unit> listener) {
        onResumeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display stays awake while this window shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Draw behind the system bars
        Window window = getWindow();
        // With false, content is laid out under the status and navigation bars, so the composable
        // content has to handle insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Hide the system bars; a swipe shows them for a while
        Window controllerWindow = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(controllerWindow, decorView);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // A swipe brings the bars back only for a while. They hide again without the app calling
        // hide a second time.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        Function2<Composer, Integer, Unit> content = ComposableSingletons$MainActivityKt.INSTANCE.getMainContentLambda();
        // A null parent composition makes this the root content of the window.
        ComponentActivityKt.setContent(this, null, content);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the callback returns false or is unset, the event goes on to ComponentActivity's own
        // onKeyDown.
        if (keyEventListener != null && keyEventListener.invoke(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running after super.onResume means the callback sees an activity that has already
        // resumed.
        if (onResumeListener != null) onResumeListener.invoke();
    }
}
