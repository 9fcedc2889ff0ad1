/*
 * Links page script to a Java target object. A URL with the scheme "wvb" is claimed: the bridge
 * asks the page for its queued message through WebViewBridge.__fetch__(), takes the quoted text
 * from the result, and invokes webViewBridge plus the capitalized URL host on the target by
 * reflection. sendMessage works in the other direction, escaping the text and passing it to
 * WebViewBridge.__push__ when the page defines it. Both the web view and the target must be set
 * before either direction is used.
 */
package net.jalsavo.basekit;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.lang.reflect.Method;

public class BKWebViewBridge {
    private BKWebView mWebView;
    private Object mTarget;

    public Object getTarget() {
        return mTarget;
    }

    public BKWebView getWebView() {
        return mWebView;
    }


    public boolean handleURL(Uri url) {
        String scheme = url.getScheme();
        if (scheme.equals("wvb")) {
            String scriptString = "WebViewBridge.__fetch__()";
            mWebView.evaluateJavascript(scriptString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The script result arrives as JSON text, so group 1 of the pattern takes what
                    // lies between the first and the last double quote; any escape sequences
                    // inside are left as they are.
                    String messageContents = NSString.searchStringWithPattern(value, "\"(.*)\"", 1);
                    try {
                        String host = url.getHost();
                        String methodName = String.format("webViewBridge%s", StringUtils.capitalize(host));
                        // The target needs a public method taking exactly (BKWebViewBridge,
                        // String); a missing method or an exception thrown inside it is caught and
                        // printed, and nothing reaches the caller.
                        Method targetMethod = mTarget.getClass().getMethod(methodName, BKWebViewBridge.class, String.class);
                        targetMethod.invoke(mTarget, BKWebViewBridge.this, messageContents);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Returns true as soon as the fetch is started; the target method runs later, when the
            // script result comes back.
            return true;
        } else {
            return false;
        }
    }

    public void sendMessage(String message) {
        // The function body checks WebViewBridge and __push__ first, so a page without the bridge
        // script ignores the message instead of throwing.
        String scriptFormat = "(function(){ if (WebViewBridge && WebViewBridge.__push__) { WebViewBridge.__push__('%s'); } }());";
        String scriptString = String.format(scriptFormat, escapeScriptString(message));
        mWebView.evaluateJavascript(scriptString);
    }

    private static String escapeScriptString(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setTarget(Object target) {
        mTarget = target;
    }

    public void setWebView(BKWebView webView) {
        mWebView = webView;
    }
}
