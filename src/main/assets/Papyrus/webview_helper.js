// Injected into every page a PapyrusWebView finishes loading. It only marks the page as
// prepared; the web view calls no function of this file.
(function () {
    if (window.__papyrusHelper) return;
    window.__papyrusHelper = { loaded: true };
})();
