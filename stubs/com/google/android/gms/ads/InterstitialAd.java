// Stand-in for the ads SDK's InterstitialAd, which can't be had here: only the members the app
// calls. No ad network is reachable, so no ad ever loads and the app always takes its no-ad path.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
