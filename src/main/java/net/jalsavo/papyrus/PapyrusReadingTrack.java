/*
 * Presents an SBML Section as a reading track, with the identifier from the section's
 * "reading-track" property and the span from its offset and volume.
 */
package net.jalsavo.papyrus;

import net.jalsavo.sbml.Section;

public class PapyrusReadingTrack {

    private Section mSection;

    public PapyrusReadingTrack(Section section) {
        mSection = section;
    }

    public String getIdentifier() {
        return mSection.getProperty("reading-track");
    }

    public long getLength() {
        // Volume 10 gives length 9.
        return mSection.getVolume() - 1;
    }

    public long getLocation() {
        return mSection.getOffset();
    }
}
