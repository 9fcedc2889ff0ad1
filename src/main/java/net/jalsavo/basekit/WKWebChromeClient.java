/*
 * Chrome client for a WKWebView that turns page events into native UI. JavaScript alert and
 * confirm become dialogs that always complete their JsResult. Popup windows open in a Dialog that
 * hosts a new WKWebView. Geolocation, microphone and camera requests are mapped onto runtime
 * permissions through BaseKit. Fullscreen video is shown in a WKWebFullscreenView, either inline
 * above the owner or over the window. mFullscreenView and mCustomViewCallback are set in
 * onShowCustomView and cleared in onHideCustomView, and handleBackPressed and release rely on
 * them. Console messages and fullscreen begin and end are passed to the optional Delegate.
 */
package net.jalsavo.basekit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class WKWebChromeClient extends WebChromeClient {
    /**
     * Callbacks for the host. Each one receives this client so the host can tell several web views
     * apart.
     */
    public interface Delegate {
        void webChromeClientDidBeginFullscreen(WKWebChromeClient webChromeClient);
        void webChromeClientDidEndFullscreen(WKWebChromeClient webChromeClient);
        void webChromeClientDidReceiveConsoleMessage(WKWebChromeClient webChromeClient, ConsoleMessage message);
    }

    /**
     * Non-null only while a custom fullscreen view is showing.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private Delegate mDelegate;
    /**
     * Supplies the Context for dialogs and the fullscreen view, plus settings such as inline
     * fullscreen, orientations and the preset file URL.
     */
    private WKWebView mOwnerView;
    private WKWebFullscreenView mFullscreenView;

    /* WKWebChromeClient */

    public WKWebChromeClient(WKWebView ownerView) {
        mOwnerView = ownerView;
    }

    /**
     * Both the OK button and cancelling by back or an outside tap call the handler. That way the
     * page's JsResult is always answered and the page is never left blocked. The message is passed
     * through NSString.getStringByUnescapingNewline before display.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mOwnerView.getContext());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.run(null);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.run(null);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Cancelling the dialog is treated like the Cancel button, so exactly one of the two handlers
     * runs for each dialog. Unlike the alert, the message is shown as given.
     */
    public void conformMessageWithHandler(String message, final RunBlock positiveHandler, final RunBlock negativeHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mOwnerView.getContext());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                positiveHandler.run(null);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                negativeHandler.run(null);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                negativeHandler.run(null);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * message.obj must be the WebViewTransport that WebView supplies to onCreateWindow. The new
     * view is attached to the transport before sendToTarget hands it back, and the WebView then
     * loads the popup into it. The popup's chrome client keeps mOwnerView as owner, so its own
     * dialogs use the owner's context. When the page closes the window, the dialog is dismissed.
     */
    public void createWindowWithMessage(Message message) {
        final Dialog dialog = new Dialog(this.mOwnerView.getContext());
        WKWebView webView = new WKWebView(this.mOwnerView.getContext());

        WKWebChromeClient webChromeClient = new WKWebChromeClient(mOwnerView) {
            @Override
            public void onCloseWindow(WebView window) {
                dialog.dismiss();
            }
        };

        webView.setWebChromeClient(webChromeClient);
        dialog.setContentView(webView);
        dialog.show();

        WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) message.obj;
        webViewTransport.setWebView(webView);
        message.sendToTarget();
    }

    /**
     * Removes a fullscreen view still on screen, for example when the owner is being torn down.
     */
    public void release() {
        if (mFullscreenView != null) {
            mFullscreenView.hide();
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A blank 10x10 bitmap, so video elements without a poster show an empty image.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    /**
     * When fullscreen video is showing, it tells the WebView that the custom view is gone and
     * returns true so the caller consumes the back press. Otherwise it returns false.
     */
    public boolean handleBackPressed(boolean backKeyPressed) {
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (mDelegate != null) {
            mDelegate.webChromeClientDidReceiveConsoleMessage(this, consoleMessage);
        }
        // Always true: the message counts as handled here whether or not a delegate is set.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        createWindowWithMessage(resultMsg);
        // True tells WebView a window is being created. createWindowWithMessage completes it
        // through the result message.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        // With the permission already granted, the origin is allowed at once. Otherwise the answer
        // waits for the user. In both cases the callback's retain flag equals the allow flag.
        if (!BaseKit.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            BaseKit.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The permission callback is expected to deliver the granted permission names
                    // as an ArrayList.
                    ArrayList<String> permissions = (ArrayList<String>) result;
                    boolean granted = permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION);
                    callback.invoke(origin, granted, granted);
                }
            });
        } else {
            callback.invoke(origin, true, true);
        }
    }

    @Override
    public void onHideCustomView() {
        mFullscreenView.hide();
        mCustomViewCallback.onCustomViewHidden();
        mFullscreenView = null;
        mCustomViewCallback = null;

        mOwnerView.clearFocus();

        if (mDelegate != null) {
            mDelegate.webChromeClientDidEndFullscreen(this);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        RunBlock handler = new RunBlock() {
            @Override
            public void run(Object object) {
                result.confirm();
            }
        };
        alertMessageWithHandler(message, handler);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        RunBlock positiveHandler = new RunBlock() {
            @Override
            public void run(Object object) {
                result.confirm();
            }
        };
        RunBlock negativeHandler = new RunBlock() {
            @Override
            public void run(Object object) {
                result.cancel();
            }
        };
        conformMessageWithHandler(message, positiveHandler, negativeHandler);
        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        ArrayList<String> neededPermissions = new ArrayList<String>();
        Iterator<String> resourceIterator = Arrays.asList(request.getResources()).iterator();

        while (resourceIterator.hasNext()) {
            String resource = resourceIterator.next();
            String permission;

            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permission = Manifest.permission.RECORD_AUDIO;
            } else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permission = Manifest.permission.CAMERA;
            } else {
                continue;
            }

            if (!BaseKit.checkPermission(permission)) {
                neededPermissions.add(permission);
            }
        }

        if (neededPermissions.size() > 0) {
            BaseKit.requestPermissions(neededPermissions.toArray(new String[0]), new RunBlock() {
                @Override
                public void run(Object result) {
                    grantPermittedResources(request);
                }
            });
        } else {
            grantPermittedResources(request);
        }
    }

    /**
     * Rechecks each resource. Audio and video are kept only when their permission is now held, and
     * any other resource is kept unconditionally. For example, with [audio, video], microphone
     * allowed and camera refused, only [audio] is granted. An empty result denies the whole
     * request.
     */
    private void grantPermittedResources(PermissionRequest request) {
        ArrayList<String> grantedResources = new ArrayList<String>();

        for (String resource : request.getResources()) {
            String permission = null;

            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permission = Manifest.permission.RECORD_AUDIO;
            } else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permission = Manifest.permission.CAMERA;
            }

            if (permission == null || BaseKit.checkPermission(permission)) {
                grantedResources.add(resource);
            }
        }

        if (grantedResources.size() > 0) {
            request.grant(grantedResources.toArray(new String[0]));
        } else {
            request.deny();
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        WKWebFullscreenView fullscreenView = new WKWebFullscreenView(this.mOwnerView.getContext());

        if (mOwnerView.isFullscreenInline() && mOwnerView.getParent() instanceof UIView) {
            UIView superview = (UIView) mOwnerView.getParent();
            int index = superview.indexOfChild(mOwnerView);
            fullscreenView.setFrame(mOwnerView.getFrame());
            UIView.setFrame(view, fullscreenView.getBounds());
            fullscreenView.addView(view);
            superview.addView(fullscreenView, index + 1);
        } else {
            fullscreenView.show(view, this.mOwnerView.getFullscreenOrientations());
        }

        mFullscreenView = fullscreenView;
        mCustomViewCallback = callback;

        if (mDelegate != null) {
            mDelegate.webChromeClientDidBeginFullscreen(this);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (mOwnerView.getURLForFileInput() != null) {
            filePathCallback.onReceiveValue(new Uri[]{mOwnerView.getURLForFileInput()});
            mOwnerView.setURLForFileInput(null);
            return true;
        } else {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    public Delegate getDelegate() {
        return this.mDelegate;
    }

    public WKWebView getOwnerView() {
        return this.mOwnerView;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }
}
