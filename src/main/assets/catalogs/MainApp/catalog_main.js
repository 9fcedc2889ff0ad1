// The main page's scripts: links that the app routes to no screen of its own, notifications that
// the user opens, and media keys.

// jjang://read?item=ID opens that book; a file shared with the app (a content link, which the app
// copies in and opens as a file link) is imported: a book file (.bxp) or an app file (.jam).
// jjang://now-playing?title=...&artist=...&duration=S&current-time=S&playback-rate=1 shows that
// track in the system's media controls; the script's storage keeps it for the media keys.
function didOpenLink(params) {
    var file = /\.(bxp|jam)$/.exec(params.path || "");
    if (params.host == "read" && params.item) {
        controller.action("open", { "item": params.item });
    } else if (!params.host && file) {
        controller.action("import", { "format": file[1], "path": params.path });
    } else if (params.host == "now-playing") {
        storage.value("now-playing", params);
        // Written at once, so the media keys find the track even if the app is ended before it
        // goes to the background (where the storage is written too).
        storage.synchronize();
        controller.action("now-playing-info", params);
    }
}

// A media key: play plays the now-playing track on, pause pauses it.
function didControl(params) {
    var nowPlaying = storage.value("now-playing", null);
    if (nowPlaying) {
        nowPlaying["playback-rate"] = params.action == "play" ? 1 : 0;
        controller.action("now-playing-info", nowPlaying);
    }
}

// An opened notification shows its message (a push's "m").
function didNotify(params) {
    if (params.m) {
        controller.action("toast", { "message": params.m });
    }
}
