/*
 * Keeps the most recently registered Activity through a weak reference, plus a weak-keyed map of
 * registered activities.
 */
package com.lanrilin.ebook.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 记录最近注册的Activity（弱引用）
 */
public class ActivityTracker {

    private static WeakReference<Activity> currentActivityRef;
    private static WeakHashMap<Activity, Object> activityRecords = new WeakHashMap<>();

    public static void register(Activity activity) {
        currentActivityRef = new WeakReference<>(activity);
        //用于弱引用
        activityRecords.put(activity, null);
    }

    /**
     * 获取最后一个存活的Activity
     */
    public static Activity getCurrentActivity() {
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    /**
     * Only the map entry is removed, so getCurrentActivity can still return this activity until
     * another is registered or it is collected.
     */
    public static void unregister(Activity activity) {
        activityRecords.remove(activity);
    }

}
