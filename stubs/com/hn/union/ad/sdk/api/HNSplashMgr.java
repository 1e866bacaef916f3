/*
 * Stand-in for the HN union SDK's splash manager (com.hn.union.*): there is no splash ad, so
 * showSplash reports it dismissed, starts the entry activity and finishes the splash activity.
 */
package com.hn.union.ad.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hn.union.ad.sdk.platform.IHNAdListener;

public class HNSplashMgr {
    private static HNSplashMgr instance;
    Activity activity;
    private IHNAdListener listener;
    private String entryClassName;

    public static HNSplashMgr getInstance() {
        if (instance == null) {
            instance = new HNSplashMgr();
        }
        return instance;
    }

    public void createSplash(IHNAdListener listener) {
        this.listener = listener;
    }

    public void setSplashEntryClsNm(String className) {
        entryClassName = className;
    }

    public void showSplash(String id) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onAdDismissed();
            activity.startActivity(new Intent().setClassName(activity, entryClassName));
            activity.finish();
        });
    }
}
