/*
 * Records what the Java layer passes to the game's native methods. Each shadow method replaces a
 * native with a call to record, which stores the method name followed by its arguments as one
 * entry of calls. Tests look entries up by name with of, or wait with await for calls made on
 * background threads. GameTest clears calls before each test, so the list holds only the current
 * test's calls.
 */
package com.elrador;

import com.elrador.axmolutils.AU;
import com.elrador.axmolutils.IM;
import com.elrador.axmolutils.LNM;
import com.elrador.axmolutils.NKI;
import com.elrador.axmolutils.SM;
import com.elrador.cpp.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test-only shadows that record what the Java layer hands to the game's native code. */
public class Natives {
    /**
     * Copy-on-write, so background threads can add entries while a test thread iterates in of
     * without a ConcurrentModificationException. Each entry is the method name followed by its
     * arguments.
     */
    public static final List<List<Object>> calls = new CopyOnWriteArrayList<>();

    static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    /** The arguments of each call of the named native method, in order. */
    public static List<List<Object>> of(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> call : calls) {
            // subList drops the leading name, so a recorded ["onPF", "coins", 100] comes back as
            // ["coins", 100]. The result is a view of the stored entry, not a copy.
            if (call.get(0).equals(name)) found.add(call.subList(1, call.size()));
        }
        return found;
    }

    /** Waits up to five seconds for a call made on a background thread. */
    public static List<Object> await(String name) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds. The loop stops as soon as one call with the
        // name exists.
        for (int i = 0; i < 500 && of(name).isEmpty(); i++) Thread.sleep(10);
        // Returns the first matching call even if more have arrived. If none came in time, get(0)
        // on the empty list throws IndexOutOfBoundsException and the test fails.
        return of(name).get(0);
    }

    @Implements(AppActivity.class)
    public static class ShadowAppActivity extends ShadowActivity {
        /**
         * The ad callbacks take no arguments, so each entry holds only the name.
         */
        @Implementation public void rewardOverCall() { record("rewardOverCall"); }
        @Implementation public void rewardOverCancel() { record("rewardOverCancel"); }
        @Implementation public void fullVideoOverCall() { record("fullVideoOverCall"); }
        @Implementation public void fullVideoOverCancel() { record("fullVideoOverCancel"); }
        @Implementation public void fullVideo2OverCall() { record("fullVideo2OverCall"); }
        @Implementation public void fullVideo2OverCancel() { record("fullVideo2OverCancel"); }
    }

    @Implements(IM.class)
    public static class ShadowIM {
        @Implementation public static void onI(boolean isAvailable) { record("onI", isAvailable); }
        @Implementation public static void onPC(String message) { record("onPC", message); }
        @Implementation public static void onPF(String message, int resultCode) { record("onPF", message, resultCode); }
        @Implementation public static void onPR(String message, String signature) { record("onPR", message, signature); }
        @Implementation public static void onPS(String message, String signature) { record("onPS", message, signature); }
        @Implementation public static void onRC(int error) { record("onRC", error); }
        @Implementation public static void onPRF(int error) { record("onPRF", error); }
        @Implementation public static void onPRS(String res) { record("onPRS", res); }
    }

    @Implements(LNM.class)
    public static class ShadowLNM {
        @Implementation public static void cDRP(boolean push) { record("cDRP", push); }
        /**
         * Declared without static, so these stand in for instance methods of LNM, while cDRP
         * stands in for a static one.
         */
        @Implementation public void cDCN(int identifier) { record("cDCN", identifier); }
        @Implementation public void cWSN(int identifier) { record("cWSN", identifier); }
    }

    @Implements(AU.class)
    public static class ShadowAU {
        @Implementation
        public static void cMHR(String reference, long code, String headers, String body, String error) {
            // Arguments are kept in call order, so the awaited list has the reference at index 0,
            // the code at 1, headers at 2, body at 3 and error at 4.
            record("cMHR", reference, code, headers, body, error);
        }
        @Implementation public static void cTDCN() { record("cTDCN"); }
    }

    @Implements(NKI.class)
    public static class ShadowNKI {
        @Implementation public void cDUT(int index, String text) { record("cDUT", index, text); }
        @Implementation public void cDH(int index) { record("cDH", index); }
    }

    @Implements(SM.class)
    public static class ShadowSM {
        @Implementation public static void cFHAU(String id, String map) { record("cFHAU", id, map); }
    }
}
