// Stand-in for AppLovin's AppLovinAdLoadListener (ad stand-in: only failedToReceiveAd is ever called).
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
