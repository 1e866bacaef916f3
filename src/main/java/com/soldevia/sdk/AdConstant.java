/*
 * Holds the ad unit identifiers as compile-time string constants, one per ad format, with a second
 * id each for full-screen video and feed ads.
 */
package com.soldevia.sdk;

public class AdConstant {
    public static final String SPLASH_ID = ""; //开屏广告id
    public static final String INTERSTITIAL_ID = "";     // 插屏广告id
    public static final String REWARDVIDEO_ID = "1000009125";    // 激励视频广告id
    public static final String FULLVIDEO_ID = "1000009120";  // 全屏视频广告id
    public static final String FULLVIDEO_ID2 = "1000009181";  // 全屏视频广告id
    public static final String BANNER_ID = "";    // Banner广告id
    public static final String FEED_ID = "1000009121"; // 原生广告id
    public static final String FEED_ID2 = "1000009124"; // 原生广告id2

}
