// The main page's scripts: links that the app routes to no screen of its own, notifications that
// the user opens, media keys, and apps installed.

// jjang://read?item=ID opens that book; a file shared with the app (a content link, which the app
// copies in and opens as a file link) is imported: a book file (.bxp) or an app file (.jam).
function didOpenLink(params) {
    var file = /\.(bxp|jam)$/.exec(params.path || "");
    if (params.host == "read" && params.item) {
        controller.action("open", { "item": params.item });
    } else if (!params.host && file) {
        controller.action("import", { "format": file[1], "path": params.path });
    }
}

// A media key acts on the jukebox's track (the store's Listen page plays its readings there):
// play plays it on, pause pauses it, next and prev skip to the next or previous track.
function didControl(params) {
    var jukebox = controller.module("jukebox");
    if (params.action == "play") {
        jukebox.play();
    } else if (params.action == "pause") {
        jukebox.pause();
    } else if (params.action == "next") {
        jukebox.next();
    } else if (params.action == "prev") {
        jukebox.prev();
    }
}

// An opened notification shows its message (a push's "m").
function didNotify(params) {
    if (params.m) {
        controller.action("toast", { "message": params.m });
    }
}

// An app installed (an app file imported): its title and version are told.
function didInstall(params) {
    var app = controller.data("app", params.app);
    controller.action("toast", { "message": app.title + " " + params.version + " installed" });
}
