// The settings page: tells what became of a switch that the system may refuse.
function didSwitchNotifications(result) {
    controller.action("toast", { "message": "Notifications: " + result.result });
}

function didSwitchBiometric(result) {
    controller.action("toast", { "message": "Biometric unlock: " + result.result });
}
