/*
 * Base view that runs a fixed setup sequence and gives subclasses helpers for dialogs, toasts and
 * touch routing. Each construction path calls initAttributes, then initSubviews, then queues
 * configureSubviews through BaseKit.performBlockAfterDelay with a delay of 10 instead of calling
 * it inline. Views inflated from a layout run the same sequence from onFinishInflate. Frame and
 * bounds changes are reported through didChangeSize, and prompt button presses come back through
 * didClickButtonAtIndex with the caller's tag. Touch events are dropped, handed to a separate
 * responder, or passed to the superclass.
 */
package net.jalsavo.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BKView extends UIView {
    /**
     * When true, all four touch callbacks ignore their events, even when a touch responder is set.
     */
    private boolean mDropsTouches;
    /**
     * When non-null, this receives touch events in place of the superclass handling, unless
     * touches are being dropped.
     */
    private UIResponder mTouchResponder;

    /**
     * A view built in code runs the setup hooks here, because onFinishInflate is only reached
     * through layout inflation.
     */
    public BKView(final Context context) {
        super(context);
        initAttributes();
        initSubviews();
        // configureSubviews is queued with a delay of 10 rather than called inline, so it comes
        // after initAttributes and initSubviews.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
                configureSubviews();
            }
        });
    }

    /**
     * The inflation constructors do no setup; onFinishInflate runs the hooks once the layout's
     * children have been added.
     */
    public BKView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKView(final Context context, Rect bounds) {
        super(context, bounds);
        initAttributes();
        initSubviews();
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
                configureSubviews();
            }
        });
    }

    /**
     * Shows a cancelable dialog with a single OK button. The topmost view controller serves as the
     * dialog's Context, and escaped newlines in the message are unescaped first.
     */
    public void alertMessage(String message) {
        UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String message, int errCode) {
        UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        // Appends the code to the message, so "Failed" with 42 becomes "Failed (ERROR=42)".
        message = String.format("%s (ERROR=%d)", message, errCode);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The handler runs only when OK is pressed. Because the dialog is cancelable, closing it by
     * cancelling, for example with back, skips the handler.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The handler is called with null as its argument, after the dialog has been
                // dismissed.
                handler.run(null);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * These hooks are empty here, so subclasses override them. configureSubviews is the last of
     * the three setup hooks to run.
     */
    public void configureSubviews() {
    }

    /**
     * Called after setFrame or setBounds has stored the new rectangle, with that rectangle's size.
     */
    public void didChangeSize(Size newSize) {
    }

    /**
     * Receives the mapped index of the pressed prompt button together with the tag that was passed
     * to promptMessageWithNumber.
     */
    public void didClickButtonAtIndex(int buttonIndex, int tag) {
    }

    public boolean dropsTouches() {
        return mDropsTouches;
    }

    public UIResponder getTouchResponder() {
        return mTouchResponder;
    }

    public void initAttributes() {
    }

    public void initSubviews() {
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initAttributes();
        initSubviews();
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
                configureSubviews();
            }
        });
    }

    /**
     * Builds a prompt that cannot be cancelled. When cancelButtonTitle is set, the cancel button
     * has index 0 and the button titles shift up by one. For example, cancel "No" with
     * ["Yes","Later"] gives No=0, Yes=1, Later=2; with no cancel title, Yes=0 and Later=1.
     */
    public void promptMessageWithNumber(final int tag, String title, String str, final String cancelButtonTitle, ArrayList<String> buttonTitles) {
        UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        AlertDialog.Builder prompt = builder.setTitle(title);
        prompt.setMessage(NSString.getStringByUnescapingNewline(str));
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(str));

        // The first title becomes the positive button.
        if (buttonTitles != null && buttonTitles.size() > 0) {
            builder.setPositiveButton(buttonTitles.get(0), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex((cancelButtonTitle != null) ? 1 : 0, tag);
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex(0, tag);
                }
            });
        }

        // AlertDialog has a single neutral slot, and the bound i < 2 means the loop only ever
        // places the second title there.
        if (buttonTitles != null) {
            for (int i = 1; i < buttonTitles.size() && i < 2; ++i) {
                final int buttonIndex = ((cancelButtonTitle != null) ? 1 : 0) + i;
                builder.setNeutralButton(buttonTitles.get(i), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, tag);
                    }
                });
            }
        }

        AlertDialog dialog = builder.create();
        // Any further buttons are left to BKSimpleViewController.addExtraButtons, which receives
        // the full title list, or null when the list is null. Its listener forwards which
        // unchanged as the button index.
        BKSimpleViewController.addExtraButtons(dialog, cancelButtonTitle, (buttonTitles != null) ? buttonTitles.toArray(new String[0]) : null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                didClickButtonAtIndex(which, tag);
            }
        });
        // Because the dialog cannot be cancelled, the back key does not close it; it closes
        // through its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Varargs form of the ArrayList overload, with the same index mapping. Calling it with no
     * titles passes an empty array, so neither a positive nor a neutral button is added.
     */
    public void promptMessageWithNumber(final int tag, String title, String str, final String cancelButtonTitle, String... buttonTitles) {
        UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        AlertDialog.Builder prompt = builder.setTitle(title);
        prompt.setMessage(NSString.getStringByUnescapingNewline(str));

        // Add the buttons
        if (buttonTitles != null && buttonTitles.length > 0) {
            builder.setPositiveButton(buttonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex((cancelButtonTitle != null) ? 1 : 0, tag);
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex(0, tag);
                }
            });
        }

        if (buttonTitles != null) {
            for (int i = 1; i < buttonTitles.length && i < 2; ++i) {
                final int buttonIndex = ((cancelButtonTitle != null) ? 1 : 0) + i;
                builder.setNeutralButton(buttonTitles[i], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, tag);
                    }
                });
            }
        }

        AlertDialog dialog = builder.create();
        BKSimpleViewController.addExtraButtons(dialog, cancelButtonTitle, buttonTitles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                didClickButtonAtIndex(which, tag);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void setBounds(Rect newBounds) {
        // super runs first so that the new bounds are already stored when subclasses react in
        // didChangeSize.
        super.setBounds(newBounds);
        didChangeSize(newBounds.size());
    }

    /**
     * Takes effect on the next touch callback; it does not affect any responder that was set.
     */
    public void setDropTouches(boolean dropTouches) {
        mDropsTouches = dropTouches;
    }

    @Override
    public void setFrame(Rect newFrame) {
        // As in setBounds, super runs before didChangeSize receives the size of the new frame.
        super.setFrame(newFrame);
        didChangeSize(newFrame.size());
    }

    public void setTouchResponder(UIResponder touchResponder) {
        mTouchResponder = touchResponder;
    }

    /**
     * Shows the unescaped message as a BKToast, with no buttons and no callback.
     */
    public void showMessage(String message) {
        BKToast toast = new BKToast(NSString.getStringByUnescapingNewline(message));
        toast.show();
    }

    /**
     * The four touch callbacks share this routing. Events are dropped when mDropsTouches is set;
     * otherwise they go to mTouchResponder through handleTouchEvent, and reach the superclass only
     * when no responder is set.
     */
    public void touchesBegan(MotionEvent ev) {
        if (!mDropsTouches) {
            if (mTouchResponder != null)
                mTouchResponder.handleTouchEvent(ev);
            else
                super.touchesBegan(ev);
        }
    }

    public void touchesCancelled(MotionEvent ev) {
        if (!mDropsTouches) {
            if (mTouchResponder != null)
                mTouchResponder.handleTouchEvent(ev);
            else
                super.touchesCancelled(ev);
        }
    }

    public void touchesEnded(MotionEvent ev) {
        if (!mDropsTouches) {
            if (mTouchResponder != null)
                mTouchResponder.handleTouchEvent(ev);
            else
                super.touchesEnded(ev);
        }
    }

    public void touchesMoved(MotionEvent ev) {
        if (!mDropsTouches) {
            if (mTouchResponder != null)
                mTouchResponder.handleTouchEvent(ev);
            else
                super.touchesMoved(ev);
        }
    }

}
