// The profile page: says that the member picked a photo in the gallery, and shows the photo
// picked (the cloud keeps it as the profile's).

function didPickPhoto(result) {
    if (result.image) {
        controller.action("toast", { "message": "Your photo is chosen." });
        controller.action("page", { "source": "cloud", "display-unit": "profile" });
    }
}
