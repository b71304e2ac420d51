package com.lanrilin.ebook.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * New versions come from the app store, so installing means opening the package's store page.
 */
public class ApkInstaller {

    public static void install(Context context, String pkg) {
        openMarketPage(context, pkg);
    }

    public static void openMarketPage(Context context, String pkg) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
    }
}
