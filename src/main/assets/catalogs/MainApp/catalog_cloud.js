// The sign-in page: once logged out, what the pages kept for the reader (the script storage) goes,
// on the device too.
function didLogOut() {
    storage.clear();
    storage.synchronize();
    controller.action("toast", { "message": "Logged out" });
}
