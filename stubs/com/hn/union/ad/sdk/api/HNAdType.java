/*
 * Stand-in for the HN union SDK's ad formats (com.hn.union.*): the SDK is not part of this project.
 */
package com.hn.union.ad.sdk.api;

public enum HNAdType {
    BANNER, INTERSTITIAL, REWARDVIDEO, FULLVIDEO, FEED
}
