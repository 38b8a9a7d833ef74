/*
 * Keeps the app's settings in one private shared-preferences file: a generated client id, the
 * student-mode switch, the last status and error, a clamped heartbeat interval, an exit-unlock
 * flag and a cached unlock code. It also derives a device label from system settings and builds an
 * OS description string. Every write uses apply(), which updates the in-memory values at once and
 * saves to disk later.
 */
package com.evvalin.classroommonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.security.SecureRandom;

public final class CmPrefs {
    private static final String PREF = "cm_android";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_HOSTNAME = "hostname";
    private static final String KEY_STUDENT_ENABLED = "student_enabled";
    private static final String KEY_LAST_STATUS = "last_status";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_INTERVAL = "heartbeat_interval";
    private static final String KEY_EXIT_UNLOCKED = "exit_unlocked";
    private static final String KEY_CACHED_UNLOCK = "cached_unlock_code";

    private CmPrefs() {}

    /**
     * Uses the application context, so activities and services passing different contexts reach
     * the same preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Creates the id on first use and reuses it afterwards. When nothing is stored, or the stored
     * value lacks the prefix, a new id is built from 12 random bytes (the prefix plus 24 hex
     * characters) and saved.
     */
    public static String ensureClientId(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString(KEY_CLIENT_ID, "");
        if (id == null || !id.startsWith("AND_")) {
            id = "AND_" + randomHex(12);
            p.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        return id;
    }

    /**
     * Unlike ensureClientId, this never creates an id, so it returns an empty string until one has
     * been generated.
     */
    public static String getClientId(Context context) {
        return prefs(context).getString(KEY_CLIENT_ID, "");
    }

    public static String getDisplayName(Context context) {
        return deviceLabel(context);
    }

    public static String getHostname(Context context) {
        String stored = prefs(context).getString(KEY_HOSTNAME, "");
        if (stored != null && !stored.trim().isEmpty()) {
            return deviceLabel(context);
        }
        return deviceLabel(context);
    }

    public static void setHostname(Context context, String value) {
        prefs(context).edit().putString(KEY_HOSTNAME, deviceLabel(context)).apply();
    }

    public static boolean isStudentEnabled(Context context) {
        return prefs(context).getBoolean(KEY_STUDENT_ENABLED, false);
    }

    public static void setStudentEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_STUDENT_ENABLED, enabled).apply();
    }

    /**
     * Nulls are stored as empty strings, so getLastStatus and getLastError never return null for
     * values written here.
     */
    public static void setLastStatus(Context context, String status, String error) {
        prefs(context).edit()
                .putString(KEY_LAST_STATUS, status != null ? status : "")
                .putString(KEY_LAST_ERROR, error != null ? error : "")
                .apply();
    }

    public static String getLastStatus(Context context) {
        return prefs(context).getString(KEY_LAST_STATUS, "");
    }

    public static String getLastError(Context context) {
        return prefs(context).getString(KEY_LAST_ERROR, "");
    }

    /**
     * Defaults to 15 seconds when no interval has been saved.
     */
    public static int getHeartbeatInterval(Context context) {
        return prefs(context).getInt(KEY_INTERVAL, 15);
    }

    public static void setHeartbeatInterval(Context context, int seconds) {
        // Clamps the value to 5..300 seconds: 2 is stored as 5, 1000 as 300, and 20 unchanged.
        int v = Math.max(5, Math.min(300, seconds));
        prefs(context).edit().putInt(KEY_INTERVAL, v).apply();
    }

    public static boolean isExitUnlocked(Context context) {
        return prefs(context).getBoolean(KEY_EXIT_UNLOCKED, false);
    }

    public static void setExitUnlocked(Context context, boolean unlocked) {
        prefs(context).edit().putBoolean(KEY_EXIT_UNLOCKED, unlocked).apply();
    }

    public static void setCachedUnlockCode(Context context, String code) {
        // The code is trimmed before it is stored, and null becomes an empty string.
        prefs(context).edit().putString(KEY_CACHED_UNLOCK, code != null ? code.trim() : "").apply();
    }

    public static String getCachedUnlockCode(Context context) {
        return prefs(context).getString(KEY_CACHED_UNLOCK, "");
    }

    public static String defaultHostname(Context context) {
        return deviceLabel(context);
    }

    /**
     * Tries named settings in turn, then the hardware model, then a fixed label. A lookup that
     * throws or gives a blank name falls through to the next source, and any name found is
     * returned trimmed.
     */
    public static String deviceLabel(Context context) {
        String n;
        try {
            n = Settings.Global.getString(context.getContentResolver(), "device_name");
            if (n != null && !n.trim().isEmpty()) return n.trim();
        } catch (Exception ignored) {}
        try {
            n = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            if (n != null && !n.trim().isEmpty()) return n.trim();
        } catch (Exception ignored) {}
        try {
            n = Settings.Global.getString(context.getContentResolver(), "device_name");
            if (n != null && !n.trim().isEmpty()) return n.trim();
        } catch (Exception ignored) {}
        if (Build.MODEL != null && !Build.MODEL.trim().isEmpty()) return Build.MODEL.trim();
        return "Android";
    }

    public static String buildOsVersion() {
        String os = "Android " + (Build.VERSION.RELEASE != null
                ? Build.VERSION.RELEASE : "?") + " " + (Build.MODEL != null
                ? Build.MODEL : "device");
        // Truncates to 60 characters first, then swaps each '|' for a space, so the result is at
        // most 60 characters long and contains no '|'.
        return (os.length() > 60 ? os.substring(0, 60) : os).replace("|", " ");
    }

    private static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        new SecureRandom().nextBytes(buf);
        StringBuilder sb = new StringBuilder(bytes * 2);
        // %02x pads to two digits and prints a negative byte as its unsigned value, so -1 becomes
        // ff and every byte yields exactly two characters.
        for (byte b : buf) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static void setDisplayName(Context context, String name) {}
}
