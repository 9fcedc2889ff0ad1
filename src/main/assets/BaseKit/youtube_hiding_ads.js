// Run by BKYouTubeView to hide advertising overlays of the player page.
(function () {
    var style = document.createElement('style');
    style.textContent = '.ad-showing, .video-ads { display: none !important; }';
    (document.head || document.documentElement).appendChild(style);
})();
