package com.mivorio.dev640283.app689867;

/**
 * States of an interstitial ad, as returned by InterstitialHelperBase.getState().
 */
public final class InterstitialState {
    /**
     * Plain int constants; getState() returns one of these four values.
     */
    public static final int UNAVAILABLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWN = 3;

    private InterstitialState() {
    }
}
