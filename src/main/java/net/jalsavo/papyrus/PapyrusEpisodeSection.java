/*
 * Wraps an sbml Section as an episode. It reads the identifier and title from the episode and
 * episode-title properties, treating empty or missing values as null, and takes its position from
 * the section's offset and volume.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.NSRange;
import net.jalsavo.sbml.Section;

public class PapyrusEpisodeSection {

    private Section mImpl;
    private String mIdentifier;
    private String mTitle;
    private long mLocation;
    private long mLength;

    public PapyrusEpisodeSection(Section section) {
        mImpl = section;
    }

    public boolean containsLocation(long location) {
        // The range is rebuilt on each call from the section's current offset and volume.
        NSRange sectionRange = new NSRange(getLocation(), mImpl.getVolume());
        return sectionRange.containsLocation(location);
    }

    public String getIdentifier() {
        String identifier = mImpl.getProperty("episode");
        return (identifier != null && identifier.length() > 0) ? identifier : null;
    }

    public Section getImpl() {
        return mImpl;
    }

    public long getLength() {
        return (mImpl.getVolume() - 1);
    }

    public long getLocation() {
        return mImpl.getOffset();
    }

    public String getTitle() {
        String title = mImpl.getProperty("episode-title");
        return (title != null && title.length() > 0) ? title : null;
    }
}
