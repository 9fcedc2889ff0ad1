// A book of My Books: selecting it in its list names it on the page.
function selectBook(params) {
    owner.action("select", { "display-unit": params["display-unit"] });
    owner.view("owner", null).object("books-selected").property({ "text": "Selected: " + params.title });
}
