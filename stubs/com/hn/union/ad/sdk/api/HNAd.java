/*
 * Stand-in for the HN union SDK's ad (com.hn.union.*), which is not part of this project: no ad
 * network is asked. loadAd makes the ad ready on the main thread; a ready rewarded or full-screen
 * video plays at once (onAdShow, onAdReward, onAdDismissed) and one that is not ready fails.
 * Banner, feed and interstitial load on showAd; banner and feed are a plain coloured view in the
 * activity's content.
 * Callbacks come on the main thread; the lifecycle methods only log their call.
 */
package com.hn.union.ad.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;

public class HNAd {
    private static final String TAG = "HNAd";
    private final Activity activity;
    private final IHNAdListener listener;
    private final HNAdType type;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private View view;

    public HNAd(Activity activity, IHNAdListener listener, HNAdType type) {
        this.activity = activity;
        this.listener = listener;
        this.type = type;
    }

    public void loadAd(String id) {
        Log.i(TAG, type + " loadAd " + id);
        handler.post(() -> {
            ready = true;
            listener.onAdReady();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(String id) {
        Log.i(TAG, type + " showAd " + id);
        if (type == HNAdType.REWARDVIDEO || type == HNAdType.FULLVIDEO) {
            if (!ready) {
                handler.post(() -> listener.onAdFailed(new HNAdError(-1, "ad not ready")));
                return;
            }
            ready = false;
            handler.post(() -> {
                listener.onAdShow();
                listener.onAdReward();
                listener.onAdDismissed();
            });
            return;
        }
        if (type != HNAdType.INTERSTITIAL && view == null) {
            boolean banner = type == HNAdType.BANNER;
            float density = activity.getResources().getDisplayMetrics().density;
            view = new View(activity);
            view.setBackgroundColor(banner ? Color.BLUE : Color.GREEN);
            activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) ((banner ? 50 : 200) * density), banner ? Gravity.BOTTOM : Gravity.CENTER));
        }
        handler.post(() -> {
            ready = true;
            listener.onAdReady();
            listener.onAdShow();
            if (type == HNAdType.INTERSTITIAL) listener.onAdDismissed();
        });
    }

    public void setVisibility(boolean isShow) {
        if (view != null) view.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void onSaveInstanceState(Bundle outState) { Log.i(TAG, type + " onSaveInstanceState"); }
    public void onStart() { Log.i(TAG, type + " onStart"); }
    public void onRestart() { Log.i(TAG, type + " onRestart"); }
    public void onResume() { Log.i(TAG, type + " onResume"); }
    public void onPause() { Log.i(TAG, type + " onPause"); }
    public void onStop() { Log.i(TAG, type + " onStop"); }
    public void onDestroy() { Log.i(TAG, type + " onDestroy"); }
    public void onConfigurationChanged(Configuration newConfig) { Log.i(TAG, type + " onConfigurationChanged"); }
    public void onNewIntent(Intent intent) { Log.i(TAG, type + " onNewIntent"); }
}
