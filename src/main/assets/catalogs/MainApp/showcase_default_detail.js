// A book's detail page: its title read aloud.
function speakTitle() {
    speak($data.title, "en", true);
}

// The book recommended by text message: the reader picks a friend among the contacts with a mobile
// number (the first two by name: the alert holds two and Cancel).
function recommend() {
    controller.module("contacts").iterate().then(function (contacts) {
        var prompt = { "title": "Recommend " + $data.title, "message": "To whom?" };
        var count = 0;
        while (count < 2 && contacts.next()) {
            var contact = contacts.info();
            if (contact.numbers.mobile) {
                count++;
                prompt["button-" + count] = contact.name + ";link;url=sms:" + contact.numbers.mobile + ", target=browser";
            }
        }
        contacts.close();
        controller.action(count > 0 ? "prompt" : "toast", count > 0 ? prompt : { "message": "No friend with a mobile number" });
    }, function () {
        controller.action("toast", { "message": "The contacts can't be read" });
    });
}
