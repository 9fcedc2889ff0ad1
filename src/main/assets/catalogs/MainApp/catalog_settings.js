// The settings page: what the user's settings are now, the switches above and those set elsewhere
// (the passcode, the home screen locker, the storage limit), and where the books are kept.
function showSettings() {
    controller.object("switches").property({ "text": "Notifications " + onOff("RemoteNotificationEnabled") + ", lock " + onOff("ScreenLockEnabled") + ", biometrics " + onOff("BiometricEnabled") });
    controller.object("locks").property({ "text": "Passcode " + (controller.settings("PasscodeEnabled") ? "set" : "not set") + ", home screen locker " + onOff("HomeScreenLockerEnabled") });
    var size = controller.settings("MaximumStorageSize");
    controller.object("storage").property({ "text": "Storage limit: " + (size > 0 ? size + " MB" : "none") });
    controller.object("books-folder").property({ "text": "Books are kept in " + directory("books") });
}

function onOff(name) {
    return controller.settings(name) ? "on" : "off";
}

// The settings page: tells what became of a switch that the system may refuse; a refused one is
// unticked again, as it stays off.
function didSwitchNotifications(result) {
    if (result.result != "enabled") {
        controller.object("RemoteNotificationEnabled").property({ "selected": "no" });
    }
    controller.action("toast", { "message": "Notifications: " + result.result });
    showSettings();
}

function didSwitchBiometric(result) {
    if (result.result != "enabled") {
        controller.object("BiometricEnabled").property({ "selected": "no" });
    }
    controller.action("toast", { "message": "Biometric unlock: " + result.result });
    showSettings();
}
