// The store page: searches the store's books by title.

// The reader's last keyword is kept (the script storage; it goes when the reader logs out) for
// Search again.
function search(form) {
    storage.value("last-search", form.keyword);
    controller.action("wait", { "target": "object", "object": "search-results" });
    controller.action("search", { "target": "object", "object": "search-results", "keyword": form.keyword });
}

// The data script of the search list: the catalog's new books and series episodes whose title
// holds the keyword (all of them without one); a book's link pasted as the keyword (a link that
// names the book's item, as the app's jjang://read?item=ID) finds that book.
function searchBooks(keyword, location, length, sortKey, sortOrder, callback) {
    var catalog = controller.catalog("MainApp");
    var units = catalog.values("showcase", "new", null, null, [0, 100], null)
        .concat(catalog.values("showcase", "series", null, null, [0, 100], null));
    var link = /^[a-z]+:\/\//.test(keyword || "") ? parse("url", keyword) : null;
    var item = link ? link.params(link.query).item : null;
    var found = [];
    for (var i = 0; i < units.length; i++) {
        var title = String(units[i].title).toLowerCase();
        if (link ? units[i].item == item : !keyword || title.indexOf(String(keyword).toLowerCase()) >= 0) {
            found.push(units[i]);
        }
    }
    controller.action("wait-done", { "target": "object", "object": "search-results" });
    callback(found.slice(location, location + (length > 0 ? length : found.length)));
}

// The series and the club the page offers: the series' author, and whether the user is a member.
function showSeries(params) {
    var label = view.object(params.id);
    var series = controller.data("series", label.value("series"));
    label.property({ "text": series.title + " by " + series.author });
}

function showMembership(params) {
    var label = view.object(params.id);
    var club = controller.data("membership", label.value("membership"));
    controller.membership(label.value("membership"), function (membership, subscription) {
        label.property({ "text": club.title + ": " + (subscription ? "member" : "not a member") });
    });
}

// The books viewed lately (their detail pages add them to the catalog's "viewed" showcase and
// tell this page through the "viewed" data binding).
function showViewed(params) {
    var catalog = controller.catalog("MainApp");
    var count = catalog.count("showcase", "viewed", null, null);
    var fromSeries = catalog.count("showcase", "viewed", "series", null);
    view.object("viewed-info").property({ "text": count + " viewed" + (fromSeries > 0 ? ", " + fromSeries + " from a series" : "") + (params && params.title ? ", last: " + params.title : "") });
}

// With no book viewed, the list's empty page suggests the first book New books lists.
function suggestBook() {
    var newest = controller.catalog("MainApp").values("showcase", "new", null, null, [0, 1], null)[0];
    view.object("viewed-showcase").view("empty", null).object("suggestion").property({ "text": "Try " + newest.title });
}

function didView(identifier, params) {
    view.object("viewed-showcase").action("reload", {});
    showViewed(params);
}

function clearViewed() {
    controller.catalog("MainApp").update("showcase", "viewed", null);
    view.object("viewed-showcase").action("reload", {});
    showViewed(null);
}

// Search by voice: the first words heard search the store's books; listening stops after 5 seconds
// with nothing heard.
function searchByVoice() {
    var heard = false;
    listen("en-US", function (matches) {
        heard = true;
        if (matches && matches.length > 0) {
            search({ "keyword": matches[0] });
        }
    });
    timeout(5000, function () {
        if (!heard) {
            listen("");
            controller.action("toast", { "message": "Nothing heard" });
        }
    });
}

function searchAgain() {
    var keyword = storage.value("last-search", null);
    if (keyword) {
        search({ "keyword": keyword });
    } else {
        controller.action("toast", { "message": "No earlier search" });
    }
}
