/* Stand-in for the ad service's SDK: it lets the app start, and loads and shows no ad. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
