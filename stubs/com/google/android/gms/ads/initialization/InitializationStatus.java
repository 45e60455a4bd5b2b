// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here): nothing is
// fetched or shown; an interstitial reports loaded on the main looper, and show() reports opened, then closed.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
