package com.elrador;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.elrador.cpp.AppActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Base of the tests: the natives are captured, and the project's singletons and static state,
 * which outlive one test in Robolectric's sandbox, start afresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.ShadowAppActivity.class, Natives.ShadowIM.class, Natives.ShadowLNM.class,
        Natives.ShadowAU.class, Natives.ShadowNKI.class, Natives.ShadowSM.class})
public abstract class GameTest {
    // Each row names a class followed by static fields of that class to reset. A new singleton or
    // static flag that carries state between tests needs a row here, or its value reaches the next
    // test.
    private static final String[][] STATICS = {
            {"com.elrador.cpp.AppActivity", "mGameMainActivity", "mFullVideoTime", "mRewardVideoTime", "mFullVideoTime2"},
            {"org.axmol.lib.AxmolActivity", "sContext"},
            {"com.elrador.axmolutils.IMI", "instance"},
            {"com.elrador.axmolutils.LNM", "instance"},
            {"com.elrador.axmolutils.NKI", "instance"},
            {"com.elrador.axmolutils.ALMI", "instance"},
            {"com.elrador.axmolutils.AU", "tReceiverListening"},
            {"com.hn.union.ad.sdk.api.HNSplashMgr", "instance"},
    };

    @Before
    public void resetStatics() throws Exception {
        Natives.calls.clear();
        ShadowLog.stream = null;
        PlayStore.clear();
        for (String[] names : STATICS) {
            Class<?> type = Class.forName(names[0]);
            for (int i = 1; i < names.length; i++) {
                Field field = field(type, names[i]);
                Class<?> kind = field.getType();
                // long fields get 0L and boolean fields false, because setting null on a primitive
                // field throws. Any other type is treated as a reference and set to null, so a
                // static int field listed in STATICS would fail here.
                field.set(null, kind == long.class ? (Object) 0L : kind == boolean.class ? (Object) false : null);
            }
        }
        ((Map<?, ?>) field(Class.forName("com.elrador.axmolutils.NWL"), "waitingLayers").get(null)).clear();
    }

    /** The game's activity as the splash opens it: created, started and resumed. */
    protected static AppActivity launch() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Draining the main looper runs the work the activity posted during startup, so tests see
        // its results without idling first.
        idle();
        return activity;
    }

    /** How often the tag logged exactly this message. */
    protected static long logs(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    /** How often the ads logged this callback, a line for each ad. */
    protected static long adLogs(String callback) {
        // Matching is by suffix with a leading space: for callback "Show", a line "ad1 Show"
        // counts, but "ad1 onShow" does not.
        return ShadowLog.getLogsForTag("HNAd").stream().filter(log -> log.msg.endsWith(" " + callback)).count();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the class itself, never its superclasses; setAccessible
        // lets private fields be read and written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Object get(Object owner, String name) throws Exception {
        // The field is looked up on the runtime class of owner, so a field declared only in a
        // superclass is not found and NoSuchFieldException is thrown.
        return field(owner.getClass(), name).get(owner);
    }
}
