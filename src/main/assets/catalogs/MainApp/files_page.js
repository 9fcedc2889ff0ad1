// The files page: shows where an exported book file can be fetched.
function didExport(result) {
    controller.action("toast", { "message": "Exported to " + result.url });
}

// The user's reading note: written and read back, backed up on the server and restored from it.
var notes = require("notes");

function toast(message) {
    controller.action("toast", { "message": message });
}

include("files_backup.js");

function saveNote(form) {
    write("catalog@data", notes.file, form.note + "\n").then(function (path) {
        console.log("note written to", path);
        return read("catalog@data", notes.file);
    }).then(function (text) {
        // Kept while the app runs (the document), for a restore to compare.
        document.value("note-checksum", notes.checksum(text));
        toast("Note saved: " + text.trim() + " (" + notes.checksum(text) + ")");
    });
}

// The app files installed (the Apps list of My Books).
function countApps() {
    var packages = controller.module("packages");
    var count = packages.count(false);
    var first = count > 0 ? packages.item(0, ["install", "descending"], false) : null;
    toast(count + " apps installed" + (first ? ", first: " + first.title : ""));
}
