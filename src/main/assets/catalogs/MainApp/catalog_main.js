// The main page's scripts: links that the app routes to no screen of its own, and notifications
// that the user opens.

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

// An opened notification shows its message (a push's "m").
function didNotify(params) {
    if (params.m) {
        controller.action("toast", { "message": params.m });
    }
}
