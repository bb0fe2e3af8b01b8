package com.melvitec.birdsong.international;

/** When an interstitial's pending action runs: before the ad shows, right after, when it closes or when it completes. */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_COMPLETION = 3;

    private ActionTiming() {
    }
}
