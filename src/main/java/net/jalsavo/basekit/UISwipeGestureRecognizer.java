/*
 * Recognizes a swipe in one configured direction made with a configured number of fingers.
 * onTouchEvent records how many pointers went down before passing the event on. onFling then
 * compares that count, the dominant movement axis and the sign of the velocity against the
 * settings. On a match it cancels the owner's touch handling and fires the action.
 */
package net.jalsavo.basekit;

import android.view.MotionEvent;

public
class UISwipeGestureRecognizer extends UIGestureRecognizer {
	
	public enum SwipeGestureDirection {
		
		LEFT, RIGHT, UP, DOWN,
	}
	
	private SwipeGestureDirection mDirection = SwipeGestureDirection.RIGHT;
	private int mNumberOfTouchesRequired = 1;
	/**
	 * Set to 1 on the first finger down and to the current pointer count on each extra finger
	 * down; lifting fingers never lowers it.
	 */
	private int mPointerCount;
	
	public
	SwipeGestureDirection getDirection() {
		return mDirection;
	}
	
	public
	int getNumberOfTouchesRequired() {
		return mNumberOfTouchesRequired;
	}
	
	@Override
	public
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return evaluateFling(e1, e2, velocityX, velocityY);
	}
	
	@Override
	public
	boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer-index bits, so ACTION_POINTER_DOWN matches whichever finger
		// went down.
		final int kAction = event.getAction() & MotionEvent.ACTION_MASK;
		switch (kAction) {
		case MotionEvent.ACTION_DOWN:
			mPointerCount = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mPointerCount = event.getPointerCount();
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	public
	void setDirection(SwipeGestureDirection direction) {
		mDirection = direction;
	}
	
	public
	void setNumberOfTouchesRequired(int number) {
		mNumberOfTouchesRequired = number;
	}
	
	private
	boolean evaluateFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// If either event is null, both deltas are 0 and the tie below takes the vertical branch.
		final float kDeltaX = ((e1 != null && e2 != null) ? (e2.getX() - e1.getX()) : 0);
		final float kDeltaY = ((e1 != null && e2 != null) ? (e2.getY() - e1.getY()) : 0);
		
		if (mNumberOfTouchesRequired == mPointerCount) {
			boolean found = false;
			// The axis with the larger displacement wins and a tie counts as vertical; for
			// example, dx=120 and dy=-40 gives horizontal, velocityX>0 gives RIGHT, and a velocity
			// of exactly 0 counts as LEFT or UP.
			if (Math.abs(kDeltaX) > Math.abs(kDeltaY)) {
				if (velocityX > 0) { // Right
					if (mDirection == SwipeGestureDirection.RIGHT) {
						found = true;
					}
				}
				else { // Left
					if (mDirection == SwipeGestureDirection.LEFT) {
						found = true;
					}
				}
			}
			else {
				if (velocityY > 0) { // Down
					if (mDirection == SwipeGestureDirection.DOWN) {
						found = true;
					}
				}
				else { // Up
					if (mDirection == SwipeGestureDirection.UP) {
						found = true;
					}
				}
			}
			
			if (found) {
				// Cancelling the owner's touch sequence before the action runs keeps the owner
				// from also treating the swipe as ordinary touches; returning true consumes the
				// fling.
				mOwner.cancelTouchEvent(e2);
				invokeAction();
				
				return true;
			}
		}
		
		return false;
	}
}
