// Stand-in for the StartApp ad SDK (an ad service, not part of this app): only the members the
// app calls. Nothing shows a splash.
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme {
        USER_DEFINED
    }

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setCustomScreen(int layout) {
        return this;
    }
}
