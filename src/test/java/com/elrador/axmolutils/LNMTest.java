/*
 * Tests local notifications end to end. LNM's static entry points create channels and schedule
 * alarms, alarms fired through ShadowAlarmManager reach the alarm receiver, and the activity
 * reports taps and foreground deliveries to the natives. Each test keeps its own activity
 * controller instead of calling launch, so it can pause, stop, restart and send new intents. An
 * alarm's request code is the notification identifier, which alarmIdentifiers and fire use to find
 * it. Whether the activity is resumed decides whether a fired notification is posted or reported
 * to the game.
 */
package com.elrador.axmolutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elrador.GameTest;
import com.elrador.Natives;
import com.elrador.cpp.AppActivity;

import org.axmol.lib.AxmolActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local notifications through LNM, its receivers and AppActivity. */
public class LNMTest extends GameTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void launchGame() {
        // setup drives the activity to resumed; the controller is kept so later steps can move it
        // through other states.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        manager = activity.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    private static void schedule(int identifier, String title, boolean displayOverlay, double seconds) {
        // Every scheduled notification uses channel news and colour #FF0000; seconds is the delay
        // until its alarm.
        LNM.cpp_sN("dev", "news", identifier, title, "Body " + identifier, "", "", "#FF0000", "{}", 1, displayOverlay, seconds);
    }

    private List<Integer> alarmIdentifiers() {
        List<Integer> identifiers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The request code of the alarm's PendingIntent is the notification identifier.
            identifiers.add(shadowOf(alarm.operation).getRequestCode());
        }
        return identifiers;
    }

    private void fire(int identifier) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires every alarm with that code, then idles so the work posted by the receiver
            // runs.
            if (shadowOf(alarm.operation).getRequestCode() == identifier) alarms.fireAlarm(alarm);
        }
        idle();
    }

    @Test
    public void channelIsCreatedOnceWithTheImportanceOfItsPriority() {
        // Pairs of priority and expected importance: -2 to 2 map to importance 1 to 5, and an
        // out-of-range 9 falls back to 3.
        int[][] priorityToImportance = {{-2, 1}, {-1, 2}, {0, 3}, {1, 4}, {2, 5}, {9, 3}};
        for (int[] pair : priorityToImportance) {
            LNM.cpp_cNC("channel" + pair[0], "Channel", "", pair[0], "About");
            assertEquals(pair[1], manager.getNotificationChannel("channel" + pair[0]).getImportance());
        }
        // Creating an existing id again leaves the channel unchanged: importance stays 4 and the
        // description stays About.
        LNM.cpp_cNC("channel1", "Renamed", "", -2, "Other");
        assertEquals(4, manager.getNotificationChannel("channel1").getImportance());
        assertEquals("About", manager.getNotificationChannel("channel1").getDescription());
    }

    @Test
    public void scheduledNotificationFiresIntoTheChannelAndTheOtherCanBeCancelled() {
        LNM.cpp_cNC("news", "News", "", 1, "About");
        schedule(1, "First", false, 60);
        schedule(2, "Second", false, 120);
        assertEquals(Arrays.asList(1, 2), alarmIdentifiers());

        // Pausing and stopping puts the game in the background, so the fired alarm is posted as a
        // notification.
        controller.pause().stop();
        fire(1);
        Notification posted = notifications.getNotification(1);
        assertEquals("First", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 1", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppActivity.getSmallIcon(), posted.getSmallIcon().getResId());
        assertEquals("news", posted.getChannelId());
        // #FF0000 becomes the opaque ARGB value 0xFFFF0000.
        assertEquals(0xFFFF0000, posted.color);

        // The fired alarm is gone, leaving only identifier 2.
        assertEquals(Arrays.asList(2), alarmIdentifiers());
        LNM.cpp_rPSN(2);
        assertTrue(alarmIdentifiers().isEmpty());
    }

    @Test
    public void schedulingAnIdentifierAgainReplacesIt() {
        schedule(1, "First", false, 60);
        schedule(1, "Again", false, 600);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The second call replaces the alarm with the same request code and uses its own delay:
        // 600 s gives now plus 600000 ms.
        assertEquals(ShadowSystem.currentTimeMillis() + 600_000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void afterARebootThePendingNotificationsAreScheduledAgain() throws Exception {
        schedule(1, "First", false, 60);
        schedule(2, "Second", false, 120);
        schedule(3, "Third", false, 180);
        controller.pause().stop();
        fire(1);
        // Identifier 1 has fired and 3 is cancelled, so only 2 is still pending.
        LNM.cpp_rPSN(3);

        // A reboot loses the alarms and the process state; the preferences stay.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            activity.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        assertTrue(alarmIdentifiers().isEmpty());
        // Clearing the LNM singleton and the context makes the boot receiver work from the stored
        // preferences alone.
        field(LNM.class, "instance").set(null, null);
        field(AxmolActivity.class, "sContext").set(null, null);
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        idle();
        // Only the pending identifier 2 is scheduled again.
        assertEquals(Arrays.asList(2), alarmIdentifiers());
    }

    @Test
    public void tappingTheNotificationReportsItsIdentifier() throws Exception {
        schedule(7, "Tap", false, 1);
        controller.pause().stop();
        fire(7);
        // The content intent of the posted notification is delivered as a new intent to the
        // restarted activity, which reports its identifier through cDCN.
        Intent tap = shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent();
        controller.restart().resume().newIntent(tap);
        assertEquals(Arrays.asList(Arrays.asList(7)), Natives.of("cDCN"));
    }

    @Test
    public void inTheForegroundTheGameIsToldAndOnlyOverlayNotificationsShow() {
        schedule(1, "Quiet", false, 1);
        schedule(2, "Overlay", true, 1);
        fire(1);
        fire(2);
        // In the foreground both reach the game through cWSN, but only the overlay one is posted
        // as well.
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2)), Natives.of("cWSN"));
        assertEquals(1, notifications.size());
        assertEquals("Overlay", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void scheduledAfterThePauseItIsPostedInTheBackground() {
        controller.pause().stop();
        LNM.cpp_cNC("news", "News", "", 1, "About");
        schedule(1, "Later", false, 60);
        fire(1);
        assertEquals("Later", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Scheduled while in the background, it is posted and not reported through cWSN.
        assertTrue(Natives.of("cWSN").isEmpty());
    }

    @Test
    public void anAlarmWithoutItsBundleDoesNothing() {
        // An intent without extras is ignored: nothing is posted and no native is called.
        new LNAlarmReceiver().onReceive(activity, new Intent());
        assertEquals(0, notifications.size());
        assertTrue(Natives.calls.isEmpty());
    }

    @Test
    public void permissionRequestReportsTheAnswer() {
        LNM.cpp_rNP();
        assertEquals(LNM.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permission = {android.Manifest.permission.POST_NOTIFICATIONS};
        // Both answers are reported in order: true for granted, false for denied.
        activity.onRequestPermissionsResult(LNM.REQUEST_CODE, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(LNM.REQUEST_CODE, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(Arrays.asList(true), Arrays.asList(false)), Natives.of("cDRP"));
        assertTrue(LNM.cpp_aNA());
    }
}
