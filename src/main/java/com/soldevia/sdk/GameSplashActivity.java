/*
 * Launch-screen activity that registers a listener for splash ad events, passes the game
 * activity's class name to the splash manager as the splash entry class, and then asks that
 * manager to show the ad. The listener and entry class are set on the shared manager singleton
 * before showSplash runs, so both are in place when the ad starts.
 */
package com.soldevia.sdk;

import android.os.Bundle;
import android.util.Log;

import com.hn.union.ad.sdk.api.HNSplashActivity;
import com.hn.union.ad.sdk.api.HNSplashMgr;
import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;
import com.elrador.cpp.AppActivity;

public class GameSplashActivity extends HNSplashActivity {
    private static final String TAG = "GameSplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置开屏事件回调
        HNSplashMgr.getInstance().createSplash(new IHNAdListener() {
            @Override
            public void onAdShow() {
                Log.i(TAG, "splash onAdShow");
            }

            @Override
            public void onAdFailed(HNAdError errorCode) {
                Log.i(TAG, "splash onAdFailed: " + errorCode.toString());
            }

            @Override
            public void onAdReady() {
                Log.i(TAG, "splash onAdReady");
            }

            @Override
            public void onAdClick() {
                Log.i(TAG, "splash onAdClick");
            }

            @Override
            public void onAdDismissed() {
                Log.i(TAG, "splash onAdDismissed");
            }

            @Override
            public void onAdReward() {
                Log.i(TAG, "splash onAdReward");
            }
        });
        HNSplashMgr.getInstance().setSplashEntryClsNm(AppActivity.class.getName());
        showSplash();
    }

    private void showSplash() {
        //显示开屏广告
        HNSplashMgr.getInstance().showSplash("");
    }
}
