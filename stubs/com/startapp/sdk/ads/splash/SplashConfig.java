// Stand-in for the StartApp ad SDK (an ad service, not part of this app): only the members the
// app calls. It keeps the splash settings it is given; nothing shows them.
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme {
        USER_DEFINED
    }

    private Theme theme;
    private int customScreen;

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public SplashConfig setCustomScreen(int layout) {
        this.customScreen = layout;
        return this;
    }
}
