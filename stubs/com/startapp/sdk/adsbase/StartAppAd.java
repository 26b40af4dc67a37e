// Stand-in for the StartApp ad SDK (an ad service, not part of this app): only the members the
// app calls. It shows no splash and no ad.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
    }
}
