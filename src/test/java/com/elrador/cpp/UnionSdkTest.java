/*
 * Checks that AppActivity forwards its lifecycle to the union SDK and to seven ads, using log-line
 * counts per tag and message. It also checks that the back key opens a quit dialog that cancel
 * leaves without finishing the game. Further tests cover guest login, the channel ID, the store
 * comment page, game-view clicks and the key-value defaults. Every count is taken from the shared
 * Robolectric log, so the log is cleared wherever earlier calls would inflate it.
 */
package com.elrador.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elrador.GameTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Lifecycle forwarding, the union SDK's services and the key-value store. */
public class UnionSdkTest extends GameTest {

    @Test
    public void everyLifecycleCallbackReachesTheSdkAndAllSevenAds() {
        // setup runs create, start and resume; clearing the log afterwards makes the counts below
        // cover only the calls that follow.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        ShadowLog.clear();

        // Two pause-stop rounds, so some callbacks occur more than once; the checks compare
        // ratios, not fixed counts.
        controller.pause().stop().restart().resume().saveInstanceState(new Bundle()).newIntent(new Intent());
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        activity.onActivityResult(5, 0, null);
        controller.pause().stop().destroy();

        // For each name the ads' total must be exactly seven times the SDK's count: every one of
        // the seven ads gets each call the SDK gets.
        String[] callbacks = {"onStart", "onRestart", "onResume", "onPause", "onStop", "onDestroy", "onConfigurationChanged", "onNewIntent"};
        for (String callback : callbacks) {
            long sdk = logs("HNCUnionSDK", callback);
            assertTrue(callback, sdk > 0);
            assertEquals(callback, 7 * sdk, adLogs(callback));
        }
        // Saving state is checked only on the ads: one save, times seven.
        assertEquals(7, adLogs("onSaveInstanceState"));
        // The request code 5 must appear in the SDK's log line.
        assertEquals(1, logs("HNCUnionSDK", "onActivityResult 5"));
    }

    @Test
    public void backKeyOpensTheQuitDialogAndCancelKeepsTheGame() {
        AppActivity activity = launch();
        // true means the activity consumed the back key instead of finishing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The negative button must close the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginSignsInTheGuest() {
        launch();
        AppActivity.login();
        idle();
        // The expected text includes a trailing space and must match as logged.
        assertEquals(1, logs("AppActivity", "login onSuccess "));
        assertTrue(ShadowLog.getLogsForTag("AppActivity").stream().anyMatch(log -> log.msg.startsWith("UserInfo{userId=")));
    }

    @Test
    public void channelCommentPageAndGameViewClicksReachTheSdk() {
        AppActivity activity = launch();
        assertEquals("official", AppActivity.getChannelId());

        AppActivity.jumpToComment(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The comment page is opened as a market: URI with the game's package ID.
        assertEquals("market://details?id=com.elrador.mrsuper2", store.getDataString());

        AppActivity.clickGameView(3);
        assertEquals(1, logs("HNCUnionSDK", "clickGameView 3"));
    }

    @Test
    public void keyValueDefaultsKeepAValueAndAnswerTheDefaultForAnUnknownKey() {
        launch();
        AppActivity.setKeyValueDefaults("videos", "3");
        assertEquals("3", AppActivity.getKeyValueDefaults("videos", "0"));
        // A key never set gives back the caller's default.
        assertEquals("none", AppActivity.getKeyValueDefaults("unknown", "none"));
    }
}
