package com.mivorio.dev640283.app689867;

/**
 * Stand-in for the interstitial-ad manager, which is not rebuilt here: nothing listens for changes.
 */
public class InterstitialManager {

    public static void notifyChanged() {
    }
}
