/*
 * Passes touches on one view to a listener: every raw touch event, plus taps, large vertical
 * scroll steps and fast vertical flings that a GestureDetector, fed from the same touch listener,
 * recognises.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureHandler {
	public interface GestureListener {
		public void onViewTouch(View view, MotionEvent event);
		public void onFastFling();
		public void onScrollDirection(boolean down);
		public void onTap();
	}	
	
	private GestureListener listener = null;
	private GestureDetector detector = null;
	private View view = null;

	/**
	 * Nothing is attached unless context, view and listener are all non-null; the detector is
	 * created before attachTouchListener so the touch listener can feed it.
	 */
	public GestureHandler(Context context, View view, GestureListener listener) {
		if ((context != null) && (view != null) && (listener != null)) {
			this.listener = listener;
			this.detector = new GestureDetector(context, this.createGestureListener());

			this.attachTouchListener(view);
		}
	}

	public GestureDetector.SimpleOnGestureListener createGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	
				// Fires only when the view is already scrolled down (scrollY above 0) and the
				// vertical speed is at least 5000 pixels per second.
				if ((GestureHandler.this.listener != null) && (GestureHandler.this.view.getScrollY() > 0) && (Math.abs(velocityY) >= 5000)) {
					GestureHandler.this.listener.onFastFling();
				}

				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {		
				// Reacts only to steps over 50 pixels; distanceY is the last position minus the
				// current one, so a negative value, a finger moving down, gives true.
				if ((GestureHandler.this.listener != null) && (Math.abs(distanceY) > 50)) {
					GestureHandler.this.listener.onScrollDirection((distanceY < 0) ? true : false);
				}

				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (GestureHandler.this.listener != null) {
					GestureHandler.this.listener.onTap();
				}

				return true;
			}
		};
	}
	
	public void attachTouchListener(View view) {		
		this.view = view;

		this.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (GestureHandler.this.listener != null) {
					GestureHandler.this.listener.onViewTouch(v, event);
				}

				if (GestureHandler.this.detector != null) {
					GestureHandler.this.detector.onTouchEvent(event);
				}

				// Returning false leaves the event to the view's own handling, such as scrolling.
				return false;
			}
		});
	}
}
