// The profile page: says whether the member picked a photo in the gallery.

function didPickPhoto(result) {
    controller.action("toast", { "message": result.image ? "Your photo is chosen." : "No photo was picked." });
}
