package net.jalsavo.papyrus;

/**
 * Exam question section kept for review, such as a wrong answer.
 */
public class PapyrusQuestionMark extends PapyrusSectionMark {

    public static String getMarkType() {
        return "question";
    }

    public PapyrusQuestionMark() {
        super(getMarkType());
    }
}
