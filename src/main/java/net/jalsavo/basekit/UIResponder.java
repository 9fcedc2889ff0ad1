/*
 * Declares the touch contract for responders: whether they accept interaction and touches, the
 * next responder in a chain, first-responder status, and the touch-phase callbacks.
 */
package net.jalsavo.basekit;

import android.view.MotionEvent;

public
interface UIResponder {
	
	boolean isUserInteractionEnabled();
	boolean shouldReceiveTouch();
	UIResponder getNextResponder();
	boolean becomeFirstResponder();
	boolean resignFirstResponder();
	void touchesBegan(MotionEvent event);
	void touchesMoved(MotionEvent event);
	void touchesCancelled(MotionEvent event);
	void touchesEnded(MotionEvent event);
	void handleTouchEvent(MotionEvent event);
	void cancelTouchEvent(MotionEvent event);
}
