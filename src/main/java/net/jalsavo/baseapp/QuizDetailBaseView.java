/*
 * A quiz form of the store detail view. Swipes and answer events from its SBML content are passed
 * to a QuizBaseView.Delegate, but only while the delegate reports the quiz as started. SBML and
 * script file names are chosen by a subtype fallback chain that depends on the unit's identifier,
 * template and owner. showInstantAnswer centres a right or wrong answer overlay and schedules its
 * removal. Each overlay is built on first use and resumed on later shows. mPendingHides makes sure
 * only the most recently scheduled hide of an overlay takes effect.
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
public class QuizDetailBaseView extends StoreDetailBaseView implements QuizBaseView.Impl {

    /**
     * Overlay for a correct answer; it stays null until the first showInstantAnswer(true), and
     * release handles it only if it was created.
     */
    private PapyrusSbmlView mRightAnswerView;

    /**
     * Overlay for a wrong answer; it stays null until the first showInstantAnswer(false).
     */
    private PapyrusSbmlView mWrongAnswerView;

    // Latest scheduled hide for each answer view; an earlier hide that is no longer the latest is skipped.
    private final HashMap<PapyrusSbmlView, Runnable> mPendingHides = new HashMap<PapyrusSbmlView, Runnable>();

    public QuizDetailBaseView(Context context) {
        super(context);
    }

    public QuizDetailBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizDetailBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuizDetailBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * On the first call this resolves the "right_answer" file through the subtype chain and
     * creates the overlay at this view's bounds. It loads the file with the merged environment and
     * the unit's data as variables, sizes the overlay to its content and activates its objects.
     * Later calls only resume the objects, which pairs with the suspendObjects in the delayed
     * hide, so the loaded content is kept between shows.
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
     * Builds the overlay the same way as getRightAnswerView, using the "wrong_answer" subtype. The
     * overlay's delegate is this view, so answer events it raises pass through the same
     * quiz-started check.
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
     * Adds four single-touch swipe recognizers, one for each direction, and all of them share one
     * action. The handler must therefore read the direction from the recognizer it receives. The
     * action is given as a string, so it must keep matching the method name
     * didSwipeWithGestureRecognizer.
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
     * Picks the tablet or phone layout; the cast throws ClassCastException if the loaded root is
     * not this class.
     */
    public static QuizDetailBaseView loadFromXml() {
        return (QuizDetailBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "quiz_detailview_tablet" : "quiz_detailview_phone");
    }

    /**
     * Swipes made before the delegate reports the quiz as started are dropped.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    /**
     * Narrows the base delegate; this throws ClassCastException if a delegate of another type was
     * set through the base class.
     */
    public QuizBaseView.Delegate getDelegate() {
        return (QuizBaseView.Delegate) super.getDelegate();
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Starts from the base environment, then lets the delegate's map override it. On a
        // duplicate key the delegate's value wins, and a null map from the delegate leaves the
        // base values as they are.
        HashMap<String, String> environment = super.getEnvironment();
        HashMap<String, String> assignedEnvironment = getDelegate().getEnvironmentForQuizView(this);
        if (assignedEnvironment != null) {
            environment.putAll(assignedEnvironment);
        }
        return environment;
    }

    @Override
    public String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        // If the unit's data has a SUBTYPE, the lookup goes through the subtype fallback chain;
        // otherwise the base class's naming applies.
        String subType = NSDictionary.getStringForKey(unit.getDataDict(), "SUBTYPE");
        if (subType != null) {
            return getSbmlNameForDisplayUnitWithSubtype(unit, subType);
        } else {
            return super.getSbmlNameForDisplayUnit(unit);
        }
    }

    // Looks for unit-specific files first, then owner-specific ones, then the default.
    public String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit unit, String subtype) {
        // Example: identifier u7, template grid, subtype right_answer, no alternate-name and owner
        // o1, with hasOwnSbml true. The probes are u7_grid_right_answer.sbml,
        // u7_right_answer.sbml, quiz_o1_grid_right_answer.sbml and quiz_o1_right_answer.sbml, and
        // the first one the loader resolves is returned.
        PapyrusResourceLoader loader = getResourceLoader();

        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        // The empty default turns off every template probe when the data has no template key.
        String template = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        // Names built from the unit's identifier are tried only when the unit has its own SBML;
        // otherwise the owner-based names come first.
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
            // The last fallback is returned without asking the loader, so callers can receive a
            // name that has no matching resource.
            String fileName = String.format("quiz_default_%s.sbml", subtype);
            return fileName;
        }
    }

    @Override
    public String getScriptNameForDisplayUnit(DisplayUnit unit) {
        // Same SUBTYPE rule as getSbmlNameForDisplayUnit, applied to script names.
        String subType = NSDictionary.getStringForKey(unit.getDataDict(), "SUBTYPE");
        if (subType != null) {
            return getScriptNameForDisplayUnitWithSubtype(unit, subType);
        } else {
            return super.getScriptNameForDisplayUnit(unit);
        }
    }

    // Looks for unit-specific scripts first, then owner-specific ones, then the default.
    public String getScriptNameForDisplayUnitWithSubtype(DisplayUnit unit, String subType) {
        // Follows the same probe order as the SBML lookup, with .js names. For example, subtype
        // intro with no match anywhere gives quiz_default_intro.js.
        PapyrusResourceLoader loader = getResourceLoader();

        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        String template = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        if (unit.hasOwnSbml()) {
            if (template.length() > 0) {
                String fileName = String.format("%s_%s_%s.js", unit.getIdentifier(), template, subType);
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
            {
                String fileName = String.format("%s_%s.js", unit.getIdentifier(), subType);
                if (loader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }
        }

        if (template.length() > 0) {
            String fileName = String.format("quiz_%s_%s_%s.js", alternateName, template, subType);
            if (loader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }
        {
            String fileName = String.format("quiz_%s_%s.js", alternateName, subType);
            if (loader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        {
            String fileName = String.format("quiz_default_%s.js", subType);
            return fileName;
        }
    }

    /**
     * The base attributes are set up first, then the swipe recognizers; each call adds a new set
     * of four.
     */
    public void initAttributes() {
        super.initAttributes();

        initSwipeRecognizer();
    }

    public void release() {
        super.release();

        // Only overlays that were actually created are torn down, and their objects are
        // deactivated before release.
        if (mRightAnswerView != null) {
            mRightAnswerView.deactivateObjects();
            mRightAnswerView.release();
        }

        if (mWrongAnswerView != null) {
            mWrongAnswerView.deactivateObjects();
            mWrongAnswerView.release();
        }
    }

    /**
     * Answers from the content count only once the delegate reports the quiz as started.
     */
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean
            answer) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, answer);
        }
    }

    /**
     * A failed pairing is passed on as a wrong answer through the same delegate callback as other
     * answers.
     */
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, false);
        }
    }

    /**
     * A successful pairing is passed on as a right answer.
     */
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, true);
        }
    }

    /**
     * Accepts only a quiz delegate, which keeps the cast in getDelegate valid for delegates set
     * through this method.
     */
    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Shows the right or wrong overlay for duration seconds. The getter resumes an overlay that
     * was shown before.
     */
    public void showInstantAnswer(boolean yesOrNo, double duration) {
        PapyrusSbmlView answerView;

        if (yesOrNo) {
            answerView = getRightAnswerView();
        } else {
            answerView = getWrongAnswerView();
        }

        // Centres using the overlay's fitted size. For example, a 320x480 view and a 200x100
        // overlay give x=60 and y=190. An overlay larger than the view gets a negative offset.
        float x = (getBounds().width - answerView.getBounds().width) / 2.f;
        float y = (getBounds().height - answerView.getBounds().height) / 2.f;
        float width = answerView.getBounds().width;
        float height = answerView.getBounds().height;

        answerView.setFrame(new Rect(x, y, width, height));

        // The overlay is attached only when it has no parent, so showing it again while it is
        // still up just re-centres it.
        if (answerView.getParent() == null) {
            addView(answerView);
        }

        final PapyrusSbmlView answerViewReference = answerView;

        // Hide step: it suspends the overlay's objects and detaches the overlay. It acts only if
        // it is still the entry stored for this overlay.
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
        // The entry is stored before scheduling. If the overlay is shown at t=0 for 2 s and again
        // at t=1 for 2 s, the run at t=2 finds a newer entry and returns, and the run at t=3 hides
        // the overlay.
        mPendingHides.put(answerView, hide);
        // Seconds become milliseconds, so 1.5 gives 1500; the long cast drops any fraction of a
        // millisecond.
        BaseKit.performBlockAfterDelay((long) (duration * 1000.0), hide);
    }

}
