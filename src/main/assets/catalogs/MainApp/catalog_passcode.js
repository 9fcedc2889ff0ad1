// The passcode page, also shown as the screen lock: while a passcode is set, nothing but the right
// code (or biometrics) opens the way to close the page or to change or remove the passcode.
var unlocked = ($env.PASSCODE_ENABLED != "yes");

function enter(form) {
    controller.action("verify", { "passcode": form.code, "salt": "passcode", "script-when-done": "didEnter" });
}

function didEnter(result) {
    if (result.result == "verified" || result.result == "authenticated") {
        unlocked = true;
        controller.action("toast", { "message": "Unlocked" });
    } else {
        controller.module("sound").vibrate();
        controller.action("alert", { "message": "That is not your passcode." });
    }
}

// A biometric prompt cancelled or failed is no wrong passcode: the page stays as it was.
function didUseBiometrics(result) {
    if (result.result == "authenticated") {
        didEnter(result);
    }
}

function setCode(form) {
    if (!unlocked) {
        controller.action("alert", { "message": "Enter your passcode first." });
        return;
    }
    controller.action("register", { "passcode": form.code, "salt": "passcode" });
    controller.action("toast", { "message": "Passcode set" });
}

function removeCode() {
    if (!unlocked) {
        controller.action("alert", { "message": "Enter your passcode first." });
        return;
    }
    controller.action("reset", {});
    controller.action("toast", { "message": "Passcode removed" });
}

function close() {
    if (!unlocked) {
        controller.action("alert", { "message": "Enter your passcode first." });
        return;
    }
    controller.action("subview-back", {});
}
