// The recharge page: how many coins the user has.
function showPoints(params) {
    var label = view.object(params.id);
    controller.points(label.value("points"), function (points, info) {
        label.property({ "text": "You have " + (info ? info.totalAmount : 0) + " " + (points.title || "coins") });
    });
}
