// A featured pick's popup: a box of 240 by 160 in the middle of the screen, saying how many read
// the pick and which card it was opened from.
function placePopup() {
    var pick = view.data("display-unit");
    view.object("readers").property({ "text": pick.readers + " readers this week" });
    view.object("from").property({ "text": "From the card " + host.data("display-unit").title });
    view.layout({ "x": 0, "y": 0, "width": 240, "height": 160 }, null, {});
    view.center(null, null, {});
}

// The next featured pick (after the last, the first) in the same popup.
function nextPick() {
    var pick = view.data("display-unit");
    var picks = controller.catalog("MainApp").values("collection", "featured", null, null, [0, 100], null);
    for (var i = 0; i < picks.length; i++) {
        if (picks[i].id == pick.id) {
            view.property({ "display-unit": picks[(i + 1) % picks.length].id });
            view.action("reload", {});
            return;
        }
    }
}

// The popup moves up to the top of the screen, where it stays as wide and as far left as it is.
function moveToTop() {
    view.geometry("frame", null, function (frame) {
        view.move({ "x": frame.x, "y": 0 }, null, {});
    });
}
