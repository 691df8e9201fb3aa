// Stand-in for the ads SDK's AdListener, which can't be had here: only the member the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when a shown interstitial is closed; the stand-in never shows one. */
    public void onAdClosed() {
    }
}
