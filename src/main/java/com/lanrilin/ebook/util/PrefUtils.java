/*
 * Reads and writes single typed values in a named SharedPreferences file, and defines typed key
 * constants that pair a stored key name with its default. Each call opens the file itself, using
 * MODE_MULTI_PROCESS from API 11 on and MODE_PRIVATE before that. Each write uses commit, which
 * saves to disk before returning and so blocks the calling thread. Callers pass a PrefKey's key
 * and defaultValue separately, as AppUtils.recordSearchKey does with SEARCH_KEY_ARRAY.
 */
package com.lanrilin.ebook.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Set;

import org.json.JSONArray;

public class PrefUtils {

    @SuppressLint("InlinedApi")
    public static boolean getBoolean(Context context, String prefFileName, String key, boolean defValue) {
        SharedPreferences prefs = null;
        // Only the boolean pair accepts a null context: getBoolean returns defValue and putBoolean
        // does nothing. The int, long and string methods throw NullPointerException on a null
        // context.
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // MODE_MULTI_PROCESS makes the framework check the file on disk for changes when
                // it is opened again, so values written by another process are picked up.
                prefs = context.getSharedPreferences(prefFileName, Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
            }
        }

        if (null != prefs) {
            return prefs.getBoolean(key, defValue);
        }
        return defValue;
    }

    @SuppressLint("InlinedApi")
    public static void putBoolean(Context context, String prefFileName, String key, boolean value) {
        SharedPreferences prefs = null;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                prefs = context.getSharedPreferences(prefFileName, Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
            }
        }
        if (null != prefs) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    @SuppressLint("InlinedApi")
    public static int getInt(Context context, String preferencesFileName, String key, int defValue) {
        SharedPreferences prefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_MULTI_PROCESS);
        } else {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defValue);
    }

    @SuppressLint("InlinedApi")
    public static void putInt(Context context, String preferencesFileName, String key, int value) {
        SharedPreferences prefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_MULTI_PROCESS);
        } else {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        }
        prefs.edit().putInt(key, value).commit();
    }

    @SuppressLint("InlinedApi")
    public static long getLong(Context context, String preferencesFileName, String key, long defValue) {
        SharedPreferences prefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_MULTI_PROCESS);
        } else {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        }
        return prefs.getLong(key, defValue);
    }

    @SuppressLint("InlinedApi")
    public static void putLong(Context context, String preferencesFileName, String key, long value) {
        SharedPreferences prefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_MULTI_PROCESS);
        } else {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        }
        prefs.edit().putLong(key, value).commit();
    }

    @SuppressLint("InlinedApi")
    public static String getString(Context context, String preferencesFileName, String key, String defValue) {
        SharedPreferences prefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_MULTI_PROCESS);
        } else {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

        }
        return prefs.getString(key, defValue);
    }

    @SuppressLint("InlinedApi")
    public static void putString(Context context, String preferencesFileName, String key, String value) {
        SharedPreferences prefs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_MULTI_PROCESS);
        } else {
            prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        }
        // Passing null as the value removes the key, so the next getString returns the default.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * An immutable pair of a stored key name and the default to use when nothing is saved; it does
     * no reading or writing itself.
     */
    public static class PrefKey<T> {
        public final String   key;
        public final T defaultValue;

        public PrefKey(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    public static class AppPrefKeys {
        /**
         * With a null default, getString returns null until a value is saved.
         */
        public static final PrefKey<String> SITE = new PrefKey<String>("site", null);
        /**
         * A string set cannot be read back with getString. SharedPreferences throws
         * ClassCastException when the stored type differs from the requested one.
         */
        public static final PrefKey<Set<String>> SITE_LANGUAGE = new PrefKey<Set<String>>("site_language", null);
        public static final PrefKey<String> SITE_LANGUAGE_COMPATIBLE = new PrefKey<String>("site_language_compatible", null);
        public static final PrefKey<Integer> FONT_SIZE = new PrefKey<Integer>("fontsize", 2);
        public static final PrefKey<Integer> FLIP_MODE = new PrefKey<Integer>("flipmode", 0);
        public static final PrefKey<Integer> LINE_SPACE = new PrefKey<Integer>("linespace", 1);
        public static final PrefKey<Boolean> NIGHT_STYLE = new PrefKey<Boolean>("nightstyle", false);
        /**
         * Store and read this with putLong/getLong. Reading a long key through getInt throws
         * ClassCastException.
         */
        public static final PrefKey<Long> LAST_DOWNLOAD_TIME = new PrefKey<Long>("lastdownload_time", 0L);
    }

    public static class UserPrefKeys {
        /**
         * These defaults are empty strings rather than null, so an unset value reads back as "".
         */
        public static final PrefKey<String> DEVICE_USER = new PrefKey<String>("device_user", "");
        public static final PrefKey<String> USER_TOKEN = new PrefKey<String>("user_token", "");
        /**
         * The default is the text of an empty JSON array, so with no history stored,
         * recordSearchKey parses an empty list. The key text is what is stored on disk, so
         * changing it makes earlier history unreachable.
         */
        public static final PrefKey<String> SEARCH_KEY_ARRAY = new PrefKey<String>("setting_serach_key_array", new JSONArray().toString());
        /**
         * This value is stored as a long, so it follows the same getLong and putLong rule as
         * LAST_DOWNLOAD_TIME.
         */
        public static final PrefKey<Long> LAST_INTERSTITIAL_SHOW = new PrefKey<Long>("last_interstitial_show", 0L);
    }
}
