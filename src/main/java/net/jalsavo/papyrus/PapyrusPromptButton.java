/*
 * Builds prompt buttons from numbered "button-N" parameters. Each parameter holds a label, an
 * action and a parameter string separated by semicolons, and each button stores the parsed parts.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSString;

public class PapyrusPromptButton
{
    private String mLabel;
    private String mAction;
    private HashMap<String, Object> mParams;

    public static ArrayList<PapyrusPromptButton> getButtonsWithParams(PapyrusActionParams params)
    {
        ArrayList<PapyrusPromptButton> result = new ArrayList<>();

        // button-* 파라미터를 조회하여 배열에 추가한다.
        // 파라미터는 label;action;params 형태이다.
        int index = 1;
        // Reads button-1, button-2 and so on, stopping at the first missing index, so a gap hides
        // every later button.
        while (true) {
            String t = params.valueForProperty(String.format("button-%d", index));
            if (t == null) {
                break;
            }

            ArrayList<String> components = NSString.getComponentsSeparatedByString(t, ";");
            // Exactly three pieces are required; other entries are skipped but the numbering goes
            // on. A params part containing its own semicolon gives more pieces and is dropped.
            if (components.size() == 3) {
                PapyrusPromptButton pb = new PapyrusPromptButton();
                // Each piece is trimmed, so " OK ; close ; x " gives label "OK" and action
                // "close".
                pb.setLabel(components.get(0).trim());
                pb.setAction(components.get(1).trim());
                pb.setParams(NSString.params(components.get(2).trim()));
                result.add(pb);
            }
            index++;
        }

        return result;
    }

    public void setLabel(String label)
    {
        this.mLabel = label;
    }

    public String getLabel()
    {
        return this.mLabel;
    }

    public void setAction(String action)
    {
        this.mAction = action;
    }

    public String getAction()
    {
        return this.mAction;
    }

    public void setParams(HashMap<String, Object> params)
    {
        this.mParams = params;
    }

    public HashMap<String, Object> getParams()
    {
        return this.mParams;
    }
}
