// The support page: the device's details, copied for the message.
function copyDevice() {
    var details = "Device " + device("id") + ", " + device("model") + ", " + device("os") + " " + device("version");
    clipboard("text", details);
    console.log("copied", clipboard("text"));
    controller.action("toast", { "message": "Copied: " + details });
}
