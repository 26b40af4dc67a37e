// Stand-in for the StartApp ad SDK (an ad service, not part of this app): only the members the
// app calls. It starts no ad service.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
