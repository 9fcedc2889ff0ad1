/*
 * A media controller whose visibility is tied to the topmost view controller's system UI lock:
 * showing locks it and hiding unlocks it. The controller is hidden only by toggle or the back key,
 * because hide() acts only while mRequestToHide is set.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.view.KeyEvent;

public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		UIViewController viewController = UIViewController.getTopmostViewController();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				viewController.unlockSystemUIVisibility();
				viewController.handleBackPressed(true);
				super.hide();
			}
			// The back key is consumed on both down and up, so it never reaches the base class's
			// handling.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private boolean mRequestToHide;
	
	@Override
	public void hide() {
		UIViewController viewController = UIViewController.getTopmostViewController();
		if (mRequestToHide) {
			viewController.unlockSystemUIVisibility();
			super.hide();
		}
		mRequestToHide = false;
	}
	
	@Override
	public void show() {
		UIViewController viewController = UIViewController.getTopmostViewController();
		if (!mRequestToHide) {
			viewController.lockSystemUIVisibility();
			// A timeout of 0 keeps the controller on screen until it is hidden.
			show(0);
		}
		mRequestToHide = false;
	}

	public void toggle() {
		if (isShowing()) {
			mRequestToHide = true;
			hide();
		} else {
			mRequestToHide = false;
			show();
		}
	}
	
	public void update() {
		if (isShowing()) {
			show(0); // RESET TIMER
		}
	}
	
}
