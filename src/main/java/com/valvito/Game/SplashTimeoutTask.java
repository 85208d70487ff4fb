/*
 * A timer task that dismisses its splash screen when the scheduled delay expires.
 */
package com.valvito.Game;

import java.util.TimerTask;

public final class SplashTimeoutTask extends TimerTask {

    private final SplashScreen splash;

    SplashTimeoutTask(SplashScreen splash) {
        this.splash = splash;
    }

    public final void run() {
        splash.dismiss();
    }
}
