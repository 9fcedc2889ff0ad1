// Injected by WKWebView.insertStyleForHoHighlight: turns off the tap highlight of the page.
(function () {
    var style = document.createElement('style');
    style.textContent = '* { -webkit-tap-highlight-color: rgba(0,0,0,0); }';
    (document.head || document.documentElement).appendChild(style);
})();
