/*
 * Exercises the ad entry points of AppActivity on a launched game. It counts the ad SDK's "loadAd"
 * log lines per placement ID with logs(tag, text), and the native callbacks recorded by Natives.
 * The tests cover several behaviours: a show after a load rewards or closes through the
 * placement's own native and starts a new load, and a show of a video that is not ready loads at
 * most once per 3000 ms. A failed show cancels through its own native. Feed and banner flags set
 * before their view is ready are applied once it is, and at once afterwards.
 */
package com.elrador.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.elrador.GameTest;
import com.elrador.Natives;
import com.hn.union.ad.sdk.api.HNAd;
import com.soldevia.sdk.ADManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The ads, through AppActivity's static entry points on a launched game. */
public class AdsTest extends GameTest {

    /**
     * Children are counted from the start of the content frame; the tests expect the ad views at
     * indices 1 and 2.
     */
    private static View contentChild(AppActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
    }

    @Test
    public void preloadedRewardedVideoRewardsTheGameOnceAndLoadsAgain() {
        launch();
        ADManager.PreloadAd();
        // Lets the preload finish, so the show below finds the video ready.
        idle();
        AppActivity.showRewardVideoAd();
        idle();

        assertEquals(1, Natives.of("rewardOverCall").size());
        // Two loads for the placement: the preload and the reload that follows the finished show.
        assertEquals(2, logs("HNAd", "REWARDVIDEO loadAd 1000009125"));
        AppActivity.showRewardVideoAd();
        idle();
        // The second show works without another preload because of that reload.
        assertEquals(2, Natives.of("rewardOverCall").size());
    }

    @Test
    public void fullScreenVideosCallBackEachThroughItsOwnNatives() {
        launch();
        AppActivity.loadFullVideoAd();
        AppActivity.loadFullVideoAd2();
        idle();
        AppActivity.showFullVideoAd();
        idle();
        assertEquals(1, Natives.of("fullVideoOverCall").size());
        // Showing the first full-screen video must leave the second one's native untouched.
        assertEquals(0, Natives.of("fullVideo2OverCall").size());

        AppActivity.showFullVideoAd2();
        idle();
        assertEquals(1, Natives.of("fullVideo2OverCall").size());
        assertEquals(2, logs("HNAd", "FULLVIDEO loadAd 1000009120"));
        // Each placement loads twice: the explicit load and the reload after its show.
        assertEquals(2, logs("HNAd", "FULLVIDEO loadAd 1000009181"));
    }

    @Test
    public void aVideoThatIsNotReadyLoadsAtMostOnceInThreeSecondsPerPlacement() {
        launch();
        AppActivity.showRewardVideoAd();
        AppActivity.showFullVideoAd();
        AppActivity.showFullVideoAd2();
        // With nothing loaded, each show starts one load at once, logged without idling.
        assertEquals(1, logs("HNAd", "REWARDVIDEO loadAd 1000009125"));
        assertEquals(1, logs("HNAd", "FULLVIDEO loadAd 1000009120"));
        assertEquals(1, logs("HNAd", "FULLVIDEO loadAd 1000009181"));

        // At exactly 3000 ms the window has not passed, so the shows below must add no load.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        AppActivity.showRewardVideoAd();
        AppActivity.showFullVideoAd();
        assertEquals(1, logs("HNAd", "REWARDVIDEO loadAd 1000009125"));
        assertEquals(1, logs("HNAd", "FULLVIDEO loadAd 1000009120"));

        // At 3001 ms the next show of each placement loads again, making two.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        AppActivity.showRewardVideoAd();
        AppActivity.showFullVideoAd();
        assertEquals(2, logs("HNAd", "REWARDVIDEO loadAd 1000009125"));
        assertEquals(2, logs("HNAd", "FULLVIDEO loadAd 1000009120"));
        // The looper never ran, so no load completed and no callback reached the natives.
        assertTrue(Natives.calls.isEmpty());
    }

    @Test
    public void aFailedVideoCancelsThroughItsOwnNative() throws Exception {
        AppActivity activity = launch();
        // Calls showAd directly on each ad field, read by name through get, with nothing loaded,
        // so each is expected to fail.
        for (String ad : new String[] {"rewardVideoAd", "fullVideoAd", "fullVideoAd2"}) {
            ((HNAd) get(activity, ad)).showAd("");
        }
        idle();
        assertEquals(1, Natives.of("rewardOverCancel").size());
        assertEquals(1, Natives.of("fullVideoOverCancel").size());
        assertEquals(1, Natives.of("fullVideo2OverCancel").size());
        // Three calls in all: only the cancel natives fire, with no reward or finish callback.
        assertEquals(3, Natives.calls.size());
    }

    @Test
    public void feedFlagsAreKeptUntilTheirAdIsReady() {
        AppActivity activity = launch();
        // The flags are set before the feeds exist, so they must be held until each feed is ready.
        AppActivity.setFeedShow(false);
        AppActivity.setFeedShow2(true);
        AppActivity.showFeedAd();
        AppActivity.showFeedAd2();
        idle();
        View feed = contentChild(activity, 1);
        View feed2 = contentChild(activity, 2);
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(View.VISIBLE, feed2.getVisibility());

        // Once a feed exists, a flag change applies at once, without idling.
        AppActivity.setFeedShow(true);
        AppActivity.setFeedShow2(false);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals(View.GONE, feed2.getVisibility());
    }

    @Test
    public void bannerFlagIsAppliedWhenReadyAndInterstitialShowsAndCloses() {
        AppActivity activity = launch();
        AppActivity.setBannerShow(false);
        AppActivity.showBanner();
        idle();
        View banner = contentChild(activity, 1);
        // The banner follows the false flag given before it was shown, and then a later true.
        assertEquals(View.GONE, banner.getVisibility());
        AppActivity.setBannerShow(true);
        assertEquals(View.VISIBLE, banner.getVisibility());

        AppActivity.showInterstitialAd();
        idle();
        // After idling, the interstitial must both show and be dismissed, as seen in the
        // activity's log.
        assertTrue(0 < logs("AppActivity", "interstitial onAdShow"));
        assertTrue(0 < logs("AppActivity", "interstitial onAdDismissed"));
    }
}
