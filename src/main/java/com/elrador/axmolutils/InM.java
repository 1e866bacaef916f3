/*
 * Turns touch input on the game's GL surface view off with cpp_bIIE and back on with cpp_eIIE by
 * setting its enabled and clickable flags; both post the change to the UI thread, because Android
 * views may only be changed there.
 */
package com.elrador.axmolutils;

import android.widget.FrameLayout;

import org.axmol.lib.AxmolActivity;

public class InM {

    private static FrameLayout layout;

    public static void cpp_bIIE() {
        AxmolActivity activity = ((AxmolActivity) AxmolActivity.getContext());
        activity.runOnUiThread(() -> {
            activity.getGLSurfaceView().setEnabled(false);
            activity.getGLSurfaceView().setClickable(false);
        });
    }

    public static void cpp_eIIE() {
        AxmolActivity activity = ((AxmolActivity) AxmolActivity.getContext());
        activity.runOnUiThread(() -> {
            activity.getGLSurfaceView().setEnabled(true);
            activity.getGLSurfaceView().setClickable(true);
        });
    }
}
