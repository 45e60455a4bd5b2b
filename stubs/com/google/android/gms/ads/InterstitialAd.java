// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here): nothing is
// fetched or shown; an interstitial reports loaded on the main looper (or, with the system property
// stub.ads=nofill, that it failed to load), and show() reports opened, then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener = new AdListener() {};
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The ad unit id is never checked here; the library's loadAd throws when none was set.
     */
    public void loadAd(AdRequest request) {
        if ("nofill".equals(System.getProperty("stub.ads"))) {
            main.post(() -> adListener.onAdFailedToLoad(new LoadAdError()));
            return;
        }
        main.post(() -> {
            loaded = true;
            adListener.onAdLoaded();
        });
    }

    /** Shows a loaded ad once: opened, then closed. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            adListener.onAdOpened();
            adListener.onAdClosed();
        });
    }
}
