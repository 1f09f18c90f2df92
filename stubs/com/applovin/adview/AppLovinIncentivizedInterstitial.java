// Stand-in for AppLovin's AppLovinIncentivizedInterstitial (rewarded video): no ad is ever available on this machine.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinIncentivizedInterstitial {
    /** The load error a no-fill gives: there is no ad to serve. */
    public static final int NO_FILL = 204;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    /** Loading always ends in a no-fill, reported on the main thread. */
    public void preload(AppLovinAdLoadListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.failedToReceiveAd(NO_FILL));
    }

    public boolean isAdReadyToDisplay() {
        return false;
    }

    public String getZoneId() {
        return null;
    }

    /** With no ad loaded nothing is shown, so no listener is called. */
    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
    }
}
