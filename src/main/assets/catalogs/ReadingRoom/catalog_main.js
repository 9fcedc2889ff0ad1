// The Reading room: how many books the reader keeps and how many are started (catalog.count), and
// whether the next book is kept and how it is filed (catalog.contains, catalog.categories).
function showList() {
    var catalog = controller.catalog("ReadingRoom");
    var kept = catalog.count("showcase", "next", null, null);
    var started = catalog.count("showcase", "next", "started", null);
    var label = view.object("list-status");
    label.property({ "text": label.format("format").replace("%d", kept).replace("%d", started) });
    var next = "Next book: not kept yet";
    if (catalog.contains("showcase", "next", "next-book")) {
        var categories = catalog.categories("showcase", "next", "next-book");
        next = "Next book: kept" + (categories && categories.length > 0 ? ", " + categories.join(", ") : "");
    }
    view.object("next-status").property({ "text": next });
}
