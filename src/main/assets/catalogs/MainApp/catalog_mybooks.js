// My Books: how many books the bookcase holds and which comes first, in the order the user sorted
// it by (kept with the bookcase), each time the books list loads.
function showBookcase() {
    var bookcase = controller.bookcase(null);
    var count = bookcase.count();
    var sort = bookcase.value("sort", null);
    var label = view.object("bookcase-count");
    label.property({ "text": label.format("format").replace("%d", count) + (sort ? ", sorted by " + sort : "") });
    var entry = count > 0 ? bookcase.item(0) : null;
    var first = entry ? controller.data("item", entry) || controller.data("series", entry) || controller.data("book", entry) : null;
    view.object("bookcase-first").property({ "text": first ? "First: " + first.title : "" });
    var info = view.group("bookcase-info");
    for (var i = 0; i < info.length; i++) {
        info[i].action("show", {});
    }
    // The list, loaded again, has no book selected.
    view.object("books-selected").property({ "text": "" });
}

// All books deselected, also once the selected books' or a book's file is discarded: none is named.
function deselectBooks() {
    view.object("books").action("deselect-all", {});
    view.object("books-selected").property({ "text": "" });
}

function sortBooks(params) {
    var bookcase = controller.bookcase(null);
    bookcase.sort(params.sort, params.sort == "title");
    bookcase.value("sort", params.sort);
    bookcase.synchronize();
    view.object("books").action("reload", {});
    showBookcase();
}
