// The profile page: says whether the member picked a photo in the gallery, and shows the photo
// picked (the cloud keeps it as the profile's).

function didPickPhoto(result) {
    controller.action("toast", { "message": result.image ? "Your photo is chosen." : "No photo was picked." });
    if (result.image) {
        controller.action("page", { "source": "cloud", "display-unit": "profile" });
    }
}
