// Stand-in for the Google Mobile Ads SDK (not served here); it serves no ads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
