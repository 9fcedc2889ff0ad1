/*
 * Wraps a parsed section as a table-of-contents entry: the "toc" property serves as both
 * identifier and value, the section offset as location, and display "none" marks it hidden.
 */
package net.jalsavo.papyrus;

import net.jalsavo.sbml.Section;

public class PapyrusTocSection {

    public PapyrusTocSection(final Section section) {
        mSection = section;
    }

    public String getIdentifier() {
        // Missing and empty "toc" both yield null.
        String identifier = mSection.getProperty("toc");
        return identifier != null && identifier.length() > 0 ? identifier : null;
    }

    public long getLocation() {
        return mSection.getOffset();
    }

    public String getValue() {
        String value = mSection.getProperty("toc");
        return value != null && value.length() > 0 ? value : null;
    }

    public boolean isHidden() {
        String value = mSection.getProperty("display");
        return value != null ? value.equals("none") : false;
    }

    private Section mSection;
}
