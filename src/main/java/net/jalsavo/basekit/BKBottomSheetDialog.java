/*
 * Presents a content view inside a Material BottomSheetDialog and reports its closing to a
 * delegate. Callers set the content view, corner style and delegate, then call show. Each call to
 * show builds a new dialog, moves the content view out of any current parent into it, and keeps
 * that dialog until it goes away. The dialog's show, dismiss and cancel events come back to this
 * object. It expands the sheet in landscape and keeps BaseKit's bottom-sheet-visible flag in step
 * with the dialog.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * BKBottomSheetDialog
 * - BottomSheetDialog 위에 컨텐츠를 올린다.
 */

public class BKBottomSheetDialog extends BKView implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    /**
     * show detaches this view from whatever parent it has, so it can be moved between dialogs.
     */
    private UIView mContentView;
    /**
     * Only read when show picks the theme, so a change takes effect on the next show.
     */
    private boolean mRoundedCorners;
    private Delegate mDelegate;

    /**
     * Null before show and again after dismiss or cancel, which makes dismiss() a no-op at those
     * times.
     */
    private BottomSheetDialog mDialog;

    //------------------------------------------------------------------------------------------------------------------
    // Initializers
    //------------------------------------------------------------------------------------------------------------------

    public BKBottomSheetDialog(Context context) {
        super(context);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Accessors
    //------------------------------------------------------------------------------------------------------------------

    public UIView getContentView() {
        return mContentView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean isRoundedCorners() {
        return mRoundedCorners;
    }

    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setRoundedCorners(boolean flag) {
        mRoundedCorners = flag;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public int getStyleForDialog() {
        if (mRoundedCorners) {
            return R.style.BottomSheetRoundedDialogTheme;
        }
        return R.style.BottomSheetDialogTheme;
    }

    public void show() {
        // A new dialog is created on every call. Calling show while a dialog is open makes mDialog
        // point at the new one, and the older dialog stays up with this object still listening to
        // it.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getStyleForDialog());
        dialog.setOnShowListener(this);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
        // A view can have only one parent, so it is removed from its previous container, such as
        // an earlier dialog, before setContentView. Otherwise Android throws
        // IllegalStateException.
        if (mContentView != null && mContentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        dialog.setContentView(mContentView);
        dialog.show();
        // Stored only after show() returns.
        mDialog = dialog;
    }


    //------------------------------------------------------------------------------------------------------------------
    // DialogInterface.OnShowListener
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // A bottom sheet normally opens collapsed to its peek height. In landscape, forcing
        // STATE_EXPANDED shows the whole content at once.
        if (BaseKit.isLandscape()) {
            // 펼친 상태로 표시
            BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        BaseKit.setBottomSheetVisible(true);
    }

    //------------------------------------------------------------------------------------------------------------------
    // DialogInterface.OnDismissListener
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A back press or outside tap cancels the dialog, and a cancelled Android dialog is also
        // dismissed. Both handlers then run: the delegate hears bottomSheetDialogDidCancel and
        // then bottomSheetDialogDidDismiss, and the visible flag is cleared twice.
        mDialog = null;
        BaseKit.setBottomSheetVisible(false);
        if (mDelegate != null) {
            mDelegate.bottomSheetDialogDidDismiss(this);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // DialogInterface.OnCancelListener
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Clears the same state as onDismiss, so whichever handler runs first leaves the dialog
        // reference null and BaseKit's flag false.
        mDialog = null;
        BaseKit.setBottomSheetVisible(false);
        if (mDelegate != null) {
            mDelegate.bottomSheetDialogDidCancel(this);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Delegate
    //------------------------------------------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Called for every close, including a close that followed a cancel.
         */
        void bottomSheetDialogDidDismiss(BKBottomSheetDialog dialog);
        /**
         * Called only when the user cancels the sheet, not when code calls dismiss().
         */
        void bottomSheetDialogDidCancel(BKBottomSheetDialog dialog);
    }

}
