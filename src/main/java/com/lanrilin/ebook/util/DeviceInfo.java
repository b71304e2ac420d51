/*
 * Static helpers read the package name, the ANDROID_ID setting and the app's version name and
 * code. The version values are cached in static fields after the first successful PackageManager
 * lookup.
 */
package com.lanrilin.ebook.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceInfo {
    static int cachedFlagA = -1;

    static int cachedFlagB = -1;

    static String cachedVersionName;

    static int cachedVersionCode = -1;

    public DeviceInfo() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        // A failed lookup stores an empty name, which isEmpty treats as no value, so the next call
        // queries PackageManager again.
        if (TextUtils.isEmpty(cachedVersionName)) {
            try {
                cachedVersionName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.logError(e);
                cachedVersionName = "";
            }
        }
        return cachedVersionName;
    }

    public static int getVersionCode(Context context) {
        // -1 marks no cached code; a failed lookup leaves it at -1, so the caller gets -1 and the
        // next call retries.
        if (cachedVersionCode == -1) {
            try {
                cachedVersionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return cachedVersionCode;
    }


}
