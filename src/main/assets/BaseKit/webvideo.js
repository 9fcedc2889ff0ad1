// The functions BKWebVideoView calls on an HTML5 video element. Events go back to Java as
// video://<event> navigations (ready, playing, paused, finished, notavailable,
// beginfullscreen, endfullscreen).
var stopped = false;
function notify(event) { location.href = 'video://' + event; }
function video() { return document.getElementById('video'); }
function initialize(url, options) {
    var v = video();
    v.addEventListener('loadedmetadata', function () { notify('ready'); });
    v.addEventListener('playing', function () { notify('playing'); });
    v.addEventListener('pause', function () { if (!v.ended && !stopped) notify('paused'); });
    v.addEventListener('ended', function () { notify('finished'); });
    v.addEventListener('error', function () { notify('notavailable/' + encodeURIComponent(url)); });
    v.src = url;
    v.load();
}
function playVideo() { stopped = false; video().play(); }
function pauseVideo() { video().pause(); }
function stopVideo() { var v = video(); stopped = true; v.pause(); v.currentTime = 0; }
function seekTo(seconds) { video().currentTime = seconds; }
function mute() { video().muted = true; }
function unmute() { video().muted = false; }
function setVolume(volume) { video().volume = volume; }
function setRate(rate) { video().playbackRate = rate; }
function setMirrors(mirrors) { video().style.transform = mirrors ? 'scaleX(-1)' : ''; }
function enterFullscreen() { notify('beginfullscreen'); }
function exitFullscreen() { notify('endfullscreen'); }
function getCurrentTime() { return video().currentTime; }
function getDuration() { return isNaN(video().duration) ? 0 : video().duration; }
function getTitle() { return document.title || null; }
function getAuthor() { return null; }
