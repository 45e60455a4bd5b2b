// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here): nothing is
// fetched or shown; an interstitial reports loaded on the main looper, and show() reports opened, then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The banner's place in a layout; it stays empty. */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing; the library fetches a banner and shows it in this view.
     */
    public void loadAd(AdRequest request) {
    }
}
