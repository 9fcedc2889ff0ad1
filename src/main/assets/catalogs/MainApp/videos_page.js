// The videos page: searches the channel's playlists and videos for the keyword typed.

function searchChannel(form) {
    controller.action("search", { "target": "object", "object": "playlists", "keyword": form.keyword });
}
