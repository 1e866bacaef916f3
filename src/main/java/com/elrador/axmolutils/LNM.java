/*
 * Schedules, posts and cancels local notifications with AlarmManager, and passes permission
 * results, display events and taps to native code. A request from cpp_sN becomes a
 * LocalNotification and then a Bundle of string, int and boolean extras keyed by the BUNDLE_KEY
 * constants. That bundle rides in the alarm's PendingIntent, and is also kept as JSON with its
 * fire time in shared preferences. When triggerNotification gets a bundle back, it drops the kept
 * entry and then either only tells native code or builds the notification, whose tap intent
 * carries the same bundle. The single shared instance tracks whether an activity is resumed,
 * through lifecycle callbacks that getInstance attaches once a context exists.
 */
package com.elrador.axmolutils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.elrador.cpp.AppActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LNM {

    /**
     * Request code for the notification permission request made in cpp_rNP, so that its result can
     * be told apart from other permission results.
     */
    public static final int REQUEST_CODE = 6793;
    /**
     * Extra key under which the whole notification bundle rides, both in the alarm Intent and in
     * the tap Intent; the other BUNDLE_KEY constants name entries inside that bundle.
     */
    public static final String BUNDLE_NOTIFICATION_KEY = "lmn_notification";
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_BODY = "body";
    /**
     * The category also serves as the notification channel id in triggerNotification, so a channel
     * with that id should have been made through cpp_cNC before the notification fires.
     */
    public static final String BUNDLE_KEY_CATEGORY = "lmn_cat";
    public static final String BUNDLE_KEY_SOUND = "sound";
    public static final String BUNDLE_KEY_IMAGE_NAME = "imageName";
    public static final String BUNDLE_KEY_IDENTIFIER = "lmn_id";
    public static final String BUNDLE_KEY_DEV_CATEGORY = "lmn_dev_cat";
    public static final String BUNDLE_KEY_PRIORITY = "priority";
    /**
     * Boolean entry: whether the notification is still posted when it fires while an activity of
     * the app is resumed.
     */
    public static final String BUNDLE_KEY_FOREGROUND_DISPLAY = "fullScreenIntent";
    /**
     * Holds the resource id taken from AppActivity.getSmallIcon() when the notification is
     * scheduled.
     */
    public static final String BUNDLE_KEY_SMALL_ICON = "smallIcon";
    /**
     * A string for Color.parseColor, such as "#FF8800"; an empty or missing value leaves the
     * system's default color.
     */
    public static final String BUNDLE_KEY_ICON_COLOR = "iconColor";
    public static final String BUNDLE_KEY_USER_INFO = "userInfo";
    /**
     * Preferences that keep each scheduled notification's bundle, as JSON with its fire time, under
     * its identifier until it fires or is cancelled, so that LNBootReceiver can set it again.
     */
    private static final String PREFS_NAME = "lmn_scheduled";
    /**
     * JSON field holding the absolute fire time in epoch milliseconds. It exists only in the kept
     * JSON, never in the bundle, and it is removed again before the bundle is rebuilt.
     */
    private static final String KEY_FIRE_TIME = "lmn_fire_time";

    /**
     * Made on the first getInstance call and then kept for the life of the process.
     */
    private static LNM instance;

    /**
     * Until this is set, triggerNotification treats the app as being in the background, whatever
     * isInForeground holds.
     */
    private boolean lifeCycleAttached = false;

    /**
     * Starts as true and then follows the resume and pause of any activity in the application; it
     * is read only together with lifeCycleAttached.
     */
    private boolean isInForeground = true;

    private LNM() {

    }

    public static LNM getInstance() {
        if (instance == null) {
            instance = new LNM();
        }
        // Each call retries the attachment, so an instance made while no context existed begins
        // tracking the lifecycle once a context is available.
        instance.ensureLifeCycleAttached();

        return instance;
    }

    /**
     * Registers on the Application rather than on one activity, so the callbacks outlive any
     * single activity; the flag keeps it to one registration.
     */
    private void ensureLifeCycleAttached() {
        // A receiver may run with no activity; attaching then waits for a later call.
        Context context = AppActivity.getContext();
        if (lifeCycleAttached || context == null) return;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                isInForeground = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Paused already counts as background, even while the activity may still be partly
                // visible.
                isInForeground = false;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
        lifeCycleAttached = true;
    }




    /**
     * Plain holder for the values passed to cpp_sN; it lives only until bundleForLocalNotification
     * copies them into a Bundle.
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

        /**
         * Parameters follow the order of cpp_sN, with foregroundDisplay receiving its
         * displayOverlay argument.
         */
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


    /**
     * Native callback that receives whether notifications may be posted.
     */
    public static native void cDRP(boolean push);

    /**
     * From API 33 the answer comes back through AppActivity.onRequestPermissionsResult, which
     * calls cDRP for REQUEST_CODE; earlier versions need no runtime permission.
     */
    @SuppressWarnings("unused")
    public static void cpp_rNP() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ((Activity) AppActivity.getContext()).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        } else {
            // Below API 33 the answer is simply whether the user has left notifications for the
            // app enabled.
            cDRP(cpp_aNA());
        }
    }

    @SuppressWarnings("unused")
    public static boolean cpp_aNA() {
        return AppActivity.getContext().getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Creates the channel only once. A later call with the same id returns at the first check, so
     * a changed name, sound or importance never reaches an existing channel.
     */
    public void createNotificationChannelIfNeeded(Context context, String channelId, String channelName, String sound, int priority, String channelDescription) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager.getNotificationChannel(channelId) != null) return;

        // For example, priority 1 (PRIORITY_HIGH) gives IMPORTANCE_HIGH, which lets the
        // notification appear as a heads-up.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importanceUsingPriority(priority));
        channel.setDescription(channelDescription);
        // The sound is a raw resource named without its extension; an unknown name keeps the
        // default sound.
        int soundId = TextUtils.isEmpty(sound) ? 0 : context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (soundId != 0) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId), attributes);
        }
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Static entry point that uses AppActivity's context. The same channelId must later be passed
     * as the category to cpp_sN for notifications to post on this channel.
     */
    public static void cpp_cNC(String channelId, String channelName, String sound, int priority, String channelDescription) {
        Context context = AppActivity.getContext();
        LNM.getInstance().createNotificationChannelIfNeeded(context, channelId, channelName, sound, priority, channelDescription);
    }

    /**
     * timeSeconds is counted from now; for example, 90.5 sets the alarm 90,500 ms after the call.
     * The identifier keys the alarm, the kept entry and the posted notification alike.
     */
    @SuppressWarnings("unused")
    public static void cpp_sN(String devCategory, String category, int identifier, String title, String body, String sound, String imageName, String iconColor, String jsonUserInfo, int priority, boolean displayOverlay, double timeSeconds) {

        LocalNotification notification = new LocalNotification(devCategory, category, identifier, title, body, sound, imageName, iconColor, jsonUserInfo, priority, displayOverlay);
        Context context = AppActivity.getContext();
        LNM.getInstance().scheduleLocalNotification(context, notification, timeSeconds);
    }

    /**
     * Scheduling an identifier again replaces its alarm and its kept entry.
     */
    public void scheduleLocalNotification(Context context, LocalNotification notification, double timeSeconds) {
        // The bundle is built first, so the same extras go both into the kept JSON and into the
        // alarm Intent.
        Bundle bundle = bundleForLocalNotification(notification);
        // Fractions of a millisecond are cut off: 1.0005 s becomes 1000 ms. A zero or negative
        // delay gives a time already past, and AlarmManager fires such an alarm at once.
        long fireTime = System.currentTimeMillis() + (long) (timeSeconds * 1000);

        JSONObject json = new JSONObject();
        try {
            // Each value is a String, Integer or Boolean. JSONObject.put drops a key whose value
            // is null, and that missing key reads back as null from the rebuilt bundle.
            for (String key : bundle.keySet()) {
                json.put(key, bundle.get(key));
            }
            json.put(KEY_FIRE_TIME, fireTime);
        } catch (JSONException e) {
            // Only the reboot copy is lost; the alarm is still set below.
        }
        // Keyed by the identifier as text, so scheduling the same identifier again overwrites the
        // earlier entry; apply writes in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(String.valueOf(notification.identifier), json.toString()).apply();

        // RTC_WAKEUP uses wall-clock time and wakes the device. set is inexact from API 19, so the
        // system may deliver the alarm somewhat later in order to batch alarms.
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, fireTime, alarmIntent(context, notification.identifier, bundle));
    }

    /**
     * The bundle rides in the alarm's Intent; the identifier is the request code, so each
     * identifier has one alarm. Extras do not tell PendingIntents apart, so a null bundle finds
     * the alarm to cancel.
     */
    private PendingIntent alarmIntent(Context context, int identifier, Bundle bundle) {
        Intent intent = new Intent(context, LNAlarmReceiver.class);
        if (bundle != null) {
            intent.putExtra(BUNDLE_NOTIFICATION_KEY, bundle);
        }
        // FLAG_UPDATE_CURRENT puts this bundle into an existing matching PendingIntent. Apps
        // targeting API 31 or later must state a mutability flag, here FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Maps Android's notification priority, -2 (MIN) to 2 (MAX), to the channel importance of
     * the same rank; any other value keeps the default importance.
     */
    private int importanceUsingPriority(int priority) {
        // Priority 0, or an out-of-range value such as 5, stays at IMPORTANCE_DEFAULT.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        switch (priority) {
            case Notification.PRIORITY_MIN:
                importance = NotificationManager.IMPORTANCE_MIN;
                break;
            case Notification.PRIORITY_LOW:
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            case Notification.PRIORITY_HIGH:
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case Notification.PRIORITY_MAX:
                importance = NotificationManager.IMPORTANCE_MAX;
                break;
        }
        return importance;
    }


    /**
     * Posts the notification on the channel named by its category. While the game is in the
     * foreground it is told first, and the notification shows only if its bundle asks for
     * foreground display.
     */
    public void triggerNotification(Context context, Bundle bundle) {
        // getInt gives 0 when the key is missing.
        int identifier = bundle.getInt(BUNDLE_KEY_IDENTIFIER);
        // The kept entry is dropped first, so a fired notification is not set again after a
        // reboot, even when posting it is skipped below.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(String.valueOf(identifier)).apply();

        // Without attached callbacks the foreground state is unknown, so the notification is
        // posted as it would be in the background.
        if (lifeCycleAttached && isInForeground) {
            // Native code learns of the notification before the decision whether to post it.
            willShowNotification(bundle);
            if (!bundle.getBoolean(BUNDLE_KEY_FOREGROUND_DISPLAY)) return;
        }

        // A tap opens the single AppActivity, whose onNewIntent hands the bundle to
        // didClickNotification.
        Intent tapIntent = new Intent(context, AppActivity.class);
        tapIntent.putExtra(BUNDLE_NOTIFICATION_KEY, bundle);
        // Using the identifier as the request code keeps a separate bundle for each notification's
        // tap. The alarm uses the same number, but getActivity and getBroadcast PendingIntents
        // never match each other.
        PendingIntent contentIntent = PendingIntent.getActivity(context, identifier, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context, bundle.getString(BUNDLE_KEY_CATEGORY))
                .setContentTitle(bundle.getString(BUNDLE_KEY_TITLE))
                .setContentText(bundle.getString(BUNDLE_KEY_BODY))
                .setSmallIcon(bundle.getInt(BUNDLE_KEY_SMALL_ICON))
                .setPriority(bundle.getInt(BUNDLE_KEY_PRIORITY))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        String iconColor = bundle.getString(BUNDLE_KEY_ICON_COLOR);
        if (!TextUtils.isEmpty(iconColor)) {
            // parseColor accepts #RRGGBB, #AARRGGBB or a known color name; any other string makes
            // it throw IllegalArgumentException.
            builder.setColor(Color.parseColor(iconColor));
        }
        String imageName = bundle.getString(BUNDLE_KEY_IMAGE_NAME);
        // imageName is a path inside the app's assets. The decoded bitmap serves both as the large
        // icon and as the expanded big picture.
        Bitmap image = TextUtils.isEmpty(imageName) ? null : bitmapFromAsset(context, imageName);
        if (image != null) {
            builder.setLargeIcon(image).setStyle(new Notification.BigPictureStyle().bigPicture(image));
        }

        // Posting under the same identifier replaces a notification with that id that is still
        // shown.
        context.getSystemService(NotificationManager.class).notify(identifier, builder.build());
    }


    @SuppressWarnings("unused")
    public static void cpp_rPSN(int identifier) {
        LNM.getInstance().cancelScheduledLocalNotification(identifier);
    }

    /**
     * Cancels the alarm and forgets the kept entry. A notification that is already shown stays,
     * and an identifier with nothing scheduled changes nothing.
     */
    public void cancelScheduledLocalNotification(int identifier) {
        Context context = AppActivity.getContext();
        context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, identifier, null));
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(String.valueOf(identifier)).apply();
    }

    /**
     * Returns null when the asset can't be opened or BitmapFactory can't decode it; the stream is
     * closed in either case.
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


    /**
     * Reads the identifier from the bundle that the tap intent carried and passes it to native
     * cDCN; a missing key passes 0.
     */
    public void didClickNotification(Bundle notificationBundle) {
        int identifier = notificationBundle.getInt(LNM.BUNDLE_KEY_IDENTIFIER);
        cDCN(identifier);
    }

    /**
     * Sets again the alarm of every kept notification, as after a reboot; one whose time has
     * passed fires at once.
     */
    public void rescheduleAllNotifications(Context context) {
        // Every value in this preferences file is a JSON string written by
        // scheduleLocalNotification.
        Map<String, ?> entries = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                // The fire time is read, then removed, so it does not become an extra of the
                // rebuilt bundle.
                long fireTime = json.getLong(KEY_FIRE_TIME);
                json.remove(KEY_FIRE_TIME);

                Bundle bundle = new Bundle();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = json.get(key);
                    // Parsing gives back the types that were put: Integer for identifier, priority
                    // and small icon, Boolean for foreground display, String for the rest. The
                    // fire time is a Long, which is why it was removed above.
                    if (value instanceof Integer) {
                        bundle.putInt(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) value);
                    } else {
                        bundle.putString(key, (String) value);
                    }
                }
                // Uses the same request code as at scheduling, so a rescheduled alarm replaces any
                // pending one for that identifier.
                context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, fireTime, alarmIntent(context, bundle.getInt(BUNDLE_KEY_IDENTIFIER), bundle));
            } catch (JSONException e) {
                // An unreadable entry is skipped, and the remaining entries are still rescheduled.
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the bundle's identifier to native cWSN; a missing key passes 0.
     */
    public void willShowNotification(Bundle notificationBundle) {
        int identifier = notificationBundle.getInt(LNM.BUNDLE_KEY_IDENTIFIER);
        cWSN(identifier);
    }

    /**
     * Copies each field under its BUNDLE_KEY constant, so the bundle, the kept JSON and
     * triggerNotification all use the same keys; a new key added here must be read under the same
     * constant there.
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

        // The small icon is fixed at scheduling time, so alarms set again after a reboot keep the
        // same resource id.
        bundle.putInt(BUNDLE_KEY_SMALL_ICON, AppActivity.getSmallIcon());

        return bundle;
    }

    public native void cDCN(int identifier);
    public native void cWSN(int identifier);
}
