/*
 * Method script code calls on the system sound object to vibrate.
 */
package net.jalsavo.basekit;

// JavaScript checking
public interface BKSystemSoundExport {
    void vibrate();
}
