/*
 * Stand-in for the HN union SDK's entry point (com.hn.union.*), which is not part of this project:
 * lifecycle calls are only logged; quit asks in an AlertDialog, login signs in a guest, the channel
 * comes from the manifest's HN_CHANNEL meta-data and jumpToComment opens the app's store page.
 */
package com.hn.union.hnu.pub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hn.union.hnu.spg.intface.IHNELoginResultListener;
import com.hn.union.hnu.spg.intface.IHNQuitResultListener;
import com.hn.union.hnu.spg.model.UserInfo;

import java.util.UUID;

public class HNCUnionSDK {
    private static final String TAG = "HNCUnionSDK";
    private static Context sContext;

    public static void attachBaseContext(Application application) {
        sContext = application;
        Log.i(TAG, "attachBaseContext");
    }

    public static void onApplicationCreate(Application application) { Log.i(TAG, "onApplicationCreate"); }
    public static void onApplicationConfigurationChanged(Application application, Configuration newConfig) { Log.i(TAG, "onApplicationConfigurationChanged"); }
    public static void onApplicationTerminate(Application application) { Log.i(TAG, "onApplicationTerminate"); }
    public static void onApplicationLowMemory(Application application) { Log.i(TAG, "onApplicationLowMemory"); }
    public static void onMainActivityCreate(Activity activity) { Log.i(TAG, "onMainActivityCreate"); }
    public static void onStart(Activity activity) { Log.i(TAG, "onStart"); }
    public static void onRestart(Activity activity) { Log.i(TAG, "onRestart"); }
    public static void onResume(Activity activity) { Log.i(TAG, "onResume"); }
    public static void onPause(Activity activity) { Log.i(TAG, "onPause"); }
    public static void onStop(Activity activity) { Log.i(TAG, "onStop"); }
    public static void onDestroy(Activity activity) { Log.i(TAG, "onDestroy"); }
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) { Log.i(TAG, "onConfigurationChanged"); }
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { Log.i(TAG, "onActivityResult " + requestCode); }
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) { Log.i(TAG, "onRequestPermissionsResult " + requestCode); }
    public static void onNewIntent(Activity activity, Intent intent) { Log.i(TAG, "onNewIntent"); }
    public static void clickGameView(int selectIndex) { Log.i(TAG, "clickGameView " + selectIndex); }

    public static void quit(Activity activity, IHNQuitResultListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Quit the game?")
                .setPositiveButton("Quit", (dialog, which) -> listener.onQuit())
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .show();
    }

    public static void login(Activity activity, IHNELoginResultListener listener) {
        String userId = UUID.randomUUID().toString();
        UserInfo guest = new UserInfo(userId, "Guest-" + userId.substring(0, 8));
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(guest));
    }

    public static String getChannelId() {
        try {
            return sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("HN_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void jumpToComment(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
