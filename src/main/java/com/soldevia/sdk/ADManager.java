/*
 * Static entry point that asks the game activity to preload a reward video ad.
 */
package com.soldevia.sdk;

import com.elrador.cpp.AppActivity;

public class ADManager {
    public static void PreloadAd(){

        AppActivity.loadRewardVideoAd();
    }
}
