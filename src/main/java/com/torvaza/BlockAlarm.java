/*
 * Broadcast receiver that, on each delivered broadcast, calls MyApp.checkBlock with the received
 * context and the value 1.
 */
package com.torvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BlockAlarm extends BroadcastReceiver {
    public static int alarmId;
    public static boolean alarmSet;

    public BlockAlarm() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApp.checkBlock(context, 1);
    }
}
