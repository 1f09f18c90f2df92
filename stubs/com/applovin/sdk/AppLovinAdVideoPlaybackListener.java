// Stand-in for AppLovin's AppLovinAdVideoPlaybackListener: only the type of a show() argument the code passes as null.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
