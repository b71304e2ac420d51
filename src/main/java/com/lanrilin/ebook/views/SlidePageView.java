/*
 * Draws a page turn in which both pages slide side by side with no shadow, and the two images
 * always meet at one edge. offsetX comes from onDragStart, onMove and onDragMove; startScroll
 * hands the remainder to the Scroller, and computeScroll advances offsetX each frame until a full
 * width is reached. onDraw draws the current page and then the next page, at positions set by the
 * sign of offsetX.
 */
package com.lanrilin.ebook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 *         平移翻页View
 *        继承页面基类BasePageView即可  详情参考BasePageView
 */

public class SlidePageView extends BasePageView{
    boolean scrollFinished = false;
    Float offsetX = 0f;
    Float lastTouchX = 0f;
    int direction;

    public SlidePageView(Context context, int width, int height) {
		super(context, width, height);
	}

    @Override
    public void setupPage(Context context, int width, int height) {
        touchPoint = new PointF();
        this.width = width;
        this.height = height;
        this.touchPoint.x = 0.01F;
        this.touchPoint.y = 0.01F;
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec) - this.topOffset);
}
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffaaaaaa);
		
		this.drawCurrentSliding(canvas, this.currentPage);
		this.drawNextSliding(canvas, this.nextPage);
	
	}
	// 绘制左移界面
    private void drawCurrentSliding(Canvas canvas, Bitmap bit) {
    
    	canvas.save();
       	float mixX = Math.abs(offsetX);
        // Forward (offsetX >= 0), the current page moves left by mixX; backward, its left part is
        // drawn starting at x = mixX, so the page moves right.
        if (offsetX>=0) {
                    canvas.drawBitmap(
                    		bit,
                            new Rect( (int)mixX,
                                    0, bit.getWidth(), bit.getHeight()),
                            new Rect(0, 0, (int) (getWidth() - mixX),
                                    this.getHeight()), null);
                    }else {
                    	canvas.drawBitmap(
                        		bit,
                                new Rect( 0,
                                        0, (int) (bit.getWidth()-mixX), bit.getHeight()),
                                new Rect((int)mixX, 0, getWidth(),
                                        this.getHeight()), null);
            }
        canvas.restore();	
    }
	// 绘制右移界面
    private void drawNextSliding(Canvas canvas, Bitmap bit) {
    	
    	canvas.save();
    	float mixX = Math.abs(offsetX);
	 	// Forward, the next page's left mixX columns fill the strip at the right edge: width 480
	 	// and offsetX 100 put columns 0..100 at 380..480, right against the current page's edge at
	 	// 380. Backward, its right mixX columns fill 0..mixX. At offset 0 the strip has no width
	 	// and nothing shows.
	 	if (offsetX>=0) {
                canvas.drawBitmap(
                		bit,
                        new Rect( 0,
                                0, (int)mixX, bit.getHeight()),
                        new Rect((int)(width-mixX), 0, width,
                                this.getHeight()), null);
                }else {
                	canvas.drawBitmap(
                			bit,
                            new Rect( (int)(width-mixX),
                                    0, width, bit.getHeight()),
                            new Rect(0, 0, (int) (mixX),
                                    this.getHeight()), null);
		   }
	 	    canvas.restore();
    }
	@Override
	public boolean onMove(Float x, MotionEvent event) {
        if (touchPoint != null){
            touchPoint.x = x;
        }
        offsetX = x-event.getX();
        lastTouchX = event.getX();
        int dir = 0;
        if (offsetX>0){
        dir = 1;
        }
        else if (offsetX<0){
        dir = 2;
        }
        // Fires when the sign of the drag is opposite to the current direction, since with dir in
        // 0..2 only 1^2 gives 3.
        if ((dir^direction)==3&&pageTurnListener!=null)
        { 
        this.pageTurnListener.onPageTurned();
    }
		if (this.hasMovedEnough()) {
		this.postInvalidate();
		}
	return hasMovedEnough();
	}

	@Override
	public void onDragMove(Float moveOffset, Float direction, MotionEvent event) {
    this.offsetX = moveOffset-event.getX();
}

	@Override
	public void startScroll(int direction) {
        this.scrollFinished = false;
        int dX = 0;
    // Direction 0 scrolls only the rest of the width on the current side; directions 1 and 2
    // scroll a full width, which computeScroll stops at one page.
    int distance = width - (int) Math.abs(offsetX);
    this.direction = direction;
    switch (direction) {
    case 0:
        dX = offsetX>0 ? distance : -distance;
        break;
    case 1:
        dX = width;
        break;
    case 2:
        dX = -width;
        break;
    default:
        dX = 0;
        break;
    }
    this.scroller.startScroll((int) this.touchPoint.x, 0, dX, 0,3000);
    this.postInvalidate();
    }		

	@Override
    public void computeScroll() {
    super.computeScroll();
    if (this.scroller.computeScrollOffset() && !this.scrollFinished) {
        float currX = this.scroller.getCurrX();
        // Each frame adds the displacement from touchPoint.x, which then moves to currX, so the
        // offset follows the scroller and reaches the full distance as it ends.
        offsetX += (int)(currX - (int) this.touchPoint.x);
        this.touchPoint.x = currX;
        // Once the offset passes a full width it is pinned to width for direction 1 or to -width
        // otherwise, and scrollFinished makes the remaining frames do nothing.
        if (Math.abs(offsetX)>width){
            this.scrollFinished = true;
            offsetX = direction == 1 ? (float) width:(float) -width;
        this.postInvalidate();
        }
        else{
        this.postInvalidate();
        }
    }
    }
	@Override
	public void abortScroll() {
    if (!this.scroller.isFinished()) {
        this.scroller.abortAnimation();
        }
    }

	public boolean hasMovedEnough() {
    // Uses integer division: at width 480 the drag must go past 24 px before the view redraws.
    return Math.abs(offsetX)>width / 20;
    }

	@Override
	public boolean onDragStart(Float lastOffset, Float offsetX, MotionEvent event) {
	boolean isRightDrag = true;
	// A finger at or left of the start means forward (direction 1, returns false); a finger to the
	// right means back (direction 2, returns true).
	if (lastOffset-event.getX()>=0) {
		direction = 1;
		isRightDrag = false;
	} else {
		direction = 2;
	}
    return isRightDrag;
    }
}
