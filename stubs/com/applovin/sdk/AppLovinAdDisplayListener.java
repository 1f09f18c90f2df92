// Stand-in for AppLovin's AppLovinAdDisplayListener (ad stand-in: never called, no ad is shown).
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
