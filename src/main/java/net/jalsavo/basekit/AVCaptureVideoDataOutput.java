/*
 * Routes camera frames to a sample-buffer delegate on an operation queue. Each incoming or dropped
 * frame is wrapped in a Runnable and posted to the queue set by setSampleBufferDelegate, and the
 * delegate is called when that Runnable runs. The delegate and the queue are set together. Which
 * side frees a buffer depends on the path: an acquired frame goes to the delegate and is freed
 * here only without one, while a dropped frame is always freed here once the delegate has been
 * told.
 */
package net.jalsavo.basekit;

public class AVCaptureVideoDataOutput extends AVCaptureOutput
{
    public interface AVCaptureVideoDataOutputSampleBufferDelegate
    {
        public void captureOutputDidOutputSampleBufferFromConnection(AVCaptureOutput output, CVImageBuffer buffer);
        public void captureOutputDidDropSampleBufferFromConnection(AVCaptureOutput output, CVImageBuffer buffer);
    }

    /**
     * Stored and returned as given; nothing in this class reads it when handling frames.
     */
    private int mPixelFormat;
    private AVCaptureVideoDataOutputSampleBufferDelegate mSampleBufferDelegate;
    private NSOperationQueue mOperationQueue;

    public int getPixelFormat() { return mPixelFormat; }
    public AVCaptureVideoDataOutputSampleBufferDelegate getSampleBufferDelegate() { return mSampleBufferDelegate; }

    /**
     * The queue must be set before frames arrive. This path frees the buffer only when no delegate
     * is set; otherwise what happens to it is left to the delegate.
     */
    public void onAcquireLatestImage(final CVImageBuffer buffer)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the queue runs the operation, not when it was posted,
                // so a delegate cleared in between leads to the frame being freed here.
                if (mSampleBufferDelegate != null) {
                    mSampleBufferDelegate.captureOutputDidOutputSampleBufferFromConnection(AVCaptureVideoDataOutput.this, buffer);
                } else {
                    buffer.freeData();
                }
            }
        };

        mOperationQueue.addOperation(operation);
    }

    /**
     * Always frees the buffer right after the delegate callback returns, so a delegate must not
     * keep a dropped buffer or use its data later.
     */
    public void onDropLatestImage(final CVImageBuffer buffer)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                if (mSampleBufferDelegate != null) {
                    mSampleBufferDelegate.captureOutputDidDropSampleBufferFromConnection(AVCaptureVideoDataOutput.this, buffer);
                }
                buffer.freeData();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    public void setPixelFormat(int mPixelFormat) {
        this.mPixelFormat = mPixelFormat;
    }

    /**
     * Passing a null delegate with a queue still routes frames through that queue, where each one
     * is freed.
     */
    public void setSampleBufferDelegate(AVCaptureVideoDataOutputSampleBufferDelegate delegate, NSOperationQueue queue)
    {
        mSampleBufferDelegate = delegate;
        mOperationQueue = queue;
    }
}
