// Stand-in for AdBuddiz's AdBuddizRewardedVideoError (ad stand-in).
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizRewardedVideoError {
    /**
     * Only this value exists here; AdBuddiz defines more.
     */
    NO_AD_AVAILABLE
}
