/*
 * Stand-in for the Axmol engine's activity (org.axmol.lib), which is not part of this project:
 * it keeps the running activity for getContext() and puts a GLSurfaceView, with no renderer,
 * into the content view. Nothing is rendered.
 */
package org.axmol.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class AxmolActivity extends Activity {
    private static Context sContext;
    private GLSurfaceView mGLSurfaceView;
    private boolean mEnableVirtualButton = true;

    public static Context getContext() {
        return sContext;
    }

    public void setEnableVirtualButton(boolean value) {
        // Only stored and never read, so the system buttons stay as they are, unlike in Axmol.
        mEnableVirtualButton = value;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = new GLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }
}
