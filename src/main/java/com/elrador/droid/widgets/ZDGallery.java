/*
 * Adds a timed slide show to the Android Gallery. A handler message moves the selection forward
 * one item after a delay. Touches pause the slide show and re-arm it, and a fling ends it. The
 * fling then moves one item with an animation time taken from its speed. The handler does not
 * schedule the next step itself, so onCurrentImageLoaded must be called once each shown image is
 * ready to keep the show going.
 */
package com.elrador.droid.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ZDGallery extends Gallery {
	
	private static final int NEXT_SLIDE = 1;
	/**
	 * Milliseconds before the next step; a touch release re-arms with 1500 less, so 4500.
	 */
	private static final int SLIDE_DELAY = 6000;
	
	
	private Handler mSlideShowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
        	switch(msg.what) {
        		case NEXT_SLIDE: {
                	// A step that arrives while a finger is down is dropped; clearing queued
                	// copies leaves at most one step pending.
                	if (mIsSlideShowing && !mDragging) {
	                    mSlideShowHandler.removeMessages(NEXT_SLIDE);
	                    // The show stops at the last item instead of wrapping; an empty gallery
	                    // (position -1, count 0) also stops here.
	                    if (getSelectedItemPosition() >= (getCount() - 1))
	                        mIsSlideShowing = false;
	                    else {
		                    // Selects the next item directly: a fling sized for the old scroller
		                    // falls short and snaps back on newer platforms, and a key move needs
		                    // the next item laid out, which it is not while the shown one fills
		                    // the gallery.
		                    setSelection(getSelectedItemPosition() + 1, true);
	                    }
                	}
                	break;
        		}
        		default:
        			break;
        	}
		}
	};
	
	private boolean mIsSlideShowing = false;
	
	
	public ZDGallery(Context context) {
		super(context);
	}
	
	public ZDGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ZDGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean getSlideShowState() {
		return mIsSlideShowing;
	}
	
	public void toggleSlideShowState() {
		mIsSlideShowing = !mIsSlideShowing;
		
		if (mIsSlideShowing) {
	    	Message msg = mSlideShowHandler.obtainMessage(NEXT_SLIDE);
			mSlideShowHandler.sendMessageDelayed(msg, SLIDE_DELAY);
		}
		
		else
			mSlideShowHandler.removeMessages(NEXT_SLIDE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Cancels any pending step, and the flag makes the handler ignore a step already
				// on its way.
				mDragging = true;
				mSlideShowHandler.removeMessages(NEXT_SLIDE);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mDragging = false;
				if (mIsSlideShowing) {
					Message msg = mSlideShowHandler.obtainMessage(NEXT_SLIDE);
					mSlideShowHandler.sendMessageDelayed(msg, SLIDE_DELAY - 1500);
				}
				break;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Drags use a fixed 600 ms animation, replacing any duration left by an earlier fling.
		setAnimationDuration(600);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	private boolean mDragging = false;
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Any fling ends the slide show and drops its pending step.
		if (mIsSlideShowing) {
			mIsSlideShowing = false;
			mSlideShowHandler.removeMessages(NEXT_SLIDE);
		}
		
		float maxTime = 2500.0f;
		float minTime = 1000.0f;
		float pixelMinDConstant = 600.0f;
		
		// Speed is clamped to 1000..2500 and 600 is taken off, so the duration is
		// 500000/(speed-600): 1250 ms at 1000 or slower, 263 ms at 2500 or faster.
		float deltaT = Math.abs(velocityX);
		if (deltaT > maxTime)
			deltaT = maxTime;
		else if (deltaT < minTime)
			deltaT = minTime;
		
		deltaT -= pixelMinDConstant;
		
		int newAnimationDuration = (int)Math.floor((1.0f / deltaT) * 500000);
		
		setAnimationDuration(newAnimationDuration);
		
		int keycode;					
		// A positive velocity is a rightward swipe, which shows the previous item.
		if (velocityX > 0.0f){
			keycode = KeyEvent.KEYCODE_DPAD_LEFT;
			}
		else {
			keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
			
		// Moves exactly one item whatever the speed; returning true without calling super means
		// Gallery's own fling never runs.
		onKeyDown(keycode, null);
		
		return true;
	}
	
	/**
	 * Schedules the next step a full delay after the current image is ready.
	 */
	public void onCurrentImageLoaded() {	
		if (mIsSlideShowing) {
	    	Message msg = mSlideShowHandler.obtainMessage(NEXT_SLIDE);
			mSlideShowHandler.sendMessageDelayed(msg, SLIDE_DELAY);
		}
	}
}
