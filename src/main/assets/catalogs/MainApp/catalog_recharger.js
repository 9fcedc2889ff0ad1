// The recharge page: how many coins the user has.
function showPoints(params) {
    var label = view.object(params.id);
    controller.points(label.value("points"), function (points, info) {
        label.property({ "text": "You have " + (info ? info.totalAmount : 0) + " " + (points.title || "coins") });
    });
}

// The gift token whose code the member typed: its coins are added, and the label counts them again.
function addToken(form) {
    controller.action("token", { "token": form.code, "action-when-done": "script", "params-when-done": "target=object, object=coins, script=showPoints" });
}
