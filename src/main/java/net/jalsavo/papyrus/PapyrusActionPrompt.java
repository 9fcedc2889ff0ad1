/*
 * Describes a prompt built from action params: the title, message and cancel label are read from
 * them on each call, and the button list is built once in the constructor. Button indexes count a
 * leading cancel slot whenever has-cancel-button is true.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

public class PapyrusActionPrompt {
    private PapyrusActionParams mParams;
    private PapyrusActionDispatcher mDispatcher;
    private ArrayList<PapyrusPromptButton> mButtons;

    public PapyrusActionPrompt(PapyrusActionParams params,
                               PapyrusActionDispatcher dispatcher) {
        mParams = params;
        mDispatcher = dispatcher;
        mButtons = PapyrusPromptButton.getButtonsWithParams(params);
    }

    /**
     * With a cancel button, index 0 is the cancel slot and maps to -1, so it returns null, while
     * index 1 maps to mButtons[0]; any index out of range also returns null.
     */
    public PapyrusPromptButton getButtonAtIndex(int index) {
        if (this.hasCancelButton()) {
            --index;
        }
        if (index >= 0 && index < mButtons.size()) {
            return mButtons.get(index);
        }
        return null;
    }

    /**
     * Labels cover only the param-defined buttons, never the cancel button.
     */
    public ArrayList<String> getButtonLabels() {
        ArrayList<String> labels = new ArrayList<String>();
        for (PapyrusPromptButton button : mButtons) {
            labels.add(button.getLabel());
        }
        return labels;
    }

    public String getCancelLabel() {
        return mParams.valueForProperty("cancel-label");
    }

    public PapyrusActionDispatcher getDispatcher() {
        return mDispatcher;
    }

    public String getMessage() {
        return mParams.valueForProperty("message");
    }

    public PapyrusActionParams getParams() {
        return mParams;
    }

    public String getTitle() {
        return mParams.valueForProperty("title");
    }

    /**
     * Defaults to true when "has-cancel-button" is absent, which shifts every index passed to
     * getButtonAtIndex by one.
     */
    public boolean hasCancelButton() {
        return mParams.boolValueForProperty("has-cancel-button", true);
    }
}
