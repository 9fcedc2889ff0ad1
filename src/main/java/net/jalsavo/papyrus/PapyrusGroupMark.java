package net.jalsavo.papyrus;

/**
 * Input mark shared by the objects of one group, found by the group name.
 */
public class PapyrusGroupMark extends PapyrusInputMark {
    private String mGroup;

    public static String getMarkType() {
        return "group";
    }

    public PapyrusGroupMark() {
        super(getMarkType());
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
    }
}
