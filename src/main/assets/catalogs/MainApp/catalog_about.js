// The about page: the device the app runs on, its system and its network.
function showDevice() {
    controller.object("device").property({ "text": "Device: " + controller.value("device-manufacturer") + " " + controller.value("device-model") + " (" + controller.value("device-type") + ")" });
    controller.object("system").property({ "text": "Android " + controller.value("os-version") });
    controller.object("device-id").property({ "text": "Device ID: " + controller.value("device-id") });
    controller.object("network").property({ "text": "Network: " + controller.status("network") });
}
