// The functions BKYouTubeView calls. Plain form: it keeps the player state and reports events as
// video://<event> navigations; no remote player is embedded.
var player = { id: null, time: 0, duration: 0, muted: false, volume: 1, rate: 1 };
function notify(event) { location.href = 'video://' + event; }
function show() { document.getElementById('player').textContent = 'Video ' + (player.id || ''); }
function initialize(videoId, quality, options) { player.id = videoId; show(); notify('ready'); }
function loadVideo(videoId) { player.id = videoId; player.time = 0; show(); notify('ready'); }
function playVideo() { notify('playing'); }
function pauseVideo() { notify('paused'); }
function stopVideo() { player.time = 0; notify('paused'); }
function seekTo(seconds) { player.time = seconds; }
function mute() { player.muted = true; }
function unmute() { player.muted = false; }
function setVolume(volume) { player.volume = volume; }
function setRate(rate) { player.rate = rate; }
function setMirrors(mirrors) {}
function enterFullscreen() { notify('beginfullscreen'); }
function exitFullscreen() { notify('endfullscreen'); }
function getCurrentTime() { return player.time; }
function getDuration() { return player.duration; }
function getTitle() { return player.id; }
function getAuthor() { return null; }
