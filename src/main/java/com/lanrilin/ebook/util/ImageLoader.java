/*
 * Loads a URL into an ImageView as a bitmap through Glide, tied to the given Activity, via one
 * shared instance. Loads that fail, and images more than three times wider than tall, show the
 * empty_default drawable instead.
 */
package com.lanrilin.ebook.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cocoreader.ebook.R;

public class ImageLoader {

    private String tag = "ImageLoader";

    /**
     * The holder class is loaded on the first getInstance call, and class initialization creates
     * exactly one instance without explicit locking.
     */
    private static class InstanceHolder {
        private static final ImageLoader instance = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older devices skip that test. The target is
     * bound to the view, so Glide cancels a load that an earlier call started for the same view.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void load(final Activity activity, String url, final ImageView imageView) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
            Glide.with(activity)
                    .load(url).asBitmap().into(new BitmapImageViewTarget(imageView) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    // For a bitmap 300 pixels high, a width of 900 is still shown, while 901 gets
                    // the placeholder.
                    if (resource.getWidth() > resource.getHeight() * 3) {
                        imageView.setImageResource(R.drawable.empty_default);
                    } else {
                        imageView.setImageBitmap(resource);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    imageView.setImageResource(R.drawable.empty_default);
                }
            });
        } else {
            // When the Activity is destroyed, nothing is requested and the view keeps its current
            // image.
            Log.i(tag, "Picture loading failed,activity is Destroyed");
        }
    }
}
