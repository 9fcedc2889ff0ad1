/*
 * Message view that shows a progress bar and reports cancel presses to a delegate. A view built in
 * code creates its own bar, while an inflated one takes the view tagged "progressBar" from its
 * layout. Progress and total size read and write the bar's progress and max, so the bar must be
 * set before they are used.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.jalsavo.basekit.graphics.Rect;

public class PapyrusProgressMessageView extends PapyrusMessageView
{
    private ProgressBar mProgressBar;

    public interface Delegate
    {
        public void messageViewDidPressCancelButton(PapyrusProgressMessageView messageView);
    }
    private Delegate mDelegate;

    public PapyrusProgressMessageView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public PapyrusProgressMessageView(Context context)
    {
        super(context);
    }

    public PapyrusProgressMessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusProgressMessageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();
    }

    @Override
    public void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // Only a view built without attributes creates its bar here; inflated views get theirs in
        // onInflateView.
        if (attrs == null) {
            this.setProgressBar(new ProgressBar(this.getContext()));
        }
    }

    @Override
    public void onInflateView()
    {
        super.onInflateView();

        this.setProgressBar((ProgressBar)this.findViewWithTag("progressBar", ProgressBar.class));
    }

    /**
     * Progress and total are the bar's integer progress and max, so 30 of 120 reads back as 30.0
     * and 120.
     */
    public float getProgress()
    {
        return this.mProgressBar.getProgress();
    }

    public long getTotalSize()
    {
        return this.mProgressBar.getMax();
    }

    public ProgressBar getProgressBar()
    {
        return this.mProgressBar;
    }

    public Delegate getDelegate()
    {
        return this.mDelegate;
    }

    //================================================================================

    public void cancelButtonPressed(View cancelButton)
    {
        // A delegate must be set before the cancel button is used; with none this throws a
        // NullPointerException.
        this.mDelegate.messageViewDidPressCancelButton(this);
    }

    //================================================================================

    public void setProgress(int progress)
    {
        this.mProgressBar.setProgress(progress);
    }

    public void setTotalSize(int totalSize)
    {
        this.mProgressBar.setMax(totalSize);
    }

    public void setProgressBar(ProgressBar progressBar)
    {
        this.mProgressBar = progressBar;
    }

    public void setDelegate(Delegate delegate)
    {
        this.mDelegate = delegate;
    }
}
