// The Tales week by week: the week in sight is marked as read on its own pane, and named on the page.
function markWeek() {
    var week = view.object("weekly-panes").data("display-unit");
    view.view(week.id).object("week-read").property({ "text": "Read" });
    view.object("last-read").property({ "text": "Last read: " + week.title });
}
