// A book of My Books: selecting it in its list names it on the page; deselecting it takes the name away.
function selectBook(params) {
    owner.action("select", { "display-unit": params["display-unit"] });
    owner.view("owner", null).object("books-selected").property({ "text": "Selected: " + params.title });
}

function deselectBook(params) {
    owner.action("deselect", { "display-unit": params["display-unit"] });
    owner.view("owner", null).object("books-selected").property({ "text": "" });
}
