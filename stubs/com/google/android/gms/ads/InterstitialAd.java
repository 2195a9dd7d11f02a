/*
 * Stand-in for the mobile ads library, which is not rebuilt here: no ad server stands behind it.
 * loadAd loads a stand-in ad and tells the listener; d() says whether one is loaded; g() shows it
 * (a log line) and uses it up, so the next one must be loaded again.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (adListener != null) {
            adListener.a();
        }
    }

    public boolean d() {
        return loaded;
    }

    public void g() {
        if (loaded) {
            Log.i("InterstitialAd", "stand-in ad shown for " + adUnitId);
            loaded = false;
        }
    }
}
