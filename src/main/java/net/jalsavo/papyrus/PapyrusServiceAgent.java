/*
 * Shows dialogs and toasts on the topmost view controller. The three alert methods each offer one
 * OK button; they differ in message text and in whether OK posts to a Handler.
 * promptMessageWithNumber reports each of its button presses to didClickButtonAtIndex with the
 * caller's number. That method is empty here, so a subclass must override it to react.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import net.jalsavo.basekit.BKSimpleViewController;
import net.jalsavo.basekit.BKToast;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIViewController;

public class PapyrusServiceAgent {
	public PapyrusServiceAgent() {
	}

	/**
	 * Empty hook. index is 0 for the cancel button, and number echoes the value given to
	 * promptMessageWithNumber.
	 */
	public void didClickButtonAtIndex(int index, int number) {
	}

	public void alertMessage(String message) {
		final UIViewController vc = UIViewController.getTopmostViewController();
		AlertDialog.Builder alert = new AlertDialog.Builder(vc);
		alert.setTitle(R.string.alert_notify);
		alert.setMessage(NSString.getStringByUnescapingNewline(message));
		alert.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog d = alert.create();
		d.setCancelable(true);
		d.show();
	}

	public void alertMessageWithError(String messageFormat, int errorCode) {
		final UIViewController vc = UIViewController.getTopmostViewController();
		AlertDialog.Builder alert = new AlertDialog.Builder(vc);
		// The caller's text goes in through %s, so percent signs in it are not read as format
		// specifiers. For example, "Save failed" with 7 yields "Save failed (ERROR=7)".
		String messageString = String.format("%s (ERROR=%d)", messageFormat, errorCode);
		alert.setTitle(R.string.alert_notify);
		alert.setMessage(NSString.getStringByUnescapingNewline(messageString));
		alert.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog d = alert.create();
		d.setCancelable(true);
		d.show();
	}

	public void alertMessageWithHandler(String message, final Handler handler) {
		final UIViewController vc = UIViewController.getTopmostViewController();
		AlertDialog.Builder alert = new AlertDialog.Builder(vc);
		alert.setTitle(R.string.alert_notify);
		alert.setMessage(NSString.getStringByUnescapingNewline(message));
		alert.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The handler gets an empty message with what 0 only on OK. The dialog is
				// cancelable, so cancelling it sends nothing.
				handler.sendEmptyMessage(0);
			}
		});
		Dialog d = alert.create();
		d.setCancelable(true);
		d.show();
	}

	public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String... buttonTitles) {
		UIViewController vc = UIViewController.getTopmostViewController();
		AlertDialog.Builder alert = new AlertDialog.Builder(vc);
		alert.setTitle(title);
		alert.setMessage(NSString.getStringByUnescapingNewline(message));
		if (buttonTitles != null && buttonTitles.length > 0) {
			// Index scheme: cancel is 0, the first title is 1 when a cancel button exists and 0
			// otherwise, and the second title is one more.
			alert.setPositiveButton(buttonTitles[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int buttonIndex = 0;
					if (cancelButtonTitle != null) {
						buttonIndex = 1;
					}
					PapyrusServiceAgent.this.didClickButtonAtIndex(buttonIndex, number);
				}
			});
		}
		if (cancelButtonTitle != null) {
			alert.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int buttonIndex = 0;
					PapyrusServiceAgent.this.didClickButtonAtIndex(buttonIndex, number);
				}
			});
		}
		if (buttonTitles != null) {
			// i < 2 limits this to one pass, so at most the second title becomes the neutral
			// button.
			for (int i = 1; i < buttonTitles.length && i < 2; i++) {
				final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
				alert.setNeutralButton(buttonTitles[i], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PapyrusServiceAgent.this.didClickButtonAtIndex(buttonIndex, number);
					}
				});
			}
		}
		AlertDialog d = alert.create();
		// Buttons added here report their which value unchanged as the index.
		BKSimpleViewController.addExtraButtons(d, cancelButtonTitle, buttonTitles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PapyrusServiceAgent.this.didClickButtonAtIndex(which, number);
			}
		});
		// Not cancelable, so the back key and outside taps do not close the prompt.
		d.setCancelable(false);
		d.show();
	}

	public void showMessage(String message) {
		BKToast toast = new BKToast(NSString.getStringByUnescapingNewline(message));
		toast.show();
	}
}
