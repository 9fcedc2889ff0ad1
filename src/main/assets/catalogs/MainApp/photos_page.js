// The photos page: how many photos the device holds, and the newest one's size (the device's media
// album, newest first).
function showAlbum() {
    var info = view.object("album-info");
    controller.module("media-album").iterate().then(function (album) {
        var count = 0;
        var newest = null;
        while (album.next()) {
            count++;
            newest = newest || album.info();
        }
        album.close();
        info.property({ "text": count + " photos" + (newest ? ", the newest " + newest.width + " by " + newest.height : "") });
    }, function () {
        info.property({ "text": "The photos can't be read" });
    });
}
