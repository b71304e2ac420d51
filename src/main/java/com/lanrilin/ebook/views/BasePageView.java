/*
 * Holds the state shared by the page-turning views: the view size, the two page bitmaps, the last
 * touch point and a Scroller. Callers pass the bitmaps in through setBitmaps and drive a turn
 * through the abstract drag, move and scroll hooks. Each subclass decides when a turn has happened
 * and then calls the listener's onPageTurned.
 */
package com.lanrilin.ebook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public abstract class BasePageView extends View {
    /**
     * These are defaults only, until setupPage replaces them with the constructor's values.
     */
    protected int width = 480;
    protected int height = 800;
    protected int topOffset;
    
    protected Bitmap currentPage = null;
    protected Bitmap nextPage = null;		
    
    protected PointF touchPoint = new PointF();
    
    protected PageTurnListener pageTurnListener; 
    
    protected Scroller scroller;
    
    // the constructor of the base_page_view
    public BasePageView (Context context, int width, int height) {
    	super(context);
    	
    	// setupPage runs inside this constructor, after the scroller exists but before a
    	// subclass's field initializers run, so any value it writes to a subclass field that has a
    	// declared initializer is overwritten afterwards.
    	scroller = new Scroller(context);
    	setupPage(context, width, height);
    }  
    
    public abstract void setupPage(Context context, int width, int height);
    
    public void setBitmaps (Bitmap currentPage, Bitmap nextPage) {
    	this.currentPage = currentPage;
    	this.nextPage = nextPage;
    }
    
    public abstract boolean onMove(Float moveDistance, MotionEvent event);
    
    public abstract boolean onDragStart(Float lastOffset, Float offsetX, MotionEvent event);

    public abstract void startScroll(int direction);
    
    public abstract void onDragMove(Float moveOffset, Float direction, MotionEvent event);

    public void abortScroll() {
        if(!scroller.isFinished()){
        	scroller.abortAnimation();
        }
    }

    public void setPageTurnListener(PageTurnListener pageTurnListener){
    	this.pageTurnListener = pageTurnListener;
    }

    public void clearPageTurnListener(PageTurnListener pageTurnListener) {
    	this.pageTurnListener = null;
    }
    public PageTurnListener getPageTurnListener() {
    	return this.pageTurnListener;
    }
    
    public static interface PageTurnListener {
    	 public void onPageTurned();
    }
    
 }
