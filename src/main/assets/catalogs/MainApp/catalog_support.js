// The support page: the device's details copied for the message, other ways to reach the store, a check of the connection.
function copyDevice() {
    var details = "Device " + device("id") + ", " + device("model") + ", " + device("os") + " " + device("version");
    clipboard("text", details);
    console.log("copied", clipboard("text"));
    controller.action("toast", { "message": "Copied: " + details });
}

var ADDRESS = "support@jjang.example";

// Asks how to take the address: each button of the prompt runs its own action.
function otherWays() {
    controller.action("prompt", {
        "title": "Other ways to reach us",
        "message": "Write to " + ADDRESS + ".",
        "button-1": "Copy the address;copy;text=" + ADDRESS,
        "button-2": "Share the address;share;text=" + ADDRESS
    });
}

// Holds the page while the connection is checked, then tells what was found.
function checkConnection() {
    controller.action("freeze", { "message": "Checking the connection..." });
    timeout(1000, function() {
        var network = controller.status("network");
        controller.action("unfreeze");
        controller.action("toast", { "message": "Connection: " + network });
    });
}
