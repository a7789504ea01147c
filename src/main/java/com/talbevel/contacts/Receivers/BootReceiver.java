/*
 * Re-arms TimingReceiver's repeating alarm whenever this receiver gets a broadcast.
 */
package com.talbevel.contacts.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TimingReceiver.scheduleRepeatingAlarm(context);
    }
}
