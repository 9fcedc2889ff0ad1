package net.jalsavo.papyrus;

/**
 * Input mark of one input object, found by the object's identifier.
 */
public class PapyrusObjectMark extends PapyrusInputMark {
    private String mIdentifier;

    public static String getMarkType() {
        return "object";
    }

    public PapyrusObjectMark() {
        super(getMarkType());
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }
}
