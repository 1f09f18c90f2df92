// Stand-in for AppLovin's AppLovinAd: never made, since the ad stand-in has no ad.
package com.applovin.sdk;

public interface AppLovinAd {
}
