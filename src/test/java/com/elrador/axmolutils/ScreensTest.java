/*
 * Drives the soft-keyboard, waiting-overlay and input-blocking entry points on a launched game. It
 * checks the views they add to the activity's content frame and the native callbacks recorded by
 * Natives. Robolectric's main looper is advanced by hand with idleFor, so delayed removals can be
 * checked to the millisecond. Child counts are always compared with the count taken before the
 * first call, so views that launch adds don't matter.
 */
package com.elrador.axmolutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elrador.GameTest;
import com.elrador.Natives;
import com.elrador.cpp.AppActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/** The soft keyboard, the waiting overlays and the game view's input. */
public class ScreensTest extends GameTest {

    /**
     * Moves the main looper's clock forward and runs everything that falls due, such as removals
     * posted with a delay.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void keyboardReportsEachChangeAndGoesAwayOnDoneOrATouchOutside() {
        AppActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The test expects keyboard indices to start at 1 and to grow per call: the next open,
        // further down, returns 2.
        assertEquals(1, NKI.cpp_oK(0, "a"));
        ViewGroup overlay = (ViewGroup) content.getChildAt(before);
        // The field sits at the first child of the overlay's first child; a change in that nesting
        // breaks these casts.
        EditText field = (EditText) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
        field.append("b");
        // "a" was the initial text, so the single cDUT call must carry the index and the whole
        // text "ab", not just the appended letter.
        assertEquals(Arrays.asList(Arrays.asList(1, "ab")), Natives.of("cDUT"));

        // Done must report cDH for index 1 at once, while the overlay itself goes later.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList(Arrays.asList(1)), Natives.of("cDH"));
        // At 199 ms the overlay is still attached; one more millisecond, 200 in all, removes it.
        idleFor(199);
        assertEquals(before + 1, content.getChildCount());
        idleFor(1);
        assertEquals(before, content.getChildCount());

        assertEquals(2, NKI.cpp_oK(1, ""));
        // A down event delivered to the overlay itself, not to the field, counts as a touch
        // outside and closes keyboard 2.
        content.getChildAt(before).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idleFor(200);
        // cDH accumulates: the Done of keyboard 1, then this close of keyboard 2.
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2)), Natives.of("cDH"));
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void keyboardsOpenedBeforeTheUiThreadRunsKeepTheirOwnIndex() throws Exception {
        AppActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        int[] opened = new int[2];
        // Both opens run off the UI thread and before the main looper runs, yet each must return
        // its own index at call time.
        Thread engine = new Thread(() -> {
            opened[0] = NKI.cpp_oK(0, "");
            opened[1] = NKI.cpp_oK(0, "");
        });
        engine.start();
        engine.join();
        // Runs the view creation that the two calls posted to the UI thread.
        idle();
        assertArrayEquals(new int[] {1, 2}, opened);
        ViewGroup first = (ViewGroup) content.getChildAt(before);
        ((EditText) ((ViewGroup) first.getChildAt(0)).getChildAt(0)).append("x");
        assertEquals(Arrays.asList(Arrays.asList(1, "x")), Natives.of("cDUT"));
    }

    @Test
    public void waitingOverlayShowsOncePerOperationAndLeavesAfterItsFade() {
        AppActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The second "save" repeats a name already shown, so the two names give two overlays, not
        // three.
        NWL.cpp_s("save");
        NWL.cpp_s("save");
        NWL.cpp_s("load");
        assertEquals(before + 2, content.getChildCount());

        // Hiding starts a fade: the "save" overlay stays attached at first and is gone by 400 ms,
        // while "load" stays.
        NWL.cpp_h("save");
        assertEquals(before + 2, content.getChildCount());
        idleFor(400);
        assertEquals(before + 1, content.getChildCount());
    }

    @Test
    public void gameViewInputIsBlockedAndUnblocked() {
        AppActivity activity = launch();
        // The test expects blocking to disable the GL surface view and unblocking to enable it
        // again.
        InM.cpp_bIIE();
        assertFalse(activity.getGLSurfaceView().isEnabled());
        InM.cpp_eIIE();
        assertTrue(activity.getGLSurfaceView().isEnabled());
    }
}
