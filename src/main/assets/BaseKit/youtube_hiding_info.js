// Run by BKYouTubeView to hide the title and info overlays of the player page.
(function () {
    var style = document.createElement('style');
    style.textContent = '.ytp-chrome-top, .ytp-title { display: none !important; }';
    (document.head || document.documentElement).appendChild(style);
})();
