// Stand-in for Google Play services' full-screen ad, which the registry does not serve: it never
// loads, so there is never anything to show.
package com.google.android.gms.ads;

public class InterstitialAd {
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
