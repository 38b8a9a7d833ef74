/*
 * Forwards three platform calls unchanged: a notification channel constructor, a receiver
 * registration that takes an export flag, and a system service lookup keyed by class.
 */
package com.evvalin.classroommonitor;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

final class ApiModelHelper {
    static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static Intent registerReceiver(
            StudentActivity activity, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    static Object getSystemService(StudentPresenceService service, Class<?> type) {
        return service.getSystemService(type);
    }
}
