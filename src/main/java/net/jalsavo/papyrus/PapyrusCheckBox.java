/*
 * Implements a toggle button whose selection drives the visibility of related sections and
 * objects. With a "group" property and Single select mode, it deselects its group siblings like a
 * radio button. Selection, plus a separate paired flag, is saved and restored as a "state" string
 * and checked against "answer" and "pair" properties for grading. Validation uses
 * "valid-when-selected" and group state. Invoking the button fires the action and script
 * configured for the current selection. A hidden overlay image marks the answer once revealed.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusCheckBox extends PapyrusButton
{
    /**
     * This overlay is shown only through setAnswerVisible, and it is hidden again on state reset.
     */
    private UIImageView mAnswerView;
    private UIImage mAnswerImage;
    /**
     * Single makes selecting this box clear its group siblings, while Multiple leaves them alone.
     */
    private PapyrusObject.PapyrusSelectMode mSelectMode;

    public PapyrusCheckBox(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Sizing is delegated unchanged to the button rule.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper properties, Rect frame) {
        return PapyrusButton.getSizeWithHelper(properties, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mAnswerView = new UIImageView(this.getContext(), this.getBounds());
        // Flexible width and height
        mAnswerView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mAnswerView.setContentMode(UIView.UIViewContentMode.FIT);
        mAnswerView.setHidden(true);

        this.addView(mAnswerView);
    }

    @Override
    public void release() {
        super.release();
        // The image is released with releaseImage to balance the retainImage in setAnswerImage.
        this.releaseImage(mAnswerImage); mAnswerImage = null;
    }

    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper properties) {
        super.replaceObject(object, properties);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper properties) {
        super.didLoadObject(object, properties);

        // The "answer-image" property is loaded through a callback, and its result is cast to
        // UIImage.
        this.loadImageForProperty("answer-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage)result;
                setAnswerImage(image);
            }
        });
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper properties) {
        super.setObject(object, properties);

        // The default is Multiple, so grouped boxes act independently unless "select-mode" says
        // otherwise.
        PapyrusObject.PapyrusSelectMode selectMode = this.selectModeForProperty("select-mode", PapyrusObject.PapyrusSelectMode.Multiple);
        this.setSelectMode(selectMode);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        Iterator iterator = properties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            String value = NSDictionary.getStringForKey(properties, key);
        }
    }

    @Override
    public void restoreState() {
        super.restoreState();
        // Visibility of related sections and objects is recomputed after the base state restore.
        this.updateRelatedSections();
        this.updateRelatedObjects();
    }

    @Override
    public void buttonPressed(View sender) {
        boolean selected = this.isSelected();
        // The selection is flipped and input handled before the base handler runs, so
        // super.buttonPressed sees the new state.
        selected = !selected;

        this.setSelected(selected);
        this.handleInput();

        super.buttonPressed(sender);
    }

    private void deselectButtonsForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxes = this.getCheckBoxesForGroup(group);
        for (PapyrusCheckBox checkBox : checkBoxes) {
            // This box and any paired box are skipped, so paired boxes keep their selection.
            if (checkBox == this || checkBox.isPaired()) continue;
            checkBox.setSelected(false);
        }
    }

    private boolean isButtonsSelectedForGroup(String group) {
        // The result is true if any checkbox in the group is selected, this one included.
        ArrayList<PapyrusCheckBox> checkBoxes = this.getCheckBoxesForGroup(group);
        for (PapyrusCheckBox checkBox : checkBoxes) {
            if (checkBox.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<PapyrusCheckBox> getCheckBoxesForGroup(String group) {
        ArrayList<PapyrusCheckBox> checkBoxes = new ArrayList<>();
        // The delegate's group members are filtered to checkboxes. A null list yields an empty
        // result.
        ArrayList<PapyrusObjectView> objectViews = this.getDelegate().objectViewGetObjectViewsForGroup(this, group);
        if (objectViews != null) {
            for (PapyrusObjectView objectView : objectViews) {
                if (objectView instanceof PapyrusCheckBox) {
                    checkBoxes.add(((PapyrusCheckBox)objectView));
                }
            }
        }
        return checkBoxes;
    }

    public void updateRelatedObjects() {
        // A copy is taken so that removeAll below never alters the list getRelatedObjects returns.
        ArrayList<String> relatedObjectIdentifiers = new ArrayList<>(this.getRelatedObjects());

        String group = this.valueForProperty("group", null);
        if (group != null) {
            // When this box is deselected, identifiers still claimed by a selected sibling are
            // dropped from the hide list. For example, if this box relates [A, B] and a selected
            // sibling relates [B], only A is hidden.
            if (!this.isSelected()) {
                ArrayList<PapyrusCheckBox> checkBoxes = this.getCheckBoxesForGroup(group);
                for (PapyrusCheckBox checkBox : checkBoxes) {
                    if (checkBox.isSelected()) {
                        relatedObjectIdentifiers.removeAll(checkBox.getRelatedObjects());
                    }
                }
            }
        }

        // A selected box shows all of its related objects, including any shared with siblings.
        if (this.isSelected()) {
            this.showObjectViewsForIdentifiers(relatedObjectIdentifiers);
        }
        else {
            this.hideObjectViewsForIdentifiers(relatedObjectIdentifiers);
        }
    }

    public void updateRelatedSections() {
        // The same sibling rule as in updateRelatedObjects applies, here to section identifiers.
        ArrayList<String> relatedSectionIdentifiers = new ArrayList<>(this.getRelatedSections());

        String group = this.valueForProperty("group", null);
        if (group != null) {
            if (!this.isSelected()) {
                ArrayList<PapyrusCheckBox> checkBoxes = this.getCheckBoxesForGroup(group);
                for (PapyrusCheckBox checkBox : checkBoxes) {
                    if (checkBox.isSelected()) {
                        relatedSectionIdentifiers.removeAll(checkBox.getRelatedSections());
                    }
                }
            }
        }

        if (this.isSelected()) {
            this.showSectionsForIdentifiers(relatedSectionIdentifiers);
        }
        else {
            this.hideSectionsForIdentifiers(relatedSectionIdentifiers);
        }
    }

    @Override
    public void resetStateParams() {
        // The box goes back to its "selected" property default, unpaired and with the answer
        // overlay hidden.
        boolean selected = this.boolValueForProperty("selected", false);
        this.setSelected(selected);
        this.setPaired(false);
        mAnswerView.setHidden(true);
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = new HashMap<>();
        boolean selected = this.isSelected();
        String state = (selected ? "selected" : "deselected");
        // "paired" overrides both selected and deselected in the saved state.
        if (this.isPaired()) {
            state = "paired";
        }
        stateParams.put("state", state);
        return stateParams;
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // A missing state reads as "deselected". "paired" restores as deselected with the paired
        // flag set.
        String state = NSDictionary.getStringForKey(params, "state", "deselected");
        this.setSelected(state.equals("selected"));
        if (state.equals("paired")) {
            this.setPaired(true);
        }
    }

    // Validating an Object View

    @Override
    public boolean validate() {
        // Without "valid-when-selected" the box is always valid.
        if (this.boolValueForProperty("valid-when-selected", false)) {
            String group = this.valueForProperty("group", null);
            // In a single-select group the box is valid if any box in the group is selected.
            // Otherwise it is valid if it has no "id" or is itself selected.
            if (group != null && this.getSelectMode() == PapyrusObject.PapyrusSelectMode.Single) {
                if (this.isButtonsSelectedForGroup(group)) {
                    return true;
                }
            }
            else {
                String identifier = this.valueForProperty("id", null);
                if (identifier == null || this.isSelected()) {
                    return true;
                }
            }

            // On failure, both the invalid action and the invalid script fire with reason
            // "invalid" and the optional message.
            String message = this.valueForProperty("message-when-invalid", null);
            this.performActionWhenInvalidForReason("invalid", message);
            this.performScriptWhenInvalidForReason("invalid", message);
            return false;
        }
        return true;
    }

    @Override
    public boolean isRightAnswer() {
        String value = this.valueForProperty("pair", null);
        // Being paired counts as right whenever a "pair" property exists, regardless of "answer".
        if (value != null && this.isPaired()) {
            return true;
        }

        // The "undefined" default matches neither case, so a box with no answer and no pairing is
        // never right.
        value = this.valueForProperty("answer", "undefined");
        if (value.equals("selected") && this.isSelected()) {
            return true;
        }
        if (value.equals("deselected") && !this.isSelected()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isWrongAnswer() {
        // Each branch mirrors isRightAnswer, so this method always returns its exact negation.
        String value = this.valueForProperty("pair", null);
        if (value != null && this.isPaired()) {
            return false;
        }

        value = this.valueForProperty("answer", "undefined");
        if (value.equals("selected") && this.isSelected()) {
            return false;
        }
        if (value.equals("deselected") && !this.isSelected()) {
            return false;
        }

        return true;
    }

    // Accessing Object Properties

    @Override
    public String getValue() {
        if (this.isSelected()) {
            // When selected, a non-empty "value-when-selected" wins and the base value is the
            // fallback. When deselected, "value-when-deselected" is returned as is.
            String value = this.valueForProperty("value-when-selected");
            if (value.length() > 0) {
                return value;
            }
            return super.getValue();
        }
        else {
            return this.valueForProperty("value-when-deselected");
        }
    }

    // Accessing the Answer Image

    public UIImage getAnswerImage() {
        return mAnswerImage;
    }

    public void setAnswerImage(UIImage image) {
        this.releaseImage(mAnswerImage);
        mAnswerImage = this.retainImage(image);
        // A null image releases the old reference but does not call setImage on the view.
        if (image != null) {
            mAnswerView.setImage(mAnswerImage);
        }
    }

    @Override
    public void setAnswerVisible(boolean visible) {
        if (visible) {
            mAnswerView.setHidden(false);
        }
        else {
            mAnswerView.setHidden(true);
        }
    }

    // Accessing the Selection State

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Siblings are cleared before this box updates its own related items. Each cleared sibling
        // runs its own updates, and then this box shows its related items, including any shared
        // with those siblings.
        if (selected && mSelectMode == PapyrusObject.PapyrusSelectMode.Single) {
            String group = this.valueForProperty("group", null);
            if (group != null) {
                this.deselectButtonsForGroup(group);
            }
        }

        this.updateRelatedSections();
        this.updateRelatedObjects();
    }

    @Override
    public void toggleState() {
        // A disabled box ignores the toggle. An enabled one goes through buttonPressed with a null
        // sender.
        if (this.isEnabled()) {
            this.buttonPressed(null);
        }
    }

    public PapyrusObject.PapyrusSelectMode getSelectMode() {
        return mSelectMode;
    }

    public void setSelectMode(PapyrusObject.PapyrusSelectMode selectMode) {
        mSelectMode = selectMode;
    }

    // Performing Actions or Scripts

    public void performActionWhenSelected() {
        String action = this.valueForProperty("action-when-selected", null);
        if (action != null) {
            // Params come from "params-when-selected" and are passed with the action to the
            // delegate.
            HashMap<String, Object> params = this.paramsForProperty("params-when-selected");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenDeselected() {
        String action = this.valueForProperty("action-when-deselected", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-deselected");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenSelected() {
        String script = this.valueForProperty("script-when-selected", null);
        if (script != null) {
            // The script runs with an empty trigger map and the optional "form-when-selected".
            HashMap<String, Object> trigger = new HashMap<>();
            String form = this.valueForProperty("form-when-selected", null);
            this.performScript(script, form, trigger);
        }
    }

    public void performScriptWhenDeselected() {
        String script = this.valueForProperty("script-when-deselected", null);
        if (script != null) {
            HashMap<String, Object> trigger = new HashMap<>();
            String form = this.valueForProperty("form-when-deselected", null);
            this.performScript(script, form, trigger);
        }
    }

    @Override
    public void invokeAction() {
        // The selection-specific action fires before the script, and both run before the base
        // invocation.
        if (this.isSelected()) {
            this.performActionWhenSelected();
            this.performScriptWhenSelected();
        }
        else {
            this.performActionWhenDeselected();
            this.performScriptWhenDeselected();
        }
        super.invokeAction();
    }
}
