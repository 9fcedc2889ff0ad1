/*
 * A quiz form of the store page view. While the delegate reports the quiz as started, swipes and
 * SBML answer or pairing events are passed to a QuizBaseView.Delegate. SBML and script names come
 * from a subtype fallback chain based on the unit's identifier, template and owner. Right and
 * wrong answer overlays are built on first use and resumed on later shows. Each overlay is
 * centred, then suspended and detached after a delay, and mPendingHides lets only the latest
 * scheduled hide of an overlay act.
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

@SuppressWarnings("unused")
public class QuizPageBaseView extends StorePageBaseView implements QuizBaseView.Impl {

    /**
     * Correct-answer overlay, null until it is first shown.
     */
    private PapyrusSbmlView mRightAnswerView;

    /**
     * Wrong-answer overlay, null until it is first shown.
     */
    private PapyrusSbmlView mWrongAnswerView;

    // Latest scheduled hide for each answer view; an earlier hide that is no longer the latest is skipped.
    private final HashMap<PapyrusSbmlView, Runnable> mPendingHides = new HashMap<PapyrusSbmlView, Runnable>();

    public QuizPageBaseView(Context context) {
        super(context);
    }

    public QuizPageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPageBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuizPageBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * On the first call this loads the "right_answer" file into a new overlay, sizes the overlay
     * to its content and activates it. Later calls resume the objects that the delayed hide
     * suspended.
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
        } else {
            mRightAnswerView.resumeObjects();
        }
        return mRightAnswerView;
    }

    /**
     * Same construction as getRightAnswerView, using the "wrong_answer" subtype. This view is the
     * overlay's delegate.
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
        } else {
            mWrongAnswerView.resumeObjects();
        }
        return mWrongAnswerView;
    }

    /**
     * Adds one single-touch swipe recognizer per direction, all with the action named by string;
     * that string must match didSwipeWithGestureRecognizer.
     */
    private void initSwipeRecognizer() {
        UISwipeGestureRecognizer swipeLeftRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeRightRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeUpRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeDownRecognizer = new UISwipeGestureRecognizer();

        swipeLeftRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        swipeLeftRecognizer.setNumberOfTouchesRequired(1);
        swipeLeftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeLeftRecognizer);

        swipeRightRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        swipeRightRecognizer.setNumberOfTouchesRequired(1);
        swipeRightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeRightRecognizer);

        swipeUpRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
        swipeUpRecognizer.setNumberOfTouchesRequired(1);
        swipeUpRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeUpRecognizer);

        swipeDownRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        swipeDownRecognizer.setNumberOfTouchesRequired(1);
        swipeDownRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeDownRecognizer);
    }

    /**
     * Chooses the tablet or phone layout; the cast fails if the root is not this class.
     */
    public static QuizPageBaseView loadFromXml() {
        return (QuizPageBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "quiz_pageview_tablet" : "quiz_pageview_phone");
    }

    /**
     * Swipes made before the quiz starts are ignored.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    /**
     * Throws ClassCastException if a delegate of another type was set through the base class.
     */
    public QuizBaseView.Delegate getDelegate() {
        return (QuizBaseView.Delegate) super.getDelegate();
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Entries from the delegate override base entries with the same key; a null result from
        // the delegate adds nothing.
        HashMap<String, String> environment = super.getEnvironment();
        HashMap<String, String> assignedEnvironment = getDelegate().getEnvironmentForQuizView(this);
        if (assignedEnvironment != null) {
            environment.putAll(assignedEnvironment);
        }
        return environment;
    }

    @Override
    public String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        // A SUBTYPE in the unit's data selects the fallback chain; otherwise the base naming is
        // used.
        String subType = NSDictionary.getStringForKey(unit.getDataDict(), "SUBTYPE");
        if (subType != null) {
            return getSbmlNameForDisplayUnitWithSubtype(unit, subType);
        } else {
            return super.getSbmlNameForDisplayUnit(unit);
        }
    }

    // Looks for unit-specific files first, then owner-specific ones, then the default.
    public String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit unit, String subtype) {
        // Example: identifier p3, no template, subtype wrong_answer, owner o2 and no own SBML. The
        // only probe is quiz_o2_wrong_answer.sbml, and quiz_default_wrong_answer.sbml is returned
        // if the loader does not resolve it.
        PapyrusResourceLoader loader = getResourceLoader();

        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        // With no template key, the empty default skips both template probes.
        String template = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        if (unit.hasOwnSbml()) {
            if (template.length() > 0) {
                String fileName = String.format("%s_%s_%s.sbml", unit.getIdentifier(), template, subtype);
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            {
                String fileName = String.format("%s_%s.sbml", unit.getIdentifier(), subtype);
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
        }

        if (template.length() > 0) {
            String fileName = String.format("quiz_%s_%s_%s.sbml", alternateName, template, subtype);
            if (loader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        {
            String fileName = String.format("quiz_%s_%s.sbml", alternateName, subtype);
            if (loader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        {
            // Returned without a loader check.
            String fileName = String.format("quiz_default_%s.sbml", subtype);
            return fileName;
        }
    }

    /**
     * Base setup runs first; each call adds another four recognizers.
     */
    public void initAttributes() {
        super.initAttributes();

        initSwipeRecognizer();
    }

    public void release() {
        super.release();

        // Only overlays that were created are released.
        if (mRightAnswerView != null) {
            mRightAnswerView.release();
        }

        if (mWrongAnswerView != null) {
            mWrongAnswerView.release();
        }
    }

    /**
     * Answer events count only after the quiz has started.
     */
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean
            answer) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, answer);
        }
    }

    /**
     * A failed pairing counts as a wrong answer.
     */
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, false);
        }
    }

    /**
     * A successful pairing counts as a right answer.
     */
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, true);
        }
    }

    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Centres the chosen overlay on this view. For example, a 400x300 view and a 100x100 overlay
     * put it at (150, 100). The overlay is then attached and its hide is scheduled.
     */
    public void showInstantAnswer(boolean yesOrNo, double duration) {
        PapyrusSbmlView answerView;

        if (yesOrNo) {
            answerView = getRightAnswerView();
        } else {
            answerView = getWrongAnswerView();
        }

        float x = (getBounds().width - answerView.getBounds().width) / 2.f;
        float y = (getBounds().height - answerView.getBounds().height) / 2.f;
        float width = answerView.getBounds().width;
        float height = answerView.getBounds().height;

        answerView.setFrame(new Rect(x, y, width, height));

        addView(answerView);

        final PapyrusSbmlView answerViewReference = answerView;

        // Suspends and detaches the overlay, but only if this runnable is still the latest one
        // stored for it.
        Runnable hide = new Runnable() {

            @Override
            public void run() {
                if (mPendingHides.get(answerViewReference) != this) {
                    return;
                }
                mPendingHides.remove(answerViewReference);
                answerViewReference.suspendObjects();
                answerViewReference.removeFromSuperview();
            }
        };
        // A repeat show replaces the stored entry, so the earlier timer's run returns without
        // hiding.
        mPendingHides.put(answerView, hide);
        // Duration is in seconds; 0.75 becomes 750 ms.
        BaseKit.performBlockAfterDelay((long) (duration * 1000.0), hide);
    }

}
