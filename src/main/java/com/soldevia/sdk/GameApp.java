/*
 * Application subclass that forwards each process-level lifecycle callback to the union SDK,
 * always after the framework's own handling has run.
 */
package com.soldevia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.hn.union.hnu.pub.HNCUnionSDK;

public class GameApp extends Application {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // Called from attachBaseContext, so the SDK receives the application context before
        // onCreate runs.
        HNCUnionSDK.attachBaseContext(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        HNCUnionSDK.onApplicationCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HNCUnionSDK.onApplicationConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so this forward does not run on
        // real devices.
        super.onTerminate();
        HNCUnionSDK.onApplicationTerminate(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        HNCUnionSDK.onApplicationLowMemory(this);
    }
}
