/*
 * Stores the device type and a privacy-agreement flag in the "data" preferences file, which is
 * separate from the "app" file read by the consent screen.
 */
package com.norletor.yongleSmart;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalDataUtils {
    private static final String KEY_AGREE_PRIVACY = "KEY_AGREE_PRIVACY";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static Context context;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences preferences;

    /**
     * Must run before any other method here, since all of them use the preferences and editor set
     * here.
     */
    public static void init(Context context) {
        LocalDataUtils.context = context;
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void setDeviceType(int type) {
        editor.putInt(KEY_DEVICE_TYPE, type);
        // commit writes synchronously, so a later getDeviceType sees the new value.
        editor.commit();
    }

    public static int getDeviceType() {
        // Returns -1 when no type has been stored.
        return preferences.getInt(KEY_DEVICE_TYPE, -1);
    }

    public static void setAgreePrivacy(boolean isAgree) {
        editor.putBoolean(KEY_AGREE_PRIVACY, isAgree);
        editor.commit();
    }

    public static boolean getAgreePrivacy() {
        return preferences.getBoolean(KEY_AGREE_PRIVACY, false);
    }
}
