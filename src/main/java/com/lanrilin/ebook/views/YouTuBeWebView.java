/*
 * Extends WebView so that it calls a listener after each onDraw, letting callers react once the
 * content is painted.
 */
package com.lanrilin.ebook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 每次绘制后通知监听器的WebView
 */
public class YouTuBeWebView extends WebView {
    public interface DrawListener {
        void onDrawn();
    }

    DrawListener drawListener;

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public YouTuBeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public YouTuBeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public YouTuBeWebView(Context context){
        super(context);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any exception from the listener is swallowed, including the one thrown when no listener
        // has been set, so drawing is never interrupted.
        try {
            drawListener.onDrawn();
        } catch (Exception e) {

        }
    }
}
