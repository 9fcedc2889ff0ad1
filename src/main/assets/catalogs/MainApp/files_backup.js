// The files page's note backup on the server (included by files_page.js).

// The backup's place on the server: a random key made at the first backup, kept in the keychain.
function backupURL() {
    var key = keychain.password("note-backup");
    if (!key) {
        key = encode("hex", random(8));
        keychain.password("note-backup", key);
    }
    return $data["backup-url"] + key + "/note.zip";
}

function backUpNote() {
    exist("catalog@data", notes.file).then(function (path) {
        return zip(path, "catalog@data", notes.archive);
    }).then(function (archive) {
        return upload(backupURL(), archive, { "method": "PUT" });
    }).then(function () {
        toast("Note backed up");
    }, function () {
        toast("The note could not be backed up");
    });
}

function restoreNote() {
    var url = backupURL();
    fetch(url).then(function (response) {
        if (!response.ok) {
            throw response.status;
        }
        return download(url, "catalog@data", notes.archive);
    }).then(function (archive) {
        return unzip(archive, "catalog@data", notes.restored);
    }).then(function () {
        return read("catalog@data", notes.restored + "/note.txt");
    }).then(function (text) {
        var same = notes.checksum(text) == document.value("note-checksum");
        toast("Note restored: " + text.trim() + " (" + notes.checksum(text) + (same ? ", as saved" : "") + ")");
    }, function () {
        toast("No backup of the note");
    });
}
