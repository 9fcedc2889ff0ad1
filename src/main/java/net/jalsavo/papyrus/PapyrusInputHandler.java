/*
 * Handles answers from input controls and reports them to a Delegate, which also supplies the
 * objects belonging to a named group or pair. A checkbox with a "pair" property starts or
 * continues a pairing: the handler keeps the current pair and its objects across calls until
 * enough checkboxes are selected. It then marks them paired, or, if a checkbox from another pair
 * is hit, reports a failure and clears both pairs after a delay. A checkbox with a "group"
 * property answers for the whole group. Any other control answers for its own object alone.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;

public class PapyrusInputHandler {
    /**
     * Callbacks for results plus lookups. The get methods return the objects sharing a group or
     * pair name, so the handler never keeps its own index of objects.
     */
    public interface Delegate {
        public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects, boolean result);
        public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objectsToPair);
        public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objectsToPair);
        public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler, String group);
        public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler, String pair);
    }

    private Delegate mDelegate;
    /**
     * Names of pairs whose checkboxes are waiting to be deselected; scheduleToResetPair keeps it
     * free of duplicates.
     */
    private ArrayList<String> mPairsToReset;
    /**
     * Objects of the pair in progress, set together with mCurrentPair and cleared with it after a
     * pairing succeeds or fails.
     */
    private ArrayList<PapyrusObject> mObjectsToPair;
    private String mCurrentPair;

    public PapyrusInputHandler() {
        mPairsToReset = new ArrayList<String>();
    }

    /**
     * Marks every checkbox among the objects as paired; objects whose view is not a checkbox are
     * skipped.
     */
    private void commitPairForObjects(ArrayList<PapyrusObject> objectsToPair) {
        for (PapyrusObject object : objectsToPair) {
            if (object.getView() instanceof PapyrusCheckBox) {
                ((PapyrusCheckBox)object.getView()).setPaired(true);
            }
        }
    }

    /**
     * Counts the checkboxes in the list that are currently selected. Other views add nothing, so a
     * pair mixing views and checkboxes can only reach the count of its checkboxes.
     */
    private int getNumberOfPairForObjects(ArrayList<PapyrusObject> objectsToPair) {
        int count = 0;
        for (PapyrusObject object : objectsToPair) {
            if (object.getView() instanceof PapyrusCheckBox) {
                if (((PapyrusCheckBox)object.getView()).isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    private void handleInputForCheckBox(PapyrusCheckBox view) {
        String pair = view.valueForProperty("pair", null);
        if (pair != null) {
            // Either no pair is in progress, or the tap continues the same pair.
            if (mCurrentPair == null || mCurrentPair.equals(pair)) {
                // While an earlier failed pairing is still waiting to be cleared, new pair taps
                // are not evaluated. Their pair is queued to be deselected with the others
                // instead.
                if (hasScheduledPairsToReset()) {
                    scheduleToResetPair(pair);
                    return;
                }
                else {
                    // First tap of a pair: fetch and remember its objects so later taps reuse the
                    // same list.
                    if (mCurrentPair == null || mObjectsToPair == null) {
                        ArrayList<PapyrusObject> objectsForPair = mDelegate.inputHandlerGetObjectsForPair(this, pair);
                        mCurrentPair = pair;
                        mObjectsToPair = objectsForPair;
                    }
                    // The required count defaults to the size of the pair. With two objects and no
                    // "number-of-pair", the first tap counts 1 of 2 and returns with the state
                    // kept; the second counts 2 and commits.
                    int desiredNumberOfPair = view.intValueForProperty("number-of-pair", mObjectsToPair.size());
                    int numberOfPair = getNumberOfPairForObjects(mObjectsToPair);
                    if (numberOfPair != desiredNumberOfPair) {
                        return;
                    }
                    commitPairForObjects(mObjectsToPair);
                    if (mDelegate != null) {
                        mDelegate.inputHandlerDidPairForObjects(this, mObjectsToPair);
                    }
                }
            }
            else {
                // A checkbox from a different pair breaks the pairing. Both pairs are queued and
                // deselected together once the delay of 200 passes, and the delegate gets the
                // objects of the interrupted pair.
                scheduleToResetPair(mCurrentPair);
                scheduleToResetPair(pair);
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        resetScheduledPairs();
                    }
                });
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidFailToPairForObjects(this, mObjectsToPair);
                }
            }
            // Reached after a commit or a failure, not after an early return, so an unfinished
            // pair keeps its state for the next tap.
            mCurrentPair = null;
            mObjectsToPair = null;
        }
        else {
            String group = view.valueForProperty("group", null);
            if (group != null) {
                ArrayList<PapyrusObject> objectsForGroup = mDelegate.inputHandlerGetObjectsForGroup(this, group);
                boolean result = true;
                // The group counts as right only if no member's view reports a wrong answer. One
                // wrong member makes the whole group false.
                for (PapyrusObject object : objectsForGroup) {
                    PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                    if (objectView.isWrongAnswer()) {
                        result = false;
                    }
                }
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this, objectsForGroup, result);
                }
            }
            else {
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this, NSArray.getArrayWithObjects(new PapyrusObject[]{view.getObject()}), view.isRightAnswer());
                }
            }
        }
    }

    private boolean hasScheduledPairsToReset() {
        return mPairsToReset.size() > 0;
    }

    private void resetPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object : objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                ((PapyrusCheckBox)object.getView()).setSelected(false);
            }
        }
    }

    /**
     * Runs from the delayed block: deselects the checkboxes of every queued pair, skipping pairs
     * the delegate returns null for, then empties the queue so pair taps are evaluated again.
     */
    private void resetScheduledPairs() {
        for (String pair : mPairsToReset) {
            ArrayList<PapyrusObject> objectsForPair = mDelegate.inputHandlerGetObjectsForPair(this, pair);
            if (objectsForPair != null) {
                resetPairForObjects(objectsForPair);
            }
        }
        mPairsToReset.clear();
    }

    private void scheduleToResetPair(String pair) {
        if (!mPairsToReset.contains(pair)) {
            mPairsToReset.add(pair);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Entry point for every control. Only checkboxes go through pair and group handling; other
     * controls report their own object and right-answer flag at once.
     */
    public void handleInputForControl(PapyrusInputControl control) {
        if (control instanceof PapyrusCheckBox) {
            handleInputForCheckBox((PapyrusCheckBox)control);
        }
        else {
            if (mDelegate != null) {
                mDelegate.inputHandlerDidAnswerForObjects(this, NSArray.getArrayWithObjects(new PapyrusObject[]{control.getObject()}), control.isRightAnswer());
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
