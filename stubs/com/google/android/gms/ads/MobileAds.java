/* Stand-in for the ad service's SDK: it lets the app start, and loads and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
