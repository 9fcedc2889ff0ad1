// The main page's scripts: links that the app routes to no screen of its own, and notifications
// that the user opens.

// jjang://read?item=ID opens that book.
function didOpenLink(params) {
    if (params.host == "read" && params.item) {
        controller.action("open", { "item": params.item });
    }
}

// An opened notification shows its message (a push's "m").
function didNotify(params) {
    if (params.m) {
        controller.action("toast", { "message": params.m });
    }
}
