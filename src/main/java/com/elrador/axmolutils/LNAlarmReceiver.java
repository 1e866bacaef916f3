/*
 * Passes the notification bundle carried by a received broadcast, together with the receiving
 * context, to the triggerNotification method of the LNM instance.
 */
package com.elrador.axmolutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LNAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the notification bundle are ignored.
        Bundle bundle = intent.getBundleExtra(LNM.BUNDLE_NOTIFICATION_KEY);
        if (bundle != null) {
            LNM.getInstance().triggerNotification(context, bundle);
        }
    }
}
