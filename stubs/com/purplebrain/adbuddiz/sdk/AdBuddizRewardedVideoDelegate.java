// Stand-in for AdBuddiz's AdBuddizRewardedVideoDelegate (ad stand-in: only didFail is ever called).
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizRewardedVideoDelegate {
    void didFetch();

    void didFail(AdBuddizRewardedVideoError error);

    void didComplete();

    void didNotComplete();
}
