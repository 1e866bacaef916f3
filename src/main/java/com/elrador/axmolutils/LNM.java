package com.elrador.axmolutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.elrador.cpp.AppActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton that links native notification calls to Android. The static cpp_ methods are the entry
 * points, and the native cDCN/cWSN methods hand identifiers back to native code.
 */
public class LNM {

    public static final int REQUEST_CODE = 6793;
    /**
     * Bundle keys shared by bundleForLocalNotification and the readers such as
     * didClickNotification. Changing a value breaks the match between the writer and the readers.
     */
    public static final String BUNDLE_NOTIFICATION_KEY = "lmn_notification";
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_BODY = "body";
    public static final String BUNDLE_KEY_CATEGORY = "lmn_cat";
    public static final String BUNDLE_KEY_SOUND = "sound";
    public static final String BUNDLE_KEY_IMAGE_NAME = "imageName";
    public static final String BUNDLE_KEY_IDENTIFIER = "lmn_id";
    public static final String BUNDLE_KEY_DEV_CATEGORY = "lmn_dev_cat";
    public static final String BUNDLE_KEY_PRIORITY = "priority";
    public static final String BUNDLE_KEY_FOREGROUND_DISPLAY = "fullScreenIntent";
    public static final String BUNDLE_KEY_SMALL_ICON = "smallIcon";
    public static final String BUNDLE_KEY_ICON_COLOR = "iconColor";
    public static final String BUNDLE_KEY_USER_INFO = "userInfo";

    private static LNM instance;

    private boolean lifeCycleAttached = false;

    private boolean isInForeground = true;

    private LNM() {

    }

    /**
     * Lazy creation is not synchronized. Every call, not only the first, runs
     * ensureLifeCycleAttached, so that method must be safe to repeat.
     */
    public static LNM getInstance() {
        if (instance == null) {
            instance = new LNM();
        }
        instance.ensureLifeCycleAttached();

        return instance;
    }

    private void ensureLifeCycleAttached() {

    }




    /**
     * Value holder for one notification. The constructor's parameter order differs from the field
     * order, so match arguments by name: devCategory comes first and foregroundDisplay last.
     */
    private static class LocalNotification {
        String title;
        String body;
        String imageName;
        String sound;
        String category;
        String devCategory;
        String jsonUserInfo;
        String iconColor;
        int identifier;
        int priority;
        boolean foregroundDisplay;

        LocalNotification(String devCategory, String category, int identifier, String title, String body, String sound, String imageName, String iconColor, String jsonUserInfo, int priority, boolean foregroundDisplay) {
            this.title = title;
            this.body = body;
            this.category = category;
            this.sound = sound;
            this.imageName = imageName;
            this.identifier = identifier;
            this.jsonUserInfo = jsonUserInfo;
            this.foregroundDisplay = foregroundDisplay;
            this.priority = priority;
            this.iconColor = iconColor;
            this.devCategory = devCategory;
        }
    }


    public static native void cDRP(boolean push);

    @SuppressWarnings("unused")
    public static void cpp_rNP() {
    }

    @SuppressWarnings("unused")
    public static boolean cpp_aNA() {
        return true;
    }

    public void createNotificationChannelIfNeeded(Context context, String channelId, String channelName, String sound, int priority, String channelDescription) {

    }

    /**
     * Takes its context from AppActivity, so native callers never pass one.
     */
    public static void cpp_cNC(String channelId, String channelName, String sound, int priority, String channelDescription) {
        LNM manager = LNM.getInstance();

        Context context = AppActivity.getContext();
        manager.createNotificationChannelIfNeeded(context, channelId, channelName, sound, priority, channelDescription);
    }

    /**
     * displayOverlay becomes the foregroundDisplay field, which the bundle stores under the
     * fullScreenIntent key. timeSeconds is passed on unchanged.
     */
    @SuppressWarnings("unused")
    public static void cpp_sN(String devCategory, String category, int identifier, String title, String body, String sound, String imageName, String iconColor, String jsonUserInfo, int priority, boolean displayOverlay, double timeSeconds) {

        LocalNotification notification = new LocalNotification(devCategory, category, identifier, title, body, sound, imageName, iconColor, jsonUserInfo, priority, displayOverlay);
        LNM manager = LNM.getInstance();
        Context context = AppActivity.getContext();
        manager.scheduleLocalNotification(context, notification, timeSeconds);
    }

    public void scheduleLocalNotification(Context context, LocalNotification notification, double timeSeconds) {

    }


    private int importanceUsingPriority(int priority) {
        int importance = 3;

        return importance;
    }


    public void triggerNotification(Context context, Bundle bundle) {

    }


    @SuppressWarnings("unused")
    public static void cpp_rPSN(int identifier) {
        LNM manager = LNM.getInstance();
        manager.cancelScheduledLocalNotification(identifier);
    }

    public void cancelScheduledLocalNotification(int identifier) {

    }

    /**
     * Returns null when the asset cannot be opened or decoded. The stream is closed in every case.
     */
    private Bitmap bitmapFromAsset(Context context, String assetName) {
        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            inputStream = context.getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            // Missing asset: fall through and return what was decoded, if anything
        } finally {
            // inputStream stays null if open threw, so the close is guarded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Close failures are ignored
                }
            }
        }

        return bitmap;
    }


    public void didClickNotification(Bundle notificationBundle) {
        // getInt yields 0 when the key is absent, so a bundle without an identifier reports
        // notification 0.
        int identifier = notificationBundle.getInt(LNM.BUNDLE_KEY_IDENTIFIER);
        cDCN(identifier);
    }

    public void rescheduleAllNotifications(Context context) {

    }

    public void willShowNotification(Bundle notificationBundle) {
        // As in didClickNotification, a missing identifier is reported as 0.
        int identifier = notificationBundle.getInt(LNM.BUNDLE_KEY_IDENTIFIER);
        cWSN(identifier);
    }

    /**
     * Copies every field of the notification into a Bundle; null strings are stored as null
     * entries.
     */
    private Bundle bundleForLocalNotification(LocalNotification notification) {
        Bundle bundle = new Bundle();

        bundle.putString(BUNDLE_KEY_TITLE, notification.title);
        bundle.putString(BUNDLE_KEY_BODY, notification.body);
        bundle.putString(BUNDLE_KEY_SOUND, notification.sound);
        bundle.putString(BUNDLE_KEY_IMAGE_NAME, notification.imageName);
        bundle.putInt(BUNDLE_KEY_IDENTIFIER, notification.identifier);
        bundle.putInt(BUNDLE_KEY_PRIORITY, notification.priority);
        bundle.putBoolean(BUNDLE_KEY_FOREGROUND_DISPLAY, notification.foregroundDisplay);
        bundle.putString(BUNDLE_KEY_ICON_COLOR, notification.iconColor);
        bundle.putString(BUNDLE_KEY_CATEGORY, notification.category);
        bundle.putString(BUNDLE_KEY_DEV_CATEGORY, notification.devCategory);
        bundle.putString(BUNDLE_KEY_USER_INFO, notification.jsonUserInfo);

        // The small icon is taken from AppActivity when the bundle is built, not from
        // LocalNotification.
        bundle.putInt(BUNDLE_KEY_SMALL_ICON, AppActivity.getSmallIcon());

        return bundle;
    }

    public native void cDCN(int identifier);
    public native void cWSN(int identifier);
}
