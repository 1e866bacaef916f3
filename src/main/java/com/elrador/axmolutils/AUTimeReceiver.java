/*
 * Forwards each broadcast it receives to native code through AU.cTDCN, but only while the static
 * flag AU.tReceiverListening is set.
 */
package com.elrador.axmolutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AUTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clock and time-zone changes reach native code only after cpp_rFTCN asked for them.
        if (AU.tReceiverListening) {
            AU.cTDCN();
        }
    }
}
