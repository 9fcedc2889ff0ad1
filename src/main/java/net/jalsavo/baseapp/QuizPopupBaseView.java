/*
 * A quiz popup built on the store popup: it lazily creates a right-answer and a wrong-answer
 * overlay from sbml layouts, centres one over itself when an instant answer is shown, and removes
 * it after a delay. Sbml file names are resolved through a fallback chain that runs from
 * unit-specific files to store-specific files to a default, each checked against the resource
 * loader. Swipes and the answer and pairing callbacks from sbml views are forwarded to the quiz
 * delegate only while that delegate reports the quiz as started. The environment layers the quiz
 * delegate's values over the inherited ones.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.DisplayUnit;

public class QuizPopupBaseView extends StorePopupBaseView implements QuizBaseView.Impl {
    /**
     * Stays null until the first right answer is shown, then is reused for later answers and
     * released in release.
     */
    private PapyrusSbmlView mRightAnswerView;
    private PapyrusSbmlView mWrongAnswerView;
    // Latest scheduled hide for each answer view; an earlier hide that is no longer the latest is skipped.
    private final HashMap<PapyrusSbmlView, Runnable> mPendingHides = new HashMap<PapyrusSbmlView, Runnable>();
    
    public QuizPopupBaseView(Context context) {
        super(context);
    }
    
    public QuizPopupBaseView(Context context, AttributeSet rawAttributes) {
        super(context, rawAttributes);
    }
    
    public QuizPopupBaseView(Context context, AttributeSet rawAttributes, int defStyleAttr) {
        super(context, rawAttributes, defStyleAttr);
    }
        
    public QuizPopupBaseView(Context context, Rect frame) {
        super(context, frame);
    }
    
    /**
     * The first call builds the overlay at this view's bounds, loads the right_answer layout with
     * the merged environment and the unit's data as variables, shrinks it to fit and activates its
     * objects. Later calls only resume the objects, matching the suspendObjects call made when the
     * overlay is hidden.
     */
    private PapyrusSbmlView getRightAnswerView() {
        if (mRightAnswerView == null) {
            String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "right_answer");
            
            mRightAnswerView = new PapyrusSbmlView(getContext(), getBounds());
            mRightAnswerView.setAutoresizingMask(UIViewAutoresizingNone);
            mRightAnswerView.setDelegate(this);
            mRightAnswerView.loadContentsOfFileNamed(sbmlName, getEnvironment(), NSDictionary.toVariables(getDisplayUnit().getDataDict()));
            mRightAnswerView.sizeToFit();
            mRightAnswerView.activateObjects();
        }
        else {
            mRightAnswerView.resumeObjects();
        }
        return mRightAnswerView;
    }
    
    /**
     * Mirrors getRightAnswerView, using the wrong_answer layout and its own cached field.
     */
    private PapyrusSbmlView getWrongAnswerView() {
        if (mWrongAnswerView == null) {
            String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "wrong_answer");
            
            mWrongAnswerView = new PapyrusSbmlView(getContext(), getBounds());
            mWrongAnswerView.setAutoresizingMask(UIViewAutoresizingNone);
            mWrongAnswerView.setDelegate(this);
            mWrongAnswerView.loadContentsOfFileNamed(sbmlName, getEnvironment(), NSDictionary.toVariables(getDisplayUnit().getDataDict()));
            mWrongAnswerView.sizeToFit();
            mWrongAnswerView.activateObjects();
        }
        else {
            mWrongAnswerView.resumeObjects();
        }
        return mWrongAnswerView;
    }
    
    /**
     * Registers four one-finger recognizers, one per direction, all bound by name to
     * didSwipeWithGestureRecognizer, so that string must match the method name.
     */
    private void initSwipeRecognizer() {
    	UISwipeGestureRecognizer leftRecognizer = new UISwipeGestureRecognizer();
    	UISwipeGestureRecognizer rightRecognizer = new UISwipeGestureRecognizer();
    	UISwipeGestureRecognizer upRecognizer = new UISwipeGestureRecognizer();
    	UISwipeGestureRecognizer downRecognizer = new UISwipeGestureRecognizer();
    	
    	leftRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
    	leftRecognizer.setNumberOfTouchesRequired(1);
    	leftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
    	addGestureRecognizer(leftRecognizer);
    	
    	rightRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
    	rightRecognizer.setNumberOfTouchesRequired(1);
    	rightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
    	addGestureRecognizer(rightRecognizer);
    	
    	upRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
    	upRecognizer.setNumberOfTouchesRequired(1);
    	upRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
    	addGestureRecognizer(upRecognizer);
    	
    	downRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
    	downRecognizer.setNumberOfTouchesRequired(1);
    	downRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
    	addGestureRecognizer(downRecognizer);
    }
    
    /**
     * Picks the tablet or phone layout. The cast fails if that layout's root is not this class.
     */
    public static QuizPopupBaseView loadFromXml() {
    	return (QuizPopupBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "quiz_popupview_tablet" : "quiz_popupview_phone");
    }
    
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
    	// Swipes before the quiz starts are dropped.
    	if (getDelegate().isQuizStartedForQuizView(this)) {
    		getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
    	}
    }
    
    @Override
    public QuizBaseView.Delegate getDelegate() {
        // Assumes the stored delegate is a quiz delegate, which the narrowed setDelegate below
        // ensures for callers using it.
        return (QuizBaseView.Delegate) super.getDelegate();
    }
    
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();
        // Quiz values are applied after the inherited ones, so a key present in both takes the
        // quiz value. A null result leaves the inherited map unchanged.
        HashMap<String, String> quizEnv = getDelegate().getEnvironmentForQuizView(this);
        if (quizEnv != null) {
            env.putAll(quizEnv);
        }
        return env;
    }
    
    @Override
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // A SUBTYPE entry in the unit's data routes the lookup through the quiz fallback chain.
        // Without one, the store popup's naming is used.
        String subtype = NSDictionary.getStringForKey(displayUnit.getDataDict(), "SUBTYPE");
        if (subtype != null) {
            return getSbmlNameForDisplayUnitWithSubtype(displayUnit, subtype);
        }
        else {
            return super.getSbmlNameForDisplayUnit(displayUnit);
        }
    }
    
    public String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit displayUnit, String subtype) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        
        // The store part of quiz file names is the environment's alternate-name if present,
        // otherwise the unit's owner.
        String store = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (store == null) {
            store = displayUnit.getOwner();
        }
        // Template defaults to empty, which skips every template-specific candidate below.
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        String fileName;

        // Example: with identifier u7, template card, store S and subtype right_answer, the
        // candidates are u7_card_right_answer.sbml and u7_right_answer.sbml (only if the unit has
        // its own sbml), then quiz_S_card_right_answer.sbml and quiz_S_right_answer.sbml, and
        // finally quiz_default_right_answer.sbml.
        if (displayUnit.hasOwnSbml()) {
            // {OID}_{TEMPLATE}_{SUBTYPE}.sbml
            if (template.length() > 0) {
                fileName = String.format("%s_%s_%s.sbml", displayUnit.getIdentifier(), template, subtype);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            // {OID}_{SUBTYPE}.sbml
            fileName = String.format("%s_%s.sbml", displayUnit.getIdentifier(), subtype);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        // quiz_{STORE}_{TEMPLATE}_{SUBTYPE}.sbml
        if (template.length() > 0) {
            fileName = String.format("quiz_%s_%s_%s.sbml", store, template, subtype);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        
        // quiz_{STORE}_{SUBTYPE}.sbml
        fileName = String.format("quiz_%s_%s.sbml", store, subtype);
        // If no checked candidate resolves, the default name is returned without being checked.
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        // quiz_default_{SUBTYPE}.sbml
        return String.format("quiz_default_%s.sbml", subtype);
    }    
    
    @Override
    public void initAttributes() {
        super.initAttributes();
        // The swipe recognizers are attached after the superclass has finished its attribute
        // setup.
        initSwipeRecognizer();
    }
    
    @Override
    public void release() {
        super.release();
        // Only overlays that were actually created are deactivated and released.
        if (mRightAnswerView != null) {
            mRightAnswerView.deactivateObjects();
            mRightAnswerView.release();
        }
        if (mWrongAnswerView != null) {
            mWrongAnswerView.deactivateObjects();
            mWrongAnswerView.release();
        }
    }
    
    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean isRightAnswer) {
        // Answers reported before the quiz starts are ignored.
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, isRightAnswer);
        }
    }
    
    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            // A failed pairing is reported to the delegate as a wrong answer.
            getDelegate().quizViewDidAnswerForObjects(this, objects, false);
        }
    }
    
    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            // A successful pairing is reported to the delegate as a right answer.
            getDelegate().quizViewDidAnswerForObjects(this, objects, true);
        }
    }
    
    /**
     * Narrows the accepted type so the cast in getDelegate holds.
     */
    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }
    
    @Override
    public void showInstantAnswer(boolean isRight, double delay) {
        PapyrusSbmlView answerView;
        if (isRight) {
            answerView = getRightAnswerView();
        }
        else {
            answerView = getWrongAnswerView();
        }

        // Centres the overlay. With bounds 300x200 and an overlay of 100x50, x = 100 and y = 75.
        final float x = (getBounds().width - answerView.getBounds().width) / 2;
        final float y = (getBounds().height - answerView.getBounds().height) / 2;
        final float w = answerView.getBounds().width;
        final float h = answerView.getBounds().height;
        answerView.setFrame(new Rect(x, y, w, h));

        this.addView(answerView);
        
        final PapyrusSbmlView _answerView = answerView;     // final copy for use inside the Runnable
        Runnable hide = new Runnable() {
            public void run() {
                // Showing the same overlay again before an earlier hide fires replaces the map
                // entry, so the older runnable sees it is no longer current and returns. Only the
                // latest hide removes the view.
                if (mPendingHides.get(_answerView) != this) {
                    return;
                }
                mPendingHides.remove(_answerView);
                // Objects are suspended, not deactivated, so the next show can resume them.
                _answerView.suspendObjects();
                _answerView.removeFromSuperview();
            }
        };
        mPendingHides.put(answerView, hide);
        // Delay is given in seconds and truncated to whole milliseconds, so 1.5 becomes 1500.
        BaseKit.performBlockAfterDelay((long) (delay * 1000), hide);
    }
}
