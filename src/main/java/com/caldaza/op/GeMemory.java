/*
 * Forwards memory-trim levels to the native nativeTrim on the game's GL thread. onTrimMemory wraps
 * each level except TRIM_MEMORY_UI_HIDDEN in a new GeMemory and passes it to runOnGLThread on the
 * static game activity by reflection, and run then makes the native call.
 */
package com.caldaza.op;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

final class GeMemory implements ComponentCallbacks2, Runnable {
    static volatile boolean missing; // Set once the native trim method turns out to be missing
    static Activity game;

    final int level;

    GeMemory(int level) {
        this.level = level;
    }

    @Override
    public void onTrimMemory(int level) {
        Activity game = GeMemory.game;
        if (level == TRIM_MEMORY_UI_HIDDEN || game == null || missing) return;
        try {
            game.getClass().getMethod("runOnGLThread", Runnable.class).invoke(game, new GeMemory(level));
        } catch (Throwable ignored) {}
    }

    @Override
    public void onConfigurationChanged(Configuration config) {}

    @Override
    public void onLowMemory() {}

    public void run() {
        try {
            nativeTrim(level);
        } catch (UnsatisfiedLinkError error) {
            // Once the native method is found unlinked, later trim callbacks return early.
            missing = true;
        }
    }

    static native void nativeTrim(int level);
}
