/*
 * Draws a page turn in which the top page slides off over the other one, with a gradient shadow
 * along the moving edge. Drag input sets offsetX; startScroll then hands the rest of the turn to
 * the Scroller, and computeScroll feeds its position back into offsetX on each frame until the
 * page is fully across. onDraw picks the layering from direction: 2 slides the next page in from
 * the left over the current one, and any other value slides the current page off to the left over
 * the next.
 */
package com.lanrilin.ebook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

/**
 *        带有阴影的翻页View
 *        继承页面基类BasePageView即可  详情参考BasePageView
 */

public class ShadowPageView extends BasePageView{

	/**
	 * Signed drag distance in pixels, start x minus current x: it is positive when the finger
	 * moved left (forward) and negative when it moved right.
	 */
	Float offsetX = 0f;
	Float lastTouchX = 0f;
	int direction;
    boolean scrollFinished = false;

    /**
     * Assigned in createShadows during the base constructor; these fields have no declared
     * initializer, so those values are kept.
     */
    GradientDrawable leftShadow;
	GradientDrawable rightShadow;

	public ShadowPageView(Context context, int width, int height) {
		super(context, width, height);
	}

    @Override
    public void setupPage(Context context, int width, int height) {

    	// 触摸点初始化
        this.touchPoint = new PointF();
    	this.width = width;
    	this.height = height;
    	this.touchPoint.x = 0.01F;
        this.touchPoint.y = 0.01F;
        
        // create the page edge shadows
		 createShadows();
		}
    
	
    private void createShadows() {
		// 颜色渐进
     	int[] mBackShadowColors = new int[] { 0xb0333333, 0x333333};
     	rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mBackShadowColors);
     	rightShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
     	
     	leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, mBackShadowColors);
     	leftShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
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
		// 画布颜色灰色

		// 绘制当前页、下一页滑动产生的阴影
		if (direction == 1){
			this.drawFullPage(canvas, this.nextPage);
			this.drawCurrentWithShadow(canvas, this.currentPage);
		} else if (direction == 2) {
			this.drawFullPageBack(canvas, this.currentPage);
			this.drawNextWithShadow(canvas, this.nextPage);
		} else {
			this.drawFullPage(canvas, this.nextPage);
			this.drawCurrentWithShadow(canvas, this.currentPage);
		}
		
	}
	
	// 绘制左移界面的 和阴影
    private void drawCurrentWithShadow(Canvas canvas, Bitmap bitmap) {
    	canvas.save();

    	// 绘制左移页
        float mix = Math.abs(offsetX);
        // Skipped once mix reaches width, when the page has fully left. Otherwise, at width 480
        // and mix 100, the shadow is width/20 wide and covers 380..404, just right of the page's
        // visible edge.
        if(mix!=width){
        	leftShadow.setBounds((int) (width - mix), 0, (int) (width
                    - mix + (width / 20)), height);
        	leftShadow.draw(canvas);
        }
        // Cuts the left mix columns off the bitmap and draws the rest from x 0, so the page
        // appears pushed left by mix.
        Rect src = new Rect((int) mix, 0, getWidth(),
                bitmap.getHeight());
        Rect dst = new Rect(0, 0, (int) (getWidth() - mix), getHeight());
        canvas.drawBitmap(bitmap, src, dst, null);
        canvas.restore();

	}
	
	// 绘制主页完整页
    private void drawFullPage(Canvas canvas, Bitmap mCurPageBitmap) {
        canvas.save();
        canvas.drawBitmap(mCurPageBitmap,
                new Rect(0, 0, mCurPageBitmap.getWidth(), mCurPageBitmap
                        .getHeight()),
                new Rect(0, 0, this.getWidth(), this.getHeight()), null);
        canvas.restore();
    }
	
	// 绘制右移界面的 和阴影
    private void drawNextWithShadow(Canvas canvas, Bitmap bitmap) {
    	canvas.save();

    	// 绘制右移页
        float mix = Math.abs(offsetX);
    
    	leftShadow.setBounds((int) mix
            , 0, (int) (mix+(width / 20)), height);
    	leftShadow.draw(canvas);
        
        // Takes the rightmost mix columns of the next page and draws them at 0..mix, with the
        // shadow on the current page just to their right; for mix 100 on a 480 wide view, columns
        // 380..480 appear at 0..100.
        Rect src = new Rect((int)(getWidth()-mix), 0, getWidth(),
                bitmap.getHeight());
        Rect dst = new Rect(0, 0, (int) (mix), getHeight());
        canvas.drawBitmap(bitmap, src, dst, null);
        canvas.restore();
    }
	
	// 绘制后退时的底层完整页
    private void drawFullPageBack(Canvas canvas, Bitmap backgroundBitmap) {
        canvas.save();
        canvas.drawBitmap(backgroundBitmap,
                new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap
                        .getHeight()),
                new Rect(0, 0, this.getWidth(), this.getHeight()), null);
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
        // With dir in 0..2, the XOR is 3 only when one value is 1 and the other is 2, so the
        // listener fires when the drag crosses to the side opposite the current direction.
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
        int distance = width - (int) Math.abs(offsetX);
        this.direction = direction;
        switch (direction) {
        case 0:
            // Direction 0 scrolls only the distance that remains on the side the page already
            // leans to: width 480 and offsetX 100 gives 380. Directions 1 and 2 scroll a full
            // width.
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
        // The animation starts from touchPoint.x because computeScroll measures each step from
        // there; 3000 is the duration in milliseconds.
        this.scroller.startScroll((int) this.touchPoint.x, 0, dX, 0,3000);
        this.postInvalidate();
	}		
	
	// 滑动
	    @Override
	public void computeScroll() {
        super.computeScroll();
        if (this.scroller.computeScrollOffset() && !this.scrollFinished) {
            float currX = this.scroller.getCurrX();
            // The step is measured from touchPoint.x, which then moves to currX, so each frame
            // adds only the displacement since the previous frame.
            offsetX += (int)(currX - (int) this.touchPoint.x);
            this.touchPoint.x = currX;
            // Past a full width the offset is pinned to width for direction 1 and to -width
            // otherwise, and scrollFinished stops later frames from changing it.
            if (Math.abs(offsetX)>width){
                this.scrollFinished = true;
                offsetX = direction == 1 ? (float) width:(float) -width;
            this.postInvalidate();
            } else {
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
		// The threshold is a twentieth of the width, using integer division: 24 px at width 480.
		return Math.abs(offsetX)>width / 20;
		}
	
	@Override
	 public boolean onDragStart(Float lastOffset, Float offsetX, MotionEvent event) {
		// 判断是往左还是往右
        boolean isRightDrag = true;
        // A finger at or left of the drag start means forward (direction 1, returns false); a
        // finger right of it means back (direction 2, returns true).
        if (lastOffset-event.getX()>=0) {
        	direction = 1;
        	isRightDrag = false;
        } else {
        	direction = 2;
        }
        return isRightDrag;
	}
}
