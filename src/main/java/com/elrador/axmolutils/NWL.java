/*
 * Shows and hides a dimmed full-screen waiting layer with a spinning progress bar, one layer per
 * operation id. cpp_s adds the layer to the activity's content view and fades it in over 300 ms.
 * cpp_h removes the id from waitingLayers at once, then removes the view when a 300 ms fade-out
 * ends. Both run their work on the UI thread, so waitingLayers is only read and changed there; a
 * second show for an open id, or a hide for an unknown id, does nothing.
 */
package com.elrador.axmolutils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elrador.cpp.AppActivity;

import java.util.HashMap;

import org.axmol.lib.AxmolActivity;

public class NWL {

    /**
     * Open layers by operation id. An id leaves the map as soon as hiding starts, so a show for
     * that id during the fade-out adds a new layer.
     */
    private static HashMap<String, FrameLayout> waitingLayers = new HashMap<String, FrameLayout>();

    public static void cpp_s(String opId){
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();

        activity.runOnUiThread(() -> {
            if(!waitingLayers.containsKey(opId)) {
                ViewGroup view = activity.findViewById(android.R.id.content);

                FrameLayout frameLayout = new FrameLayout(AppActivity.getContext());

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                frameLayout.setLayoutParams(params);
                // Clickable, so the layer takes taps and they don't reach the game underneath.
                frameLayout.setClickable(true);

                // The tint is a separate child at 0.7 alpha, so the progress bar drawn above it
                // stays fully opaque.
                FrameLayout frame = new FrameLayout(AppActivity.getContext());
                frame.setLayoutParams(params);
                frame.setBackgroundColor(Color.BLACK);
                frame.setAlpha(0.7f);

                ProgressBar progressBar = new ProgressBar(AppActivity.getContext(), null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);

                FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                progressBarParams.gravity = Gravity.CENTER;

                progressBar.setLayoutParams(progressBarParams);

                frameLayout.addView(frame);
                frameLayout.addView(progressBar);

                waitingLayers.put(opId, frameLayout);

                view.addView(frameLayout);

                // The whole layer starts fully transparent and fades to opaque; the tint's own 0.7
                // alpha multiplies with it, so the tint ends at 70%.
                frameLayout.setAlpha(0f);
                frameLayout.setVisibility(View.VISIBLE);
                frameLayout.animate().setDuration(300).alpha(1f);

            }
        });
    }

    public static void cpp_h(String opId){
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();

        activity.runOnUiThread(() -> {
            if(waitingLayers.containsKey(opId)) {
                ViewGroup view = activity.findViewById(android.R.id.content);

                FrameLayout frameLayout = waitingLayers.get(opId);
                waitingLayers.remove(opId);

                // The view is removed only after the fade ends, and the id has already left the
                // map, so a repeated hide does nothing.
                frameLayout.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.removeView(frameLayout);
                    }
                });
            }
        });
    }
}
