package net.jalsavo.papyrus;

/**
 * Mark bound to a section of the book by the section's identifier.
 */
public abstract class PapyrusSectionMark extends PapyrusMark {
    private String mIdentifier;

    public PapyrusSectionMark(String type) {
        super(type);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }
}
