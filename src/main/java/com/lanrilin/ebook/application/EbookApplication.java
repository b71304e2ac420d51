/*
 * Sets up process-wide state when the app process starts: a static handle to the application
 * object, a battery status receiver, the directory paths held in LogPaths, a crash handler and the
 * Umeng analytics SDK. onCreate runs these steps in a fixed order, so the LogPaths fields are
 * already filled in when the crash handler is installed.
 */
package com.lanrilin.ebook.application;

import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.lanrilin.ebook.config.CrashHandler;
import com.lanrilin.ebook.config.LogPaths;
import com.lanrilin.ebook.receiver.BatteryStatusReceiver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class EbookApplication extends MultiDexApplication {

    public static boolean debugEnabled = false;

    /**
     * Set by the constructor, so getInstance returns null only before the framework has built the
     * application object.
     */
    private static EbookApplication instance = null;

    public static EbookApplication getInstance() {
        return instance;
    }

    public EbookApplication() {
        instance = this;
    }

    private BatteryStatusReceiver batteryReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (instance == null) instance = this;
        initAnalytics();
        registerBatteryReceiver();
        initStoragePaths();
        initServices();
        initTasks();
        CrashHandler.getInstance().install(getApplicationContext());
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "UMENG", 1, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    private void initAnalytics() {
    }

    private void registerBatteryReceiver() {
        // Reuses the receiver built on an earlier call, so a second call registers the same object
        // rather than a new one.
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryStatusReceiver();
        }
        batteryReceiver.register(getApplicationContext());
    }

    private void initStoragePaths() {
        // Chooses the root directory: external storage when its state is MEDIA_MOUNTED, otherwise
        // the app's private files directory; both branches put ebook/ and crashlog/ under that
        // root.
        boolean sdCardExit = TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
        if (sdCardExit) {
            // With external storage at /storage/emulated/0 this gives a root of
            // /storage/emulated/0/EbookApp/ and an ebook path of
            // /storage/emulated/0/EbookApp/ebook/.
            LogPaths.rootPath = Environment.getExternalStorageDirectory() + "/EbookApp/";
            LogPaths.ebookPath = LogPaths.rootPath + "ebook/";
            LogPaths.crashLogPath = LogPaths.rootPath + "crashlog/";
        } else {
            LogPaths.rootPath = getFilesDir().getAbsolutePath() + "/";
            LogPaths.ebookPath = LogPaths.rootPath + "ebook/";
            LogPaths.crashLogPath = LogPaths.rootPath + "crashlog/";
        }
    }

    private void initServices() {
    }

    private void initTasks() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
