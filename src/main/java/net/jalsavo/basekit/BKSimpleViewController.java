/*
 * A base screen controller whose root view group is loaded from an XML resource, with a fixed
 * order of overridable hooks: initAttributes and loadView run in the constructor, viewDidLoad on
 * the first getView call, onInitialLayout and viewDidLayoutSubviews after the first layout pass,
 * and viewDidLayoutSubviews again after each configuration change. Layout hooks wait on a one-shot
 * global layout listener on the root view, so sizes are measured by then. It also holds touch,
 * editing and job state and default responder replies, and builds alerts, prompts and toasts over
 * the topmost view controller, reporting prompt choices through didClickButtonAtIndex.
 */
package net.jalsavo.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BKSimpleViewController implements UIResponder, BKJobHandler {
    /**
     * Root view set by loadView; runOnGlobalLayout, findViewById and getView all use it, so it
     * must be set before any of them run.
     */
    private ViewGroup mView;
    /**
     * Set on the first getView call so that viewDidLoad runs only once per controller.
     */
    private boolean mViewLoaded;
    /**
     * Becomes true only after the first layout pass has run onInitialLayout and
     * viewDidLayoutSubviews.
     */
    private boolean mStarted;
    /**
     * True from a configuration change that flipped portrait until the following layout pass has
     * been handled.
     */
    private boolean mRotatingOrientation;
    private boolean mDropsTouches;
    private boolean mEditing;
    private BKJob mDoingJob;

    // 뷰를 생성한다.
    public void loadView(Bundle bundle) {
        // XML에서 읽어드린다.
        mView = (ViewGroup)BaseKit.loadFromXml(getXmlName());
    }

    /**
     * Names the XML resource that loadView reads; a subclass overrides this, since the default
     * here returns null.
     */
    public String getXmlName() {
        // XML로부터 데이터를 로딩할 때 사용되는 리소스 파일 이름을 반환한다.
        return null;
    }

    public void viewDidLoad() {
        // 뷰가 로딩된 후 호출된다.
    }

    public void onInitialLayout() {
        // 뷰가 처음 레이아웃된 후 호출된다.
    }

    public void viewDidLayoutSubviews() {
        // 뷰와 서브뷰가 변경되었을 경우 호출된다.
    }

    /**
     * portraitChanged is kept as the rotating flag until the next layout pass, so
     * viewDidLayoutSubviews can ask isRotatingOrientation whether it runs because of a portrait
     * flip; the flag is cleared right after that call.
     */
    public void onConfigurationChanged(boolean portraitChanged) {
        mRotatingOrientation = portraitChanged;
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object value) {
                BKSimpleViewController.this.viewDidLayoutSubviews();
                mRotatingOrientation = false;
            }
        });
    }

    /**
     * The view is marked loaded before viewDidLoad is called, so a getView call made from inside
     * viewDidLoad returns the view instead of running viewDidLoad again.
     */
    public void onLoadView() {
        mViewLoaded = true;
        viewDidLoad();
    }

    /**
     * Returns the view without triggering viewDidLoad, unlike getView.
     */
    public ViewGroup getRootView() {
        return mView;
    }

    /**
     * The view itself already exists from the constructor; only the viewDidLoad hook is deferred
     * to this first call.
     */
    public ViewGroup getView() {
        if (!mViewLoaded) {
            onLoadView();
        }
        return mView;
    }

    public void release() {
    }

    /**
     * Searches only under the root view; the result type is taken from the call site, e.g. Button
     * b = findViewById(id).
     */
    public <T extends View> T findViewById(int viewId) {
        return mView.findViewById(viewId);
    }

    public boolean onBackPressed() {
        // 컨트롤러가 처리하면 true, 원래대로라면 Activiyt가 처리하게 하려면 false
        return false;
    }

    public void didEnterBackground() {
        // 백그라운드로 진입할 때 호출하는 메소드
    }

    public void didEnterForeground() {
        // foreground에서 돌아올 때 호출되는 메소드
    }

    public void didReceiveMemoryWarning() {
    }

    public boolean dropsTouches() {
        return mDropsTouches;
    }

    public void setDropsTouches(boolean dropsTouches) {
        mDropsTouches = dropsTouches;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isRotatingOrientation() {
        return mRotatingOrientation;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return true;
    }

    // BKJobHandler 콜백 메소드들
    public BKJob getDoingJob() {
        return mDoingJob;
    }

    public void setDoingJob(BKJob doingJob) {
        mDoingJob = doingJob;
    }

    @Override
    public boolean handleJob(BKJob job) {
        return false;
    }

    // 기본으로 true를 리턴해 준다.
    @Override
    public boolean shouldReceiveTouch() {
        return true;
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
    }

    // UIResponder
    @Override
    public void touchesBegan(MotionEvent event) {
    }

    @Override
    public void touchesMoved(MotionEvent event) {
    }

    @Override
    public void touchesEnded(MotionEvent event) {
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
    }

    @Override
    public void cancelTouchEvent(MotionEvent event) {
    }

    @Override
    public UIResponder getNextResponder() {
        return null;
    }

    @Override
    public boolean becomeFirstResponder() {
        return false;
    }

    @Override
    public boolean resignFirstResponder() {
        return false;
    }

    /**
     * Shows a cancelable notice with an OK button; only tapping OK dismisses it and sends an empty
     * message with what 0 to handler, so closing it with the back key sends nothing.
     */
    public void alertMessageWithHandler(String message, final Handler handler) {
        // The topmost view controller serves as the dialog's Context, so the alert appears over
        // whichever screen is on top, not necessarily this controller's.
        AlertDialog.Builder builder = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.sendEmptyMessage(0);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same notice as alertMessageWithHandler, with nothing run after OK.
     */
    public void alertMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String format, int error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        // format is inserted as plain text through %s, not used as a format string, e.g. ("Upload
        // failed", 500) gives "Upload failed (ERROR=500)".
        String message = String.format("%s (ERROR=%d)", format, error);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Shows a prompt and reports the tapped button through didClickButtonAtIndex along with
     * number, so one override can tell several prompts apart. The cancel button is index 0 when
     * present and the titles follow it: with cancel "Cancel" and titles Save, Discard, Later,
     * Cancel is 0, Save 1 on the positive button, Discard 2 on the neutral button and Later 3 in
     * the body; with no cancel title, Save is 0.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, ArrayList<String> buttonTitles) {
        UIViewController controller = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(controller);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        if (buttonTitles != null && buttonTitles.size() > 0) {
            builder.setPositiveButton(buttonTitles.get(0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Title 0 is index 1 when a cancel button takes index 0, else index 0.
                    BKSimpleViewController.this.didClickButtonAtIndex(cancelButtonTitle != null ? 1 : 0, number);
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BKSimpleViewController.this.didClickButtonAtIndex(0, number);
                }
            });
        }
        if (buttonTitles != null) {
            // Starting at 1 and stopping below 2 means the loop body runs at most once.
            for (int i = 1; i < Math.min(buttonTitles.size(), 2); i++) {
                // Final so the listener can capture it; it shifts by one when a cancel button
                // exists.
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
                // The builder keeps a single neutral slot, so only the title at index 1 goes here;
                // titles from index 2 on are added by addExtraButtons.
                builder.setNeutralButton(buttonTitles.get(i), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BKSimpleViewController.this.didClickButtonAtIndex(buttonIndex, number);
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        // The list is copied to an array for addExtraButtons, whose listener gets the already
        // shifted index as which and passes it straight on.
        addExtraButtons(dialog, cancelButtonTitle, buttonTitles == null ? null : buttonTitles.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BKSimpleViewController.this.didClickButtonAtIndex(which, number);
            }
        });
        // Not cancelable, so the dialog closes only through one of its buttons and every close
        // reports an index.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Varargs form of the prompt above with the same button layout and index numbering; called
     * with no titles it shows only the cancel button.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String... buttonTitles) {
        UIViewController controller = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(controller);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        if (buttonTitles != null && buttonTitles.length > 0) {
            builder.setPositiveButton(buttonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BKSimpleViewController.this.didClickButtonAtIndex(cancelButtonTitle != null ? 1 : 0, number);
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BKSimpleViewController.this.didClickButtonAtIndex(0, number);
                }
            });
        }
        if (buttonTitles != null) {
            for (int i = 1; i < Math.min(buttonTitles.length, 2); i++) {
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
                builder.setNeutralButton(buttonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BKSimpleViewController.this.didClickButtonAtIndex(buttonIndex, number);
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        addExtraButtons(dialog, cancelButtonTitle, buttonTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BKSimpleViewController.this.didClickButtonAtIndex(which, number);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    // Titles from index 2 on have no slot left in the button bar, so they are shown as a column of
    // buttons in the dialog body and report their indexes the same way, through listener. A null
    // title ends the list, as it ends the titles the callers pass.
    public static void addExtraButtons(final AlertDialog dialog, String cancelButtonTitle, String[] buttonTitles, final DialogInterface.OnClickListener listener) {
        // With fewer than three titles every title already has a button in the bar, so the dialog
        // is left without a body view.
        if (buttonTitles == null || buttonTitles.length < 3 || buttonTitles[2] == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(dialog.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Stops at the first null title, so for titles {A, B, C, null, D} only C gets a body
        // button.
        for (int i = 2; i < buttonTitles.length && buttonTitles[i] != null; i++) {
            // Same shift as the bar buttons, so body buttons continue the numbering after the
            // neutral button.
            final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
            Button button = new Button(dialog.getContext());
            button.setText(buttonTitles[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain Button does not close the dialog the way the bar buttons do, so it
                    // dismisses the dialog itself before reporting the index.
                    dialog.dismiss();
                    listener.onClick(dialog, buttonIndex);
                }
            });
            layout.addView(button);
        }
        // Both callers set this after create and before show, so the column is in place when the
        // dialog first appears.
        dialog.setView(layout);
    }

    /**
     * Shows a short toast instead of a dialog; nothing is reported back.
     */
    public void showMessage(String message) {
        new BKToast(NSString.getStringByUnescapingNewline(message)).show();
    }

    // 사용자가 다이얼로그에서 버튼을 클릭했을 때 호출된다.
    public void didClickButtonAtIndex(int buttonIndex, int number) {
    }

    // 다음 레이아웃이 완료되면 handler를 한 번 실행한다.
    public void runOnGlobalLayout(final RunBlock handler) {
        // Registered on the root view's tree observer, so mView must already be set; the listener
        // removes itself before running handler so later layout passes leave it alone, and handler
        // receives null as its value.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.run(null);
            }
        });
    }

    // 속성을 초기화하는 코드를 여기에 작성한다.
    public void initAttributes() {
    }

    /**
     * Order matters: initAttributes comes first, so state it sets is there when loadView and
     * getXmlName run, and loadView must run before runOnGlobalLayout, which registers on mView.
     */
    public BKSimpleViewController() {
        // 속성을 초기화한다.
        initAttributes();
        // 뷰를 로드한다.
        loadView(null);
        // 뷰를 초기화한다.
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object value) {
                // 첫 레이아웃이 완료된 후 초기 레이아웃을 처리한다.
                onInitialLayout();
                // 뷰와 서브뷰가 변경되었을 경우 호출한다.
                viewDidLayoutSubviews();
                // Set last, so isStarted turns true only after both first-layout hooks have
                // returned.
                mStarted = true;
            }
        });
    }
}
