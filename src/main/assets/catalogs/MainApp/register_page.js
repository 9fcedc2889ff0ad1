// Creating an account: what the reader typed, read back from the page's form before it is sent.
function checkAccount() {
    var form = view.form("register", null);
    view.object("account-check").property({ "text": form.email ? "You sign up as " + form.name + ", " + form.email : "Type your e-mail" });
}
