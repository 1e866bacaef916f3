/*
 * Hosts the game's native engine inside an Axmol activity and bridges it to the HNCUnionSDK login,
 * quit and ad services. onCreate initialises the SDK and builds seven HNAd objects once, only for
 * the task-root instance. It also publishes that instance in a static field that every static
 * entry point reaches through. Ad listener callbacks report outcomes back to native code through
 * the native methods, and reload video ads after they are dismissed. Each lifecycle callback is
 * forwarded to the SDK and to every ad that exists, and notification permission results and
 * notification taps are handed to LNM.
 */
package com.elrador.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.hn.union.ad.sdk.api.HNAd;
import com.hn.union.ad.sdk.api.HNAdType;
import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;
import com.hn.union.hnu.pub.HNCUnionSDK;
import com.hn.union.hnu.spg.intface.IHNELoginResultListener;
import com.hn.union.hnu.spg.intface.IHNQuitResultListener;
import com.hn.union.hnu.spg.model.UserInfo;
import com.elrador.axmolutils.LNM;
import com.elrador.mrsuper2.R;
import com.soldevia.sdk.AdConstant;

import org.axmol.lib.AxmolActivity;

public class AppActivity extends AxmolActivity {
    /**
     * Static handle used by every static method below. It is set in onCreate only for the
     * task-root instance, and after SDK initialisation but before initAd.
     */
    public static AppActivity mGameMainActivity;
    private static final String TAG = AppActivity.class.getSimpleName();

    /**
     * One HNAd per placement, created once in initAd and never reassigned. Each stays null if
     * onCreate returned early, which is why every use is null-checked.
     */
    private HNAd bannerAd;
    private HNAd interstitialAd;
    private HNAd rewardVideoAd;
    private HNAd fullVideoAd;
    private HNAd fullVideoAd2;
    private HNAd feedAd;
    private HNAd feedAd2;
    /**
     * Last visibility the game asked for, kept even while the ad is missing or not yet loaded.
     * onAdReady reapplies it, so a request made before the ad was ready is not lost.
     */
    private boolean mFeedIsShow = false;
    private boolean mBannerIsShow = false;
    private boolean mFeedIsShow2 = false;

    /**
     * Time in milliseconds of the last reload started by a show call on a not-ready ad, one value
     * per video ad. A value of 0 means no such reload has happened yet. These are static, so they
     * outlive the activity instance.
     */
    private static long mFullVideoTime = 0;
    private static long mRewardVideoTime = 0;
    private static long mFullVideoTime2 = 0;

    static {
        // Runs when the class is initialised, so the library is loaded before any native method
        // below can be invoked.
        System.loadLibrary("MrSuper2");
    }

    /**
     * Implemented in the native library. The ad listeners call them to tell the game whether a
     * reward or full-screen video finished (OverCall) or failed (OverCancel).
     */
    public native void rewardOverCall();
    public native void rewardOverCancel();
    public native void fullVideoOverCall();
    public native void fullVideoOverCancel();
    public native void fullVideo2OverCall();
    public native void fullVideo2OverCancel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);
        // LNM tracks the foreground from here, before the first onResume, so a notification
        // falling due in the background is posted.
        LNM.getInstance();
        // A second, non-root instance stops here, before SDK initialisation, before taking the
        // static handle and before initAd. Its ad fields stay null, and the lifecycle forwarding
        // below skips them.
        if (!isTaskRoot()) return;
        // On API 28 and later, lets the window draw into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        //SDK初始化入口
        HNCUnionSDK.onMainActivityCreate(this);
        mGameMainActivity = this;
        initAd();
    }


    /**
     * Each block runs only when its field is null, so a repeat call leaves existing ads alone. Ads
     * are only constructed here. The loading happens later through the load and show methods or
     * the dismissal callbacks.
     */
    public void initAd(){
        if (bannerAd == null) { //banner广告
            bannerAd = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "banner onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "banner onAdFailed: "+error.toString());
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "banner onAdReady");
                    // Applies the visibility stored by setBannerShow, which may have been
                    // requested before this banner was ready.
                    setBannerShow(mBannerIsShow);
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "banner onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "banner onAdDismissed");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "banner onAdReward");
                }
            }, HNAdType.BANNER);
        }

        if(interstitialAd == null){ //插屏广告
            interstitialAd = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "interstitial onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "interstitial onAdFailed: "+error.toString());
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "interstitial onAdReady");
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "interstitial onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "interstitial onAdDismissed");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "interstitial onAdReward");
                }
            }, HNAdType.INTERSTITIAL);
        }

        if (rewardVideoAd == null){ //激励视频广告
            rewardVideoAd = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "rewardVideo onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "rewardVideo onAdFailed: "+error.toString());
                    // A failed load or show is reported to native code as a cancel. A successful
                    // reward arrives separately through onAdReward.
                    rewardOverCancel();
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "rewardVideo onAdReady");
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "rewardVideo onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    // After the video closes, a reload is started so that the next
                    // showRewardVideoAd can find isReady true without going through its throttled
                    // reload.
                    Log.i(TAG, "rewardVideo onAdDismissed");
                    //激励视频播放完毕后再次加载广告
                    if(rewardVideoAd != null){
                        // Reloads the same placement used by loadRewardVideoAd and
                        // showRewardVideoAd so the next show finds a ready ad.
                        rewardVideoAd.loadAd(AdConstant.REWARDVIDEO_ID);
                    }

                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "rewardVideo onAdReward");
                    // Tells native code the reward was earned. It is independent of dismissal,
                    // which triggers the reload.
                    rewardOverCall();
                }
            }, HNAdType.REWARDVIDEO);
        }

        if (fullVideoAd == null){ //全屏视频广告
            fullVideoAd = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "fullVideo onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "fullVideo onAdFailed: "+error.toString());
                    // Failure is reported for the first full-screen video through its own native
                    // cancel method.
                    fullVideoOverCancel();
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "fullVideo onAdReady");
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "fullVideo onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "fullVideo onAdDismissed");
                    //全屏视频播放完毕后再次加载广告
                    if(fullVideoAd != null){
                        // Reloads the placement used by loadFullVideoAd and showFullVideoAd.
                        fullVideoAd.loadAd(AdConstant.FULLVIDEO_ID);
                    }
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "rewardVideo onAdReward");
                    // The completion callback for the first full-screen video goes to
                    // fullVideoOverCall.
                    fullVideoOverCall();
                }
            }, HNAdType.FULLVIDEO);
        }

        if (fullVideoAd2 == null){ //全屏视频广告
            fullVideoAd2 = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "fullVideo onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "fullVideo onAdFailed: "+error.toString());
                    // The second full-screen video has its own native pair, so the game can tell
                    // the two placements apart.
                    fullVideo2OverCancel();
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "fullVideo onAdReady");
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "fullVideo onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "fullVideo onAdDismissed");
                    //全屏视频播放完毕后再次加载广告
                    if(fullVideoAd2 != null){
                        // Reloads the placement used by loadFullVideoAd2 and showFullVideoAd2.
                        fullVideoAd2.loadAd(AdConstant.FULLVIDEO_ID2);
                    }
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "rewardVideo onAdReward");
                    // Completion of the second full-screen video goes to fullVideo2OverCall.
                    fullVideo2OverCall();
                }
            }, HNAdType.FULLVIDEO);
        }

        if(feedAd == null){
            feedAd = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "feed onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "feed onAdFailed: "+error.toString());
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "feed onAdReady");
                    // Applies the visibility last stored by setFeedShow once this feed ad has
                    // loaded.
                    setFeedShow(mFeedIsShow);
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "feed onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "feed onAdDismissed");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "feed onAdReward");
                }
            }, HNAdType.FEED);
        }

        if(feedAd2 == null){
            feedAd2 = new HNAd(this, new IHNAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "feed onAdShow");
                }

                @Override
                public void onAdFailed(HNAdError error) {
                    Log.i(TAG, "feed onAdFailed: "+error.toString());
                }

                @Override
                public void onAdReady() {
                    Log.i(TAG, "feed onAdReady");
                    // Applies the visibility last stored by setFeedShow2 once this second feed ad
                    // has loaded.
                    setFeedShow2(mFeedIsShow2);
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "feed onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "feed onAdDismissed");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "feed onAdReward");
                }
            }, HNAdType.FEED);
        }
    }

    /**
     * Shows the first feed placement. Whether it is visible is controlled separately through
     * setFeedShow and onAdReady.
     */
    public static void showFeedAd() {
        Log.i(TAG, "展示feed广告---->");
        if(mGameMainActivity.feedAd != null){
            mGameMainActivity.feedAd.showAd(AdConstant.FEED_ID);
        }
    }

    public static void showFeedAd2() {
        Log.i(TAG, "展示feed广告---->");
        if(mGameMainActivity.feedAd2 != null){
            mGameMainActivity.feedAd2.showAd(AdConstant.FEED_ID2);
        }
    }

    /**
     * The flag is stored before the null check, so a call made while the ad is absent still takes
     * effect at the next onAdReady.
     */
    public static void setFeedShow(boolean isShow){
        mGameMainActivity.mFeedIsShow = isShow;
        if(mGameMainActivity.feedAd != null){
            Log.i(TAG, "设置feed广告Visibility："+isShow);
            mGameMainActivity.feedAd.setVisibility(isShow);
        }
    }
    public static void setFeedShow2(boolean isShow){
        mGameMainActivity.mFeedIsShow2 = isShow;
        if(mGameMainActivity.feedAd2 != null){
            Log.i(TAG, "设置feed广告Visibility："+isShow);
            mGameMainActivity.feedAd2.setVisibility(isShow);
        }
    }

    /**
     * Starts a load without a throttle check and without updating mFullVideoTime.
     */
    public static void loadFullVideoAd(){
        if(mGameMainActivity.fullVideoAd != null){
            Log.i(TAG, "加载全屏视频广告---->");
            mGameMainActivity.fullVideoAd.loadAd(AdConstant.FULLVIDEO_ID);
        }
    }

    public static void loadFullVideoAd2(){
        if(mGameMainActivity.fullVideoAd2 != null){
            Log.i(TAG, "加载全屏视频广告---->");
            mGameMainActivity.fullVideoAd2.loadAd(AdConstant.FULLVIDEO_ID2);
        }
    }

    /**
     * Shows the ad if it is loaded. Otherwise it starts a reload, at most once per 3000 ms, and
     * the current request is not shown later on its own.
     */
    public static void showFullVideoAd() {
        if(mGameMainActivity.fullVideoAd != null) {
            if (mGameMainActivity.fullVideoAd.isReady()) {
                Log.i(TAG, "展示全屏视频广告...");
                mGameMainActivity.fullVideoAd.showAd(AdConstant.FULLVIDEO_ID);
            } else {
                Log.i(TAG, "full video ad is not ready");
                long time = System.currentTimeMillis();
                // Example: at the first call mFullVideoTime is 0, so it loads and stores t. A call
                // at t+1200 is skipped. A call at exactly t+3000 is also skipped because the test
                // is strict. A call at t+3500 loads again.
                if (0 == mFullVideoTime || time - mFullVideoTime > 3000) {
                    mFullVideoTime = time;
                    mGameMainActivity.fullVideoAd.loadAd(AdConstant.FULLVIDEO_ID);
                }
            }
        }
    }

    /**
     * Same flow as showFullVideoAd, with its own timestamp, so throttling one full-screen
     * placement never delays the other.
     */
    public static void showFullVideoAd2() {
        if(mGameMainActivity.fullVideoAd2 != null) {
            if (mGameMainActivity.fullVideoAd2.isReady()) {
                Log.i(TAG, "展示全屏视频广告...");
                mGameMainActivity.fullVideoAd2.showAd(AdConstant.FULLVIDEO_ID2);
            } else {
                Log.i(TAG, "full video ad is not ready");
                long time = System.currentTimeMillis();
                if (0 == mFullVideoTime2 || time - mFullVideoTime2 > 3000) {
                    mFullVideoTime2 = time;
                    mGameMainActivity.fullVideoAd2.loadAd(AdConstant.FULLVIDEO_ID2);
                }
            }
        }
    }

    /**
     * Starts a reward video load without touching mRewardVideoTime.
     */
    public static void loadRewardVideoAd(){
        if(mGameMainActivity.rewardVideoAd != null){
            Log.i(TAG, "加载激励视频广告---->");
            mGameMainActivity.rewardVideoAd.loadAd(AdConstant.REWARDVIDEO_ID);
        }
    }

    /**
     * Shows the reward video if ready, or starts a reload throttled to once per 3000 ms by
     * mRewardVideoTime. A not-ready call invokes neither native callback here.
     */
    public static void showRewardVideoAd() {
        if(mGameMainActivity.rewardVideoAd != null) {
            if (mGameMainActivity.rewardVideoAd.isReady()) {
                Log.i(TAG, "展示激励视频广告...");
                mGameMainActivity.rewardVideoAd.showAd(AdConstant.REWARDVIDEO_ID);
            } else {
                Log.i(TAG, "reward video ad is not ready");
                long time = System.currentTimeMillis();
                if (0 == mRewardVideoTime || time - mRewardVideoTime > 3000) {
                    mRewardVideoTime = time;
                    mGameMainActivity.rewardVideoAd.loadAd(AdConstant.REWARDVIDEO_ID);
                }
            }
        }
    }


    /**
     * Unlike the video methods, there is no readiness check or reload throttle. The request goes
     * straight to showAd.
     */
    public static void showInterstitialAd() {
        if(mGameMainActivity.interstitialAd != null){
            Log.i(TAG, "展示插屏---->");
            mGameMainActivity.interstitialAd.showAd("");
        }
    }

    /**
     * Visibility is not changed here. onAdReady applies the stored flag once the banner is ready.
     */
    public static void showBanner() {
        if(mGameMainActivity.bannerAd != null){
            Log.i(TAG, "展示banner---->");
            mGameMainActivity.bannerAd.showAd("");
        }
    }

    /**
     * Stores the flag first, so a call made before the banner exists or loads is reapplied in
     * onAdReady.
     */
    public static void setBannerShow(boolean isShow){
        mGameMainActivity.mBannerIsShow = isShow;
        if(mGameMainActivity.bannerAd != null){
            Log.i(TAG, "设置banner广告Visibility："+isShow);
            mGameMainActivity.bannerAd.setVisibility(isShow);
        }
    }


    /**
     * Forwards the same bundle to each existing ad after the base class has saved its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(bannerAd != null) bannerAd.onSaveInstanceState(savedInstanceState);
        if(interstitialAd != null) interstitialAd.onSaveInstanceState(savedInstanceState);
        if(rewardVideoAd != null) rewardVideoAd.onSaveInstanceState(savedInstanceState);
        if(fullVideoAd != null) fullVideoAd.onSaveInstanceState(savedInstanceState);
        if(fullVideoAd2 != null) fullVideoAd2.onSaveInstanceState(savedInstanceState);
        if(feedAd != null) feedAd.onSaveInstanceState(savedInstanceState);
        if(feedAd2 != null) feedAd2.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Base class first, then the SDK, then each existing ad. onRestart, onResume, onPause, onStop
     * and onConfigurationChanged follow the same order.
     */
    @Override
    protected void onStart() {
        super.onStart();
        HNCUnionSDK.onStart(this);

        if(bannerAd != null) bannerAd.onStart();
        if(interstitialAd != null) interstitialAd.onStart();
        if(rewardVideoAd != null) rewardVideoAd.onStart();
        if(fullVideoAd != null) fullVideoAd.onStart();
        if(fullVideoAd2 != null) fullVideoAd2.onStart();
        if(feedAd != null) feedAd.onStart();
        if(feedAd2 != null) feedAd2.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HNCUnionSDK.onRestart(this);

        if(bannerAd != null) bannerAd.onRestart();
        if(interstitialAd != null) interstitialAd.onRestart();
        if(rewardVideoAd != null) rewardVideoAd.onRestart();
        if(fullVideoAd != null) fullVideoAd.onRestart();
        if(feedAd != null) feedAd.onRestart();
        if(fullVideoAd2 != null) fullVideoAd2.onRestart();
        if(feedAd2 != null) feedAd2.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HNCUnionSDK.onResume(this);

        if(bannerAd != null) bannerAd.onResume();
        if(interstitialAd != null) interstitialAd.onResume();
        if(rewardVideoAd != null) rewardVideoAd.onResume();
        if(fullVideoAd != null) fullVideoAd.onResume();
        if(feedAd != null) feedAd.onResume();
        if(fullVideoAd2 != null) fullVideoAd2.onResume();
        if(feedAd2 != null) feedAd2.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HNCUnionSDK.onPause(this);

        if(bannerAd != null) bannerAd.onPause();
        if(interstitialAd != null) interstitialAd.onPause();
        if(rewardVideoAd != null) rewardVideoAd.onPause();
        if(fullVideoAd != null) fullVideoAd.onPause();
        if(feedAd != null) feedAd.onPause();
        if(fullVideoAd2 != null) fullVideoAd2.onPause();
        if(feedAd2 != null) feedAd2.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HNCUnionSDK.onStop(this);

        if(bannerAd != null) bannerAd.onStop();
        if(interstitialAd != null) interstitialAd.onStop();
        if(rewardVideoAd != null) rewardVideoAd.onStop();
        if(fullVideoAd != null) fullVideoAd.onStop();
        if(feedAd != null) feedAd.onStop();
        if(fullVideoAd2 != null) fullVideoAd2.onStop();
        if(feedAd2 != null) feedAd2.onStop();
    }

    /**
     * Runs in reverse order to the other callbacks: ads are destroyed first, then the SDK, and
     * super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        if(bannerAd != null) bannerAd.onDestroy();
        if(interstitialAd != null) interstitialAd.onDestroy();
        if(rewardVideoAd != null) rewardVideoAd.onDestroy();
        if(fullVideoAd != null) fullVideoAd.onDestroy();
        if(feedAd != null) feedAd.onDestroy();
        if(fullVideoAd2 != null) fullVideoAd2.onDestroy();
        if(feedAd2 != null) feedAd2.onDestroy();
        HNCUnionSDK.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HNCUnionSDK.onConfigurationChanged(this, newConfig);

        if(bannerAd != null) bannerAd.onConfigurationChanged(newConfig);
        if(interstitialAd != null) interstitialAd.onConfigurationChanged(newConfig);
        if(rewardVideoAd != null) rewardVideoAd.onConfigurationChanged(newConfig);
        if(fullVideoAd != null) fullVideoAd.onConfigurationChanged(newConfig);
        if(feedAd != null) feedAd.onConfigurationChanged(newConfig);
        if(fullVideoAd2 != null) fullVideoAd2.onConfigurationChanged(newConfig);
        if(feedAd2 != null) feedAd2.onConfigurationChanged(newConfig);
    }

    /**
     * Only the SDK receives activity results. The ads are not given them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HNCUnionSDK.onActivityResult(this, requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // request code used for the notification permission
        if (requestCode == LNM.REQUEST_CODE) {
            // An empty results array, as for a cancelled request, counts as not granted.
            boolean granted =
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            LNM.cDRP(granted);
        }
        // Every request code, including LNM.REQUEST_CODE, is still forwarded to the union SDK.
        HNCUnionSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap while the activity is running arrives here instead of onCreate. Its
        // bundle goes to LNM before the SDK and the ads see the intent.
        if (intent.hasExtra(LNM.BUNDLE_NOTIFICATION_KEY)) {
            LNM.getInstance().didClickNotification(intent.getBundleExtra(LNM.BUNDLE_NOTIFICATION_KEY));
        }
        HNCUnionSDK.onNewIntent(this, intent);
        if(bannerAd != null) bannerAd.onNewIntent(intent);
        if(interstitialAd != null) interstitialAd.onNewIntent(intent);
        if(rewardVideoAd != null) rewardVideoAd.onNewIntent(intent);
        if(fullVideoAd != null) fullVideoAd.onNewIntent(intent);
        if(feedAd != null) feedAd.onNewIntent(intent);
        if(fullVideoAd2 != null) fullVideoAd2.onNewIntent(intent);
        if(feedAd2 != null) feedAd2.onNewIntent(intent);
    }

    /**
     * Static so it can be called without an activity instance, and it returns the resource id of
     * the small notification icon.
     */
    public static int getSmallIcon() {
        return R.drawable.ic_stat_notification_icon;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //退出
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "调用退出接口---->");
            HNCUnionSDK.quit(this, new IHNQuitResultListener() {
                @Override
                public void onQuit() {
                    // On confirmation, the activity finishes and the process is then killed, so no
                    // further code of the app runs.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

                @Override
                public void onCancel() {
                    //用户取消退出，游戏继续即可
                }
            });
            return true;
        }
        return super.dispatchKeyEvent(event);
    }




    /**
     * The result is only logged. Neither outcome is passed to native code.
     */
    public static void login(){
        HNCUnionSDK.login(mGameMainActivity, new IHNELoginResultListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                Log.i(TAG, "login onSuccess ");
                if (userInfo != null) {
                    Log.i(TAG, userInfo.toString());
                }
            }

            @Override
            public void onFailure(String errMsg) {
                Log.i(TAG, "login onFailure errMsg=" + errMsg);
            }
        });
    }

    /**
     * Returns the SDK's channel id string unchanged.
     */
    public static String getChannelId(){
        return HNCUnionSDK.getChannelId();
    }


    /**
     * Passes the index straight to the SDK.
     */
    public static void clickGameView(int selectIndex){
        HNCUnionSDK.clickGameView(selectIndex);
    }

    public static void jumpToComment(Activity activity){
        HNCUnionSDK.jumpToComment(activity);
    }

    /**
     * Values live in the private preferences file "userVideoData". commit writes synchronously on
     * the calling thread, and its boolean result is ignored.
     */
    public static void setKeyValueDefaults(String key, String value) {
        //初始化SharedPreferences
        SharedPreferences sharedPreferences = mGameMainActivity.getSharedPreferences("userVideoData", Context.MODE_PRIVATE);
        //获取编辑器
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //存储数据
        editor.putString(key, value);
        //提交
        editor.commit();
    }

    public static String getKeyValueDefaults(String key, String defaultString) {
        //初始化SharedPreferences
        SharedPreferences sharedPreferences = mGameMainActivity.getSharedPreferences("userVideoData", Context.MODE_PRIVATE);
        // Reads from the same "userVideoData" file that setKeyValueDefaults writes. It returns
        // defaultString when the key has never been stored.
        return sharedPreferences.getString(key, defaultString);
    }



}
