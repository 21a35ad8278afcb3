// Stand-in for the ad SDK's MobileAds (not served here): there is no ad network, so initialization
// never completes and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
