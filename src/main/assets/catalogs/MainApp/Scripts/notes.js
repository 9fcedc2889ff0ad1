// The reading note of the files page: where it is kept, and its checksum.
__MODULE__ = {
    file: "Notes/note.txt",
    archive: "Backups/note.zip",
    restored: "Restored",
    // The first 8 hex digits of the note's SHA-256: a restored note shows the same.
    checksum: function (text) {
        return encode("hex", hash("sha256", text)).substring(0, 8);
    }
};
