// The Reading room: how many books the reader keeps and how many are started (catalog.count),
// whether the next book is kept, which it is and how it is filed (catalog.contains, the display
// unit's data, catalog.categories), and how many books were read.
function showList() {
    var catalog = controller.catalog("ReadingRoom");
    var kept = catalog.count("showcase", "next", null, null);
    var started = catalog.count("showcase", "next", "started", null);
    var label = view.object("list-status");
    label.property({ "text": label.format("format").replace("%d", kept).replace("%d", started) });
    var next = "Next book: not kept yet";
    if (catalog.contains("showcase", "next", "next-book")) {
        var categories = catalog.categories("showcase", "next", "next-book");
        next = "Next book: " + controller.data("display-unit", "next-book").title + (categories && categories.length > 0 ? ", " + categories.join(", ") : "");
    }
    view.object("next-status").property({ "text": next });
    var year = String(new Date().getFullYear());
    view.object("read-status").property({ "text": catalog.count("showcase", "read", null, null) + " books read, " + catalog.count("showcase", "read", year, null) + " in " + year });
}

// The next book finished: it goes to the books read (catalog.value, submit), filed under the year
// (catalog.categorize), and is no longer the next book (catalog.remove).
function finishNext() {
    var catalog = controller.catalog("ReadingRoom");
    var book = catalog.value("showcase", "next", "next-book");
    if (!book) {
        controller.action("toast", { "message": catalog.string("no-next-book") });
        return;
    }
    var id = "read-" + (catalog.count("showcase", "read", null, null) + 1);
    catalog.submit("showcase", "read", id, { "title": book.title });
    catalog.categorize("showcase", "read", id, [String(new Date().getFullYear())], null);
    catalog.remove("showcase", "next", "next-book");
    view.action("reload", {});
}
