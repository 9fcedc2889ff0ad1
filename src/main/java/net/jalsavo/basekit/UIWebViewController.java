package net.jalsavo.basekit;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Shows a web page in an in-app screen. Presented like any other UINativeController
 * (UIViewController.presentViewController); the screen is WebActivity, which the manifest
 * declares.
 */
public class UIWebViewController extends UINativeController {

    public UIWebViewController(Uri url) {
        setClassName(BaseKit.getPackageName(), WebActivity.class.getName());
        setData(url);
    }

    /**
     * A BKWebView filling the window. Back goes back through the page history first, then closes
     * the screen.
     */
    public static class WebActivity extends Activity {
        private BKWebView mWebView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mWebView = new BKWebView(this);
            setContentView(mWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (getIntent().getData() != null) {
                mWebView.loadUrl(getIntent().getData());
            }
        }

        @Override
        public void onBackPressed() {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }

        @Override
        protected void onDestroy() {
            mWebView.release();
            super.onDestroy();
        }
    }
}
