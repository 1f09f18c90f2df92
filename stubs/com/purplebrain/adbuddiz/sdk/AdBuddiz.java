// Stand-in for the AdBuddiz ad SDK: no ad is ever available on this machine.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public final class AdBuddiz {
    private AdBuddiz() {
    }

    /**
     * The key is dropped here; AdBuddiz itself needs it before ads can be fetched.
     */
    public static void setPublisherKey(String publisherKey) {
    }

    public static void cacheAds(Activity activity) {
    }

    /** There is no ad to show, so nothing appears. */
    public static void showAd(Activity activity) {
    }

    public static final class RewardedVideo {
        private static AdBuddizRewardedVideoDelegate delegate;

        private RewardedVideo() {
        }

        public static void setDelegate(AdBuddizRewardedVideoDelegate d) {
            delegate = d;
        }

        /** Fetching finds no video: the delegate hears didFail. */
        public static void fetch(Activity activity) {
            fail();
        }

        /** Nothing was fetched, so showing fails too. */
        public static void show(Activity activity) {
            fail();
        }

        private static void fail() {
            if (delegate != null)
                delegate.didFail(AdBuddizRewardedVideoError.NO_AD_AVAILABLE);
        }
    }
}
