// A featured pick's popup: a box of 240 by 140 in the middle of the screen, saying how many read
// the pick and which card it was opened from.
function placePopup() {
    var pick = view.data("display-unit");
    view.object("readers").property({ "text": pick.readers + " readers this week" });
    view.object("from").property({ "text": "From the card " + host.data("display-unit").title });
    view.layout({ "x": 0, "y": 0, "width": 240, "height": 140 }, null, {});
    view.center(null, null, {});
}
