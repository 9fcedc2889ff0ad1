package net.jalsavo.basekit;

/**
 * Bridge passes this interface's class to the JSObject constructor: a script's jukebox.play(),
 * pause(), next() and prev(), as the media keys do.
 */
public interface BKJukeBoxExport {
    void play();
    void pause();
    void next();
    void prev();
}
