// The functions BKMapView calls. The page shows the state as text; no map tiles are drawn.
var mapState = { latitude: 0, longitude: 0, zoom: 0, mark: null, markVisible: false };
function render() {
    var s = 'Location ' + mapState.latitude + ', ' + mapState.longitude + ' (zoom ' + mapState.zoom + ')';
    if (mapState.mark && mapState.markVisible) s += ' | ' + mapState.mark.title + ' ' + mapState.mark.subtitle;
    document.getElementById('map').textContent = s;
}
function initialize() { render(); }
function setLocation(latitude, longitude) { mapState.latitude = latitude; mapState.longitude = longitude; render(); }
function setZoomLevel(level) { mapState.zoom = level; render(); }
function setPlaceMark(latitude, longitude, title, subtitle) {
    mapState.mark = { latitude: latitude, longitude: longitude, title: title, subtitle: subtitle };
    mapState.markVisible = true; render();
}
function showPlaceMark() { mapState.markVisible = true; render(); }
function hidePlaceMark() { mapState.markVisible = false; render(); }
