package com.facebook.ads;

import android.content.Context;

/** Stand-in for the Audience Network SDK: no ads, and never an ads process. */
public class AudienceNetworkAds {
    public static boolean isInAdsProcess(Context context) { return false; }
}
