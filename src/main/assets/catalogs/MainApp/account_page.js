// The account page: says when the password was checked.
function didVerify() {
    controller.action("toast", { "message": "Your password is right." });
}
