// Called by BKChartView.configureChart: initialize('<type>', <data>, <options>).
function initialize(type, data, options) {
    window.PlainChart(document.getElementById('chart'), type, data);
}
