/*
 * Horizontal pager: onMeasure gives every child this view's exact size, onLayout places the
 * children one width apart, and the scroll offset decides which page is seen. Touches move the
 * content directly with scrollBy. On release a velocity or distance rule picks a page, and
 * snapToScreen animates there with the Scroller, which computeScroll advances frame by frame.
 * mCurScreen is the page index all of these share, and it is the one reported to the listener.
 */
package com.dradatra.SelfMobileCheck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, each as wide as this view, switched by a horizontal swipe or
 * snapToScreen.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling speed in pixels per second, compared with the tracker velocity computed over 1000 ms;
	 * above it a release turns the page whatever the drag distance.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page being shown or animated to; its resting scroll offset is mCurScreen times
	 * the view width.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX, mLastMotionY;
	private OnViewChangeListener mOnViewChangeListener;

	public interface OnViewChangeListener {
		void OnViewChange(int view);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured EXACTLY to this view's measured size, so each page fills one full
		// width.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		// Page i spans i*width to (i+1)*width, e.g. with width 480 the third page sits at
		// 960..1440.
		for (int i = 0; i < getChildCount(); i++, left += width) {
			getChildAt(i).layout(left, 0, left + width, b - t);
		}
		// The first layout (and a new size) shows the page set by setCurScreen.
		if (changed) {
			mScroller.abortAnimation();
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** Sets the page to show; may be called before the pages are added. */
	public void setCurScreen(int screen) {
		mCurScreen = screen;
		// While the width is still 0 this scroll lands at 0, and mCurScreen is what carries the
		// request on to layout.
		scrollTo(screen * getWidth(), 0);
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	/** Scrolls to the page, kept within 0..childCount-1, and reports it to the listener. */
	public void snapToScreen(int whichScreen) {
		// Clamping keeps out-of-range requests, such as -1 from a swipe on the first page, on a
		// real page.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration equals the distance in ms, e.g. 480 px takes 480 ms; a delta of 0 gives a
		// zero-length scroll.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		mCurScreen = whichScreen;
		invalidate();
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Requests another frame so computeScroll runs again until the Scroller reports it has
			// finished.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch during the snap animation takes the page over at once.
			return !mScroller.isFinished();
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - mLastMotionX);
			// Only a move past the touch slop that is more horizontal than vertical is taken from
			// the children; vertical moves stay with them.
			if (dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				mLastMotionX = x;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained on the first event of a gesture and recycled on up or cancel, so
		// each gesture starts a fresh one.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls the content toward higher
			// pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive X velocity means the finger moved right, which goes to the previous page;
			// the page checks stop a fling at either end.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Dragged past a quarter of the width goes to the next or previous page.
				int offset = getScrollX() - mCurScreen * getWidth();
				// Example with width 480 on page 1: scrollX 620 gives offset 140 > 120, so page 2;
				// scrollX 400 gives -80, so it snaps back to page 1.
				snapToScreen(mCurScreen + (offset > getWidth() / 4 ? 1 : offset < -getWidth() / 4 ? -1 : 0));
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Every event is consumed, so the rest of the gesture keeps arriving here.
		return true;
	}
}
