/*
 * Follows the start of the game through the real manifest and checks it step by step. The
 * application must be GameApp and must tell the union SDK it was created. The launcher entry must
 * be the splash, which finishes itself and starts AppActivity. The game activity must then
 * register as the main one, with all seven ads resumed. A second test checks that a second
 * AppActivity that is not the task root adds no ads, although the SDK still sees its lifecycle.
 */
package com.soldevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.elrador.GameTest;
import com.elrador.cpp.AppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the application from the manifest, its launcher activity, then the activity that
 * the splash opens, brought to resumed, with the log on standard output.
 */
public class LaunchTest extends GameTest {

    @Test
    public void launchOpensTheGameWithItsSevenAds() {
        // Prints the Robolectric log on standard output, so the launch can be followed in the test
        // output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApp);
        Log.i("LaunchTest", "GameApp created");
        assertTrue(0 < logs("HNCUnionSDK", "onApplicationCreate"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameSplashActivity.class.getName(), launcher.getComponent().getClassName());
        GameSplashActivity splash = Robolectric.buildActivity(GameSplashActivity.class, launcher).setup().get();
        // Runs the splash's posted work, which is expected to start the game activity and finish
        // the splash.
        idle();
        Log.i("LaunchTest", "splash shown");
        assertTrue(splash.isFinishing());

        Intent entry = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), entry.getComponent().getClassName());
        AppActivity game = Robolectric.buildActivity(AppActivity.class, entry).setup().get();
        Log.i("LaunchTest", "AppActivity resumed");
        // The static mGameMainActivity must point at this newly resumed activity.
        assertSame(game, AppActivity.mGameMainActivity);
        assertTrue(0 < logs("HNCUnionSDK", "onMainActivityCreate"));
        assertEquals(7, adLogs("onResume"));
    }

    @Test
    public void aSecondActivityThatIsNotTheTaskRootBuildsNoAds() {
        AppActivity root = launch();
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        // Set before setup, so the activity's creation already sees that it is not the root.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();

        // The first activity stays the main one, and the ads still count seven resumes: the second
        // built none.
        assertSame(root, AppActivity.mGameMainActivity);
        assertEquals(7, adLogs("onResume"));
        second.pause().stop().destroy();
        // Destroying the second activity destroys no ads, while the SDK logs onResume for both
        // activities.
        assertEquals(0, adLogs("onDestroy"));
        assertEquals(2, logs("HNCUnionSDK", "onResume"));
    }
}
