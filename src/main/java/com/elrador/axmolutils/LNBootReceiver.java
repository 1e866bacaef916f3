/*
 * On every broadcast it receives, asks the LNM instance to reschedule all notifications, printing
 * any exception instead of letting it escape onReceive.
 */
package com.elrador.axmolutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LNBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LNM.getInstance().rescheduleAllNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
