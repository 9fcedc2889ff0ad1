// A book's detail page: its author, and its product's price and whether the user has it, shown
// once known; the store page's "Recently viewed" gets the book.
function showBook() {
    var unit = view.data("display-unit");
    var item = controller.data("item", unit.item);
    if (!item) {
        return;
    }
    var page = controller.view(unit.id);
    page.object("by").property({ "text": "By " + item.author + ", " + item.publisher });
    controller.product("p_" + unit.item, function (product, purchase) {
        var price = product["free-of-charge"] == "yes" ? "Free" : product.price + (product.points ? " coins" : " won");
        page.object("price").property({ "text": price + (purchase ? ", bought" : ", not bought") });
        var facts = controller.group("facts");
        for (var i = 0; i < facts.length; i++) {
            facts[i].action("show", {});
        }
    });
    addToViewed(unit, item);
}

function addToViewed(unit, item) {
    var catalog = controller.catalog("MainApp");
    var viewed = catalog.values("showcase", "viewed", null, null, [0, 100], null) || [];
    for (var i = 0; i < viewed.length; i++) {
        if (viewed[i].item == unit.item) {
            return;
        }
    }
    var entry = { "id": "viewed-" + unit.item, "title": item.title, "item": unit.item };
    if (unit.id.indexOf("series-") == 0) {
        entry.categories = ["series"];
    }
    catalog.update("showcase", "viewed", [entry]);
    controller.update("viewed", { "title": item.title, "item": unit.item }, {});
}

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
