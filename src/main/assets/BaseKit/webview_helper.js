// Injected by WKWebView.importWebViewHelper. It only marks the page as prepared; no function of
// this file is called from Java.
(function () {
    if (window.__webViewHelper) return;
    window.__webViewHelper = { loaded: true };
})();
