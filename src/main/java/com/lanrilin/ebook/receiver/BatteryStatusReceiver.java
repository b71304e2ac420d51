/*
 * Caches the battery percentage in a static field shared by all instances. register subscribes
 * this receiver to the battery broadcast, onReceive turns level and scale into a percentage, and
 * any code reads the latest value through getBatteryLevel.
 */
package com.lanrilin.ebook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps the last battery level reported by ACTION_BATTERY_CHANGED, for the reader's status line.
 */
public class BatteryStatusReceiver extends BroadcastReceiver {

    /** Percent; stays full until the first broadcast arrives. */
    private static int batteryLevel = 100;

    public void register(Context context) {
        // The battery broadcast is sticky, so registering delivers the current state at once
        // instead of waiting for the next change.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (-1) or a zero scale keeps the previous value, which also keeps the
        // division from dividing by zero.
        if (level >= 0 && scale > 0) {
            // Integer math truncates: level 45 of scale 50 gives 90, and level 2 of scale 3 gives
            // 66.
            batteryLevel = level * 100 / scale;
        }
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }
}
