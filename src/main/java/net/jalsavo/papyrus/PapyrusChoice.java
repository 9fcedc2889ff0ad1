/*
 * Builds symbol-and-text choices from the numbered helper properties "choice-1", "choice-2" and so
 * on. The scan stops at the first one whose value is empty.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.NSString;

public class PapyrusChoice
{
    private String mSymbol;
    private String mText;

    public PapyrusChoice() {
    }

    static public ArrayList<PapyrusChoice> getChoicesWithHelper(PapyrusObjectHelper helper) {
        ArrayList<PapyrusChoice> choices = new ArrayList<>();

        int index = 1;

        while (true) {
            String value = helper.valueForProperty(String.format("choice-%d", index));
            // Numbering must be contiguous, because the first missing or empty index ends the
            // scan.
            if (value.length() == 0) {
                break;
            }

            ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ";");
            // "A; Paris" becomes symbol "A" and text "Paris". A value with no ';' or more than one
            // is skipped, but the index still advances.
            if (components.size() == 2) {
                PapyrusChoice choice = new PapyrusChoice();
                String symbol = components.get(0).trim();
                String text = components.get(1).trim();
                choice.setSymbol(symbol);
                choice.setText(text);
                choices.add(choice);
            }
            ++index;
        }

        return choices;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public void setSymbol(String symbol) {
        mSymbol = symbol;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getFullText() {
        // The symbol and text are joined by one space, giving "A Paris".
        return String.format("%s %s", mSymbol, mText);
    }
}
