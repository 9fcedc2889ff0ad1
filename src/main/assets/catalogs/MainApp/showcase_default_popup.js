// A book's popup: what its detail page under it tells of the book (author, price), with the title
// it copies or shares.
function showFacts() {
    var facts = host.group("facts");
    var texts = [];
    for (var i = 0; i < facts.length; i++) {
        texts.push(facts[i].value(null));
    }
    view.object("facts").property({ "text": texts.join("; ") });
}

// The book shared with a line of the reader's own, typed in the note box.
function shareWithNote() {
    var note = view.object("note-box").form("share", "note");
    controller.action("share", { "text": "I am reading " + $data.title + " in jjang" + (note ? ": " + note : ".") });
}
