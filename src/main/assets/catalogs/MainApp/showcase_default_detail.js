// A book's detail page: its title read aloud.
function speakTitle() {
    speak($data.title, "en", true);
}
