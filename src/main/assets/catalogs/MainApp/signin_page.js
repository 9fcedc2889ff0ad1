// The third-party sign-in page: what the sign-in service sent back (a code, or an error) goes to
// the app's login for the channel.
function didAuthorize(params, url, query, callback) {
    callback(query);
}
