// The Reading Club's sheet: whether the reader is a member of the club the store page under it
// offers; the club card shown twice as large in the middle of the sheet, and put back where it was.
var cardFrame = null;

function showMembership() {
    var membership = host.object("club-info").value("membership");
    var club = controller.data("membership", membership);
    controller.membership(membership, function (info, subscription) {
        view.object("club-state").property({ "text": club.title + ": " + (subscription ? "member" : "not a member") });
    });
}

// The card twice as large in the middle of the sheet; again, as it was.
function toggleCard() {
    var card = view.object("club-card");
    if (cardFrame) {
        card.layout({ "x": 0, "y": 0, "width": cardFrame.width, "height": cardFrame.height }, null, {});
        card.move({ "x": cardFrame.x, "y": cardFrame.y }, null, {});
        cardFrame = null;
        return;
    }
    card.geometry("frame", null, function (frame) {
        cardFrame = frame;
        card.layout({ "x": frame.x, "y": frame.y, "width": frame.width * 2, "height": frame.height * 2 }, null, {});
        card.center(null, null, {});
    });
}
