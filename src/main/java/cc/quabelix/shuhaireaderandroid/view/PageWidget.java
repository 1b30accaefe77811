/*
 * Draws a page and animates a horizontal page turn between two bitmaps. The caller sets both
 * bitmaps, calls calcCornerXY, then feeds touches to doTouchEvent. While turning, onDraw shows the
 * next page and clips the current page to the side not yet revealed. On release, a Scroller slides
 * the edge across, and computeScroll then ends the turn by making the next page current.
 */
package cc.quabelix.shuhaireaderandroid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 翻页控件：平时显示当前页，翻页时下一页从按下的一角露出，抬起后滑完
 */
public class PageWidget extends View {
	private int mWidth;
	private int mHeight;
	/**
	 * Until setBitmaps is called, onDraw draws nothing.
	 */
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	// 按下的角，0或mWidth
	private int mCornerX;
	// 翻页边线的横坐标，下一页露出在它与mCornerX之间
	private float mTouchX;
	private boolean mTouching;
	/**
	 * True from touch-down until the release animation ends or is aborted.
	 */
	private boolean mTurning;
	private Scroller mScroller;
	private Paint mEdgePaint;

	public PageWidget(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		mScroller = new Scroller(context);
		mEdgePaint = new Paint();
		mEdgePaint.setColor(Color.GRAY);
		mEdgePaint.setStrokeWidth(2);
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
	}

	/**
	 * 停止正在进行的翻页，直接显示下一页
	 */
	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			endTurn();
		}
	}

	/**
	 * 按下点在左半边从左角翻，否则从右角翻；翻页只沿横向，y不影响
	 */
	public void calcCornerXY(float x, float y) {
		// mCornerX changes only here, so it must be called before ACTION_DOWN. For example, with a
		// width of 480, x = 240 gives the left corner, 0.
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
	}

	public boolean doTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			mTurning = true;
			mTouchX = event.getX();
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mTouching) {
				return false;
			}
			mTouchX = event.getX();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mTouching) {
				return false;
			}
			mTouching = false;
			// 边线滑到按下角的对边，下一页全部露出
			int dx = (int) ((mCornerX == 0 ? mWidth : 0) - mTouchX);
			// Only x is animated, over 400 ms.
			mScroller.startScroll((int) mTouchX, 0, dx, 0, 400);
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public void computeScroll() {
		// Each frame moves the edge to the scroller's x and requests another draw.
		if (mScroller.computeScrollOffset()) {
			mTouchX = mScroller.getCurrX();
			postInvalidate();
		} else if (mTurning && !mTouching) {
			endTurn();
		}
	}

	private void endTurn() {
		mTurning = false;
		// Both fields then refer to the same bitmap until setBitmaps supplies a new pair.
		mCurPageBitmap = mNextPageBitmap;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null) {
			return;
		}
		if (!mTurning) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			return;
		}
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		canvas.save();
		// 当前页只画在还没露出的一侧
		if (mCornerX == 0) {
			// From the left corner, the next page shows left of the edge and the current page
			// right of it.
			canvas.clipRect(mTouchX, 0, mWidth, mHeight);
		} else {
			canvas.clipRect(0, 0, mTouchX, mHeight);
		}
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.restore();
		canvas.drawLine(mTouchX, 0, mTouchX, mHeight, mEdgePaint);
	}
}
