/*
 * Gives read-only exam accessors over an sbml Section. Each getter reads one named property or the
 * section's offset and volume. Numeric properties are parsed through NSString and fall back to 0
 * when missing.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.sbml.Section;

public class PapyrusExamSection {

    private Section mSection;

    public PapyrusExamSection(Section section) {
        mSection = section;
    }

    public String alertMessage() {
        return mSection.getProperty("alert-message");
    }

    public boolean containsLocation(long location) {
        // Uses getLength, so the range covers the volume minus one.
        NSRange sectionRange = new NSRange(getLocation(), getLength());
        return sectionRange.containsLocation(location);
    }

    public String getAudio() {
        return mSection.getProperty("audio");
    }

    public String getIdentifier() {
        return mSection.getProperty("exam");
    }

    public long getLength() {
        return (mSection.getVolume() - 1);
    }

    public long getLimitTime() {
        // A missing limit-time gives 0; otherwise NSString.timeInterval parses the string.
        String limitTime = mSection.getProperty("limit-time");
        long time = 0;
        if (limitTime != null) {
            time = NSString.timeInterval(limitTime);
        }
        return time;
    }

    public long getLocation() {
        return mSection.getOffset();
    }

    public String getScoreSbml() {
        return mSection.getProperty("score-sbml");
    }

    public String getScoreTitle() {
        return mSection.getProperty("score-title");
    }

    public String getTitle() {
        return mSection.getProperty("title");
    }

    public int getTotalPoints() {
        // A missing total-points gives 0; otherwise NSString.integerValue parses the string.
        String totalPoints = mSection.getProperty("total-points");
        int points = 0;
        if (totalPoints != null) {
            points = NSString.integerValue(totalPoints);
        }
        return points;
    }
}
