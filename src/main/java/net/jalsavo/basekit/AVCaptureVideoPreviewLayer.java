/*
 * TextureView that hands itself to its capture session only once its SurfaceTexture exists, so the
 * session never receives a layer without a surface. Size changes and frame updates are ignored.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class AVCaptureVideoPreviewLayer extends TextureView implements TextureView.SurfaceTextureListener
{
    AVCaptureSession mSession;

    public AVCaptureVideoPreviewLayer(Context context, AVCaptureSession session)
    {
        super(context);
        this.setSurfaceTextureListener(this);

        mSession = session;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Runs again each time a new SurfaceTexture becomes available, so the session may be given
        // the same layer more than once.
        mSession.setPreviewLayer(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
