/*
 * Runs a paged quiz over a store catalog. The "quiz" action builds a question list from catalog
 * collections, described by one or more source specs, and then steps through it countPerPage
 * questions at a time. Answers, scores and form data live in lists that run parallel to
 * mQuestionList, where null means nothing is recorded yet. Each screen gets a synthesized "quiz"
 * display unit whose SUBTYPE is question, answer or result, merged with live counters, and
 * progress is saved back into the quiz unit so a later run can resume. The quiz must be started
 * before any other quiz action or callback, since those read mQuizOptions and the lists without
 * null checks.
 */
package net.jalsavo.baseapp;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayGroup;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Also acts as the QuizBaseView delegate, so quiz views report taps and swipes here and this
 * controller decides what gets recorded and shown next.
 */
public class QuizViewBaseController
        extends StoreViewBaseController
        implements QuizBaseView.Delegate
{
    /**
     * Non-null once a quiz has started. isQuizStartedForQuizView tests it, and saveQuizStatus
     * writes the counters into its data dict.
     */
    private DisplayUnit mQuizDisplayUnit;
    private QuizOptions mQuizOptions;
    /**
     * Start time of the running quiz. It is cleared on finish and on expiry, which stops
     * handleDateTimer from firing the expiry again.
     */
    private Date mQuizDate;
    /**
     * Target passed to the "quiz" action. quiz-close dismisses the detail view only for "detail"
     * and dismisses the page view for any other value.
     */
    private String mQuizTarget;
    private ArrayList<DisplayUnit> mQuestionList;
    /**
     * Index of the first question on the current page, so it always points at a page start.
     */
    private int mCurrentIndex;
    private DisplayGroup mCurrentGroup;
    /**
     * Set by showAnswer and cleared by loadQuestionAtIndex. While it is set, next, finish and
     * submit go ahead even when the page is not fully scored.
     */
    private boolean mAnswerRevealed;
    /**
     * Set while the result is on screen, so up/down swipes stop answering.
     */
    private boolean mShowsResult;
    /**
     * Form data captured by the "quiz" action. It forms the base layer of getTotalFormData.
     */
    private HashMap<String, Object> mFirstFormData;
    private ArrayList<HashMap<String, Object>> mFormDataList;
    /**
     * Null means unanswered and TRUE means right, so three states are needed.
     */
    private ArrayList<Boolean> mAnswerList;
    /**
     * A right answer stores its point value and a wrong one stores -1. The counters use -1 to tell
     * the two apart.
     */
    private ArrayList<Number> mScoreList;
    /**
     * Saved by the "quiz" action. The deferred start and quiz-retry both read this field and the
     * next one, so a retry reuses the same source params and first form data.
     */
    private PapyrusActionParams mParamsToRetry;
    private HashMap<String, Object> mFormDataToRetry;

    public QuizViewBaseController(MainViewBaseController controller)
    {
        super(controller);
    }

    /**
     * UpDown lets swipes answer questions: up counts as right and any other direction as wrong.
     */
    public enum QuizPlayType
    {
        Normal,
        UpDown,
    }

    /**
     * One slice of questions: category filter (null means the whole collection), an upper bound
     * and an optional sort.
     */
    public class QuizSource
    {
        public ArrayList<String> categories;
        public int maxCount;
        public CatalogSortRule sortRule;

        private QuizSource()
        {
        }
    }

    /**
     * Fresh options are parsed from the action params on every quiz start, so nothing carries over
     * between runs.
     */
    public class QuizOptions
    {
        public QuizPlayType playType;
        public boolean continuousMode;
        public boolean showsInstantAnswer;
        public boolean allowsRetry;
        public boolean autoplay;
        /**
         * Number of questions per page. Every paging and clamping calculation uses it as the step.
         */
        public int countPerPage;
        public String alternateName;
        /**
         * A value not above 0 disables expiry in handleDateTimer.
         */
        public double limitTime;
        /**
         * When it is not above 0, quizViewDidAnswerForObjects falls back to 1.0.
         */
        public double instantAnswerTime;
        public String actionWhenExpired;
        public HashMap<String, Object> paramsWhenExpired;
        public String scriptWhenExpired;
        public String formIdentifier;
        public String formWhenExpired;
        /**
         * Catalog categories that recordScoreAtIndex tags onto a question unit for a right or
         * wrong answer.
         */
        public String rightCategory;
        public String wrongCategory;

        private QuizOptions()
        {
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so " a, ,b " gives [a, b]. Returns
     * null rather than an empty list when nothing is left, and getDisplayUnitsForParams reads null
     * as "take the whole collection".
     */
    public ArrayList<String> categoriesForValue(String categoryValue)
    {
        ArrayList<String> categories = new ArrayList<>();

        String[] elements = categoryValue.split(",");

        for (String element : elements)
        {
            String category = element.trim();
            if (category.length() > 0)
                categories.add(category);
        }

        return (categories.size() > 0) ? categories : null;
    }

    /**
     * An empty value or a value that parses to 0 means no limit. For example "" gives
     * Integer.MAX_VALUE and "5" gives 5.
     */
    public int maxCountForValue(String maxCountValue)
    {
        if (maxCountValue.length() <= 0)
            maxCountValue = "0";

        int maxCount = NSString.integerValue(maxCountValue);
        if (maxCount == 0)
            maxCount = Integer.MAX_VALUE;

        return maxCount;
    }

    /**
     * Expects at least two entries: sort key, then sort order. A rule is built only when the key
     * is non-empty or the order is random. For example ["", "random"] gives a random rule with an
     * empty key, while ["", "ascending"] gives null, meaning unsorted.
     */
    public CatalogSortRule getSortRuleForValues(ArrayList<String> values)
    {
        String key = values.get(0).trim();
        StoreCatalog.ShowcaseSortOrder order = sortOrderForValue(values.get(1).trim());

        if (key.length() > 0 || order == StoreCatalog.ShowcaseSortOrder.RANDOM)
        {
            CatalogSortRule sortRule = new CatalogSortRule();
            sortRule.sortKey = key;
            sortRule.sortOrder = order;

            return sortRule;
        }
        else
        {
            return null;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Ascending" or an empty string falls through to
     * NOORDER.
     */
    public StoreCatalog.ShowcaseSortOrder sortOrderForValue(String sortOrderValue)
    {
        if (sortOrderValue.equals("ascending"))
            return StoreCatalog.ShowcaseSortOrder.ASCENDING;
        else if (sortOrderValue.equals("descending"))
            return StoreCatalog.ShowcaseSortOrder.DESCENDING;
        else if (sortOrderValue.equals("random"))
            return StoreCatalog.ShowcaseSortOrder.RANDOM;
        else
            return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * Same rule as getSortRuleForValues, but read from the sortkey and sortorder properties.
     * random=true overrides whatever sortorder says.
     */
    public CatalogSortRule getSortRuleForParams(PapyrusActionParams params)
    {
        String key = params.valueForProperty("sortkey", "");
        StoreCatalog.ShowcaseSortOrder order = sortOrderForValue(params.valueForProperty("sortorder", ""));
        boolean random = params.boolValueForProperty("random", false);
        if (random)
            order = StoreCatalog.ShowcaseSortOrder.RANDOM;

        if (key.length() > 0 || order == StoreCatalog.ShowcaseSortOrder.RANDOM)
        {
            CatalogSortRule sortRule = new CatalogSortRule();
            sortRule.sortKey = key;
            sortRule.sortOrder = order;

            return sortRule;
        }
        else
        {
            return null;
        }
    }

    public QuizOptions getQuizOptionsForParams(PapyrusActionParams params)
    {
        // Defaults are non-continuous, no instant answer, no retry, no autoplay and one question
        // per page.
        QuizOptions options = new QuizOptions();

        options.alternateName = params.valueForProperty("alternate-name");
        options.continuousMode = params.boolValueForProperty("continuous-mode", false);
        options.showsInstantAnswer = params.boolValueForProperty("shows-instant-answer", false);
        options.allowsRetry = params.boolValueForProperty("allows-retry", false);
        options.countPerPage = params.intValueForProperty("count-per-page", 1);
        options.autoplay = params.boolValueForProperty("autoplay", false);
        options.limitTime = params.timeIntervalForProperty("limit-time");
        options.instantAnswerTime = params.timeIntervalForProperty("instant-answer-time");
        options.playType = getQuizPlayTypeForParams(params);
        options.rightCategory = params.valueForProperty("right-category");
        options.wrongCategory = params.valueForProperty("wrong-category");

        options.formIdentifier = params.valueForProperty("form");

        options.actionWhenExpired = params.valueForProperty("action-when-expired");
        options.paramsWhenExpired = params.paramsForProperty("params-when-expired");
        options.scriptWhenExpired = params.valueForProperty("script-when-expired");
        options.formWhenExpired = params.valueForProperty("form-when-expired");

        return options;
    }

    /**
     * Only the exact value "updown" selects UpDown. A missing value or any other value gives
     * Normal.
     */
    public QuizPlayType getQuizPlayTypeForParams(PapyrusActionParams params)
    {
        String playType = params.valueForProperty("play-type");
        if (playType != null && playType.equals("updown"))
        {
            return QuizPlayType.UpDown;
        }
        else
        {
            return QuizPlayType.Normal;
        }
    }

    /**
     * Reads source-1, source-2 and so on, stopping at the first missing index. Each value has the
     * form "categories;max-count;sort-key;sort-order", for example "a,b;10;level;ascending".
     * Values that do not split into exactly four parts are skipped, but the scan goes on. When no
     * source is usable, the flat categories, max-count and sort properties form a single source,
     * so the result always has at least one entry.
     */
    public ArrayList<QuizSource> getQuizSourcesForParams(PapyrusActionParams params)
    {
        ArrayList<QuizSource> sources = new ArrayList<>();

        int index = 1;
        while (true)
        {
            String sourceTag = params.valueForProperty(String.format("source-%d", index));
            if (sourceTag == null)
                break;

            ArrayList<String> components = NSString.getComponentsSeparatedByString(sourceTag, ";");
            if (components.size() == 4)
            {
                QuizSource source = new QuizSource();
                source.categories = categoriesForValue(components.get(0).trim());
                source.maxCount = maxCountForValue(components.get(1).trim());
                source.sortRule = getSortRuleForValues(new ArrayList<>(components.subList(2, 4)));

                sources.add(source);
            }

            index++;
        }

        if (sources.size() == 0)
        {
            QuizSource source = new QuizSource();
            source.categories = categoriesForValue(params.valueForProperty("categories", ""));
            source.maxCount = maxCountForValue(params.valueForProperty("max-count", "0"));
            source.sortRule = getSortRuleForParams(params);

            sources.add(source);
        }

        return sources;
    }

    /**
     * Returns null when there is no collection property. Otherwise it concatenates each source's
     * units in source order. Each source takes the first min(maxCount, available) units after its
     * sort: 25 matches with max 10 gives range 0..10. Nothing is de-duplicated across sources.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsForParams(PapyrusActionParams params)
    {
        ArrayList<DisplayUnit> units = null;

        String collectionName = params.valueForProperty("collection", null);
        if (collectionName != null)
        {
            units = new ArrayList<>();

            for (QuizSource source : getQuizSourcesForParams(params))
            {
                ArrayList<DisplayUnit> sourceUnits = null;

                int count = 0;
                if (source.categories != null)
                {
                    count = getCatalog().getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, source.categories);
                    count = Math.min(source.maxCount, count);

                    if (source.sortRule != null)
                        sourceUnits = getCatalog().getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(new NSRange(0, count), collectionName, source.categories, source.sortRule);
                    else
                        sourceUnits = getCatalog().getDisplayUnitsAtRangeInCollectionOfNameForCategories(new NSRange(0, count), collectionName, source.categories);
                }
                else
                {
                    count = getCatalog().getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                    count = Math.min(source.maxCount, count);

                    if (source.sortRule != null)
                        sourceUnits = getCatalog().getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(new NSRange(0, count), collectionName, source.sortRule);
                    else
                        sourceUnits = getCatalog().getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, count), collectionName);
                }

                units.addAll(sourceUnits);
            }
        }

        return units;
    }

    /**
     * The three view classes the base controller instantiates when it presents a quiz as a detail,
     * page or popup.
     */
    @Override
    public Class getClassForDetailView()
    {
        return QuizDetailBaseView.class;
    }

    @Override
    public Class getClassForPageView()
    {
        return QuizPageBaseView.class;
    }

    @Override
    public Class getClassForPopupView()
    {
        return QuizPopupBaseView.class;
    }

    @Override
    public String getXmlName()
    {
        // Picks the layout resource by device class.
        return (BaseKit.isTablet()) ? "quizview_controller_tablet" : "quizview_controller_phone";
    }

    @Override
    public void release()
    {
        super.release();
    }

    @Override
    public boolean isQuizStartedForQuizView(StoreBaseView quizView)
    {
        return (mQuizDisplayUnit != null);
    }

    @Override
    public HashMap<String, String> getEnvironmentForQuizView(StoreBaseView quizView)
    {
        // Quiz views get the counters as environment only while a quiz is running, because
        // getQuizStatus reads the question lists.
        return (mQuizDisplayUnit != null) ? getQuizStatus() : null;
    }

    /**
     * Builds the string counters shared by the views and saveQuizStatus. QUESTION_NUMBER and
     * LAST_QUESTION both hold the 1-based start of the current page, and
     * startQuizForDisplayUnitWithParams reads LAST_QUESTION back to resume. INCOMPLETE_COUNT
     * subtracts only right answers, so with 10 questions, 6 right and 2 wrong it reports 4.
     */
    public HashMap<String, String> getQuizStatus()
    {
        HashMap<String, String> data = new HashMap<>();

        int totalScore = getTotalScore();
        int rightAnswerCount = getRightAnswerCount();
        int wrongAnswerCount = getWrongAnswerCount();

        data.put("QUESTION_COUNT", NSString.getStringWithInteger(mQuestionList.size()));
        data.put("QUESTION_NUMBER", NSString.getStringWithInteger(mCurrentIndex + 1));
        data.put("LAST_QUESTION", NSString.getStringWithInteger(mCurrentIndex + 1));
        data.put("TOTAL_SCORE", NSString.getStringWithInteger(totalScore));
        data.put("RIGHT_ANSWER_COUNT", NSString.getStringWithInteger(rightAnswerCount));
        data.put("WRONG_ANSWER_COUNT", NSString.getStringWithInteger(wrongAnswerCount));
        data.put("INCOMPLETE_COUNT", NSString.getStringWithInteger(mQuestionList.size() - rightAnswerCount));

        return data;
    }

    /**
     * Handles the quiz-* action names and passes everything else to the base controller.
     */
    @Override
    public void didFireAction(String actionName, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params)
    {
        if (actionName.equals("quiz"))
        {
            StoreBaseView topmostView = getHostViewForActionDispatcher(actionDispatcher);

            String formIdentifier = params.valueForProperty("form");
            HashMap<String, Object> formData = null;
            // When a form is named and fails validation, the whole quiz action stops before
            // anything loads.
            if (formIdentifier != null)
            {
                if (!topmostView.validateFormDataForIdentifier(formIdentifier))
                    return;

                formData = topmostView.getFormDataForIdentifier(formIdentifier);
            }

            StoreCatalog catalog = getCatalogForParams(params);
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            String target = params.valueForProperty("target", "detail");

            // Freezes the UI with the localized requesting message while the unit is extended.
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));

            getCatalogView().extendDisplayUnit(displayUnit, catalog, new RunBlock()
            {
                @Override
                public void run(Object param)
                {
                    // The container view is presented first, so the later showQuestion has a
                    // content view to draw into.
                    presentQuizViewForDisplayUnit(displayUnit, catalog, topmostView, target);

                    String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                    freezeWithMessage(message);

                    // The start is deferred by a short delay and reads the retry fields, so it
                    // picks up the params and form data assigned after extendDisplayUnit returns.
                    BaseKit.performBlockAfterDelay(10, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startQuizForDisplayUnitWithParams(displayUnit, mFormDataToRetry, mParamsToRetry);
                            unfreeze();
                        }
                    });
                }
            });

            // Kept for quiz-retry and for the deferred start above.
            mParamsToRetry = params;
            mFormDataToRetry = formData;
            mQuizTarget = target;
        }
        else if (actionName.equals("quiz-next"))
        {
            // Advancing is allowed when it is forced, when every question on the page is scored,
            // or after the answer was revealed. If the page's first question has no answer, every
            // question on the page is recorded as wrong with a score of -1.
            if (params.boolValueForProperty("force", false) || canGotoNextQuestion() || mAnswerRevealed)
            {
                if (!hasAnswerAtIndex(mCurrentIndex))
                {
                    // Clamps the last, partial page. With 10 questions, 3 per page and index 9,
                    // count is 1.
                    int count = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);
                    for (int i = mCurrentIndex; i < mCurrentIndex + count; i++)
                    {
                        recordAnswerAtIndex(i, false);
                        recordScoreAtIndex(i, false);
                    }
                }

                // The status is saved before moving, so the stored LAST_QUESTION names the page
                // just left. The resume calculation depends on this.
                saveQuizStatus();

                gotoNextQuestion();
            }
            else
            {
                String message = params.valueForProperty("alert-message", null);
                alertMessage((message != null) ? message : BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요."));
            }
        }
        else if (actionName.equals("quiz-prev"))
        {
            gotoPrevQuestion();
        }
        else if (actionName.equals("quiz-question"))
        {
            showQuestion();
        }
        else if (actionName.equals("quiz-answer"))
        {
            // Marks an unanswered page wrong before the answer is shown. showAnswer then sets
            // mAnswerRevealed, which unlocks next and finish.
            if (!hasAnswerAtIndex(mCurrentIndex))
            {
                int count = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);
                for (int i = mCurrentIndex; i < mCurrentIndex + count; i++)
                {
                    recordAnswerAtIndex(i, false);
                    recordScoreAtIndex(i, false);
                }
            }

            saveQuizStatus();

            showAnswer();
        }
        else if (actionName.equals("quiz-finish"))
        {
            if (params.boolValueForProperty("force", false) || canGotoNextQuestion() || mAnswerRevealed)
            {
                // Outside continuous mode, every question from the unanswered page, or from the
                // next page when this one is answered, up to the end is recorded wrong. With 10
                // questions, 2 per page and an answered page at index 4, indexes 6 to 9 become
                // wrong. On an answered last page, getNextQuestion is NotFound and nothing is
                // recorded.
                if (!mQuizOptions.continuousMode)
                {
                    int index = (hasAnswerAtIndex(mCurrentIndex)) ? getNextQuestion() : mCurrentIndex;
                    if (index != BaseKit.NotFound)
                    {
                        for (int i = index; i < mQuestionList.size(); i++)
                        {
                            recordAnswerAtIndex(i, false);
                            recordScoreAtIndex(i, false);
                        }
                    }
                }

                // The result screen uses the unit named by the params when there is one, and the
                // quiz unit otherwise.
                StoreCatalog catalog = getCatalogForParams(params);
                DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
                if (displayUnit == null)
                    displayUnit = mQuizDisplayUnit;

                saveQuizStatus();

                showResultWithDisplayUnit(displayUnit);

                // Stops the expiry check in handleDateTimer for this run.
                mQuizDate = null;
            }
            else
            {
                String message = params.valueForProperty("alert-message", null);
                alertMessage((message != null) ? message : BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요."));
            }
        }
        else if (actionName.equals("quiz-submit"))
        {
            if (params.boolValueForProperty("force", false) || canGotoNextQuestion() || mAnswerRevealed)
            {
                // The merged form data is posted only when a url is given. Without one, this
                // action does nothing further.
                Uri url = params.URLForProperty("url");
                if (url != null)
                {
                    submitFormDataToURLWithParams(getTotalFormData(), url, params);

                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
            else
            {
                String message = params.valueForProperty("alert-message", null);
                alertMessage((message != null) ? message : BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요."));
            }
        }
        else if (actionName.equals("quiz-retry"))
        {
            // The unit the quiz ran with, as the "quiz" action extended it (its answers-url).
            DisplayUnit displayUnit = mQuizDisplayUnit;

            // Restarts with the saved params and form data. In continuous mode the start resumes
            // from the LAST_QUESTION already saved in that unit.
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));

            BaseKit.performBlockAfterDelay(10, new Runnable()
            {
                @Override
                public void run()
                {
                    startQuizForDisplayUnitWithParams(displayUnit, mFormDataToRetry, mParamsToRetry);
                    unfreeze();
                }
            });
        }
        else if (actionName.equals("quiz-close"))
        {
            if (mQuizTarget.equals("detail"))
                dismissDetailView();
            else
                dismissPageView();
        }
        else
        {
            super.didFireAction(actionName, actionDispatcher, params);
        }
    }

    /**
     * Reads the "question" property of the first object, so the list must not be empty. Only
     * identifiers on the current page are matched; anything else gives NotFound.
     */
    public int getIndexOfQuestionForObjects(ArrayList<PapyrusObject> objects)
    {
        String questionIdentifier = objects.get(0).valueForProperty("question");

        for (int i = 0; i < mQuizOptions.countPerPage; i++)
        {
            if (mCurrentIndex + i < mQuestionList.size() && mQuestionList.get(mCurrentIndex + i).getIdentifier().equals(questionIdentifier))
                return mCurrentIndex + i;
        }

        return BaseKit.NotFound;
    }

    /**
     * Null means no form data has been recorded for that question.
     */
    public boolean hasFormDataAtIndex(int index)
    {
        return (mFormDataList.get(index) != null);
    }

    public void recordFormDataAtIndex(int index, HashMap<String, Object> formData)
    {
        mFormDataList.set(index, formData);
    }

    public void resetFormDataAtIndex(int index)
    {
        mFormDataList.set(index, null);
    }

    /**
     * Layers the first form data and then each question's form data in question order, so a later
     * question's value wins for a shared key. Copying mFirstFormData keeps the stored map
     * unchanged.
     */
    public HashMap<String, Object> getTotalFormData()
    {
        HashMap<String, Object> total = (mFirstFormData != null) ? new HashMap<>(mFirstFormData) : new HashMap<>();

        for (HashMap<String, Object> formData : mFormDataList)
        {
            if (formData != null)
                total.putAll(formData);
        }

        return total;
    }

    public boolean hasAnswerAtIndex(int index)
    {
        return (mAnswerList.get(index) != null);
    }

    public void recordAnswerAtIndex(int index, boolean answer)
    {
        mAnswerList.set(index, answer);
    }

    public void resetAnswerAtIndex(int index)
    {
        mAnswerList.set(index, null);
    }

    public boolean hasScoreAtIndex(int index)
    {
        return (mScoreList.get(index) != null);
    }

    /**
     * A right answer scores the unit's "point" value, or 1 when that is absent. A wrong answer
     * always scores -1. When the matching right or wrong category is set, the question unit is
     * also tagged with it in the catalog.
     */
    public void recordScoreAtIndex(int index, boolean answer)
    {
        DisplayUnit displayUnit = mQuestionList.get(index);
        String category = (answer) ? mQuizOptions.rightCategory : mQuizOptions.wrongCategory;
        Number score = (answer) ? NSDictionary.getNumberForKey(displayUnit.getDataDict(), "point") : Integer.valueOf(-1);
        if (score == null && answer)
            score = 1;

        if (category != null)
        {
            getCatalog().addCategoriesInCollectionsForDisplayUnit(NSArray.getArrayWithObjects(new String[] { category }), displayUnit);
        }

        mScoreList.set(index, score);
    }

    /**
     * Removes both result categories from the question and clears its score, so a re-score does
     * not leave a stale tag behind.
     */
    public void resetScoreAtIndex(int index)
    {
        DisplayUnit displayUnit = mQuestionList.get(index);
        ArrayList<String> categories = new ArrayList<>();
        if (mQuizOptions.rightCategory != null)
            categories.add(mQuizOptions.rightCategory);
        if (mQuizOptions.wrongCategory != null)
            categories.add(mQuizOptions.wrongCategory);

        if (categories.size() > 0)
            getCatalog().removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);

        mScoreList.set(index, null);
    }

    /**
     * Clears the right and wrong tags from every question in the list.
     */
    public void resetCategoriesForQuestions()
    {
        ArrayList<String> categories = new ArrayList<>();
        if (mQuizOptions.rightCategory != null)
            categories.add(mQuizOptions.rightCategory);
        if (mQuizOptions.wrongCategory != null)
            categories.add(mQuizOptions.wrongCategory);

        if (categories.size() > 0)
        {
            for (DisplayUnit displayUnit : mQuestionList)
                getCatalog().removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Skips unscored (null) entries and the -1 marker for wrong answers. A right answer worth 0
     * points adds nothing.
     */
    public int getTotalScore()
    {
        int score = 0;

        for (Number number : mScoreList)
        {
            if (number != null && number.intValue() != -1)
                score += number.intValue();
        }

        return score;
    }

    /**
     * Any scored entry other than -1 counts as right, including zero-point answers.
     */
    public int getRightAnswerCount()
    {
        int rightCount = 0;

        for (Number number : mScoreList)
        {
            if (number != null && number.intValue() != -1)
                rightCount++;
        }

        return rightCount;
    }

    public int getWrongAnswerCount()
    {
        int wrongCount = 0;

        for (Number number : mScoreList)
        {
            if (number != null && number.intValue() == -1)
                wrongCount++;
        }

        return wrongCount;
    }

    /**
     * Steps back one page. NotFound only comes back at index 0; with 3 per page, index 6 gives 3.
     */
    public int getPrevQuestion()
    {
        int increment = mQuizOptions.countPerPage;
        return (mCurrentIndex > 0) ? mCurrentIndex - increment : BaseKit.NotFound;
    }

    /**
     * Returns the next page start while it lies inside the list. With 10 questions and 3 per page
     * the starts are 0, 3, 6, 9, and after 9 the result is NotFound.
     */
    public int getNextQuestion()
    {
        int increment = mQuizOptions.countPerPage;
        return (mCurrentIndex + increment < mQuestionList.size()) ? mCurrentIndex + increment : BaseKit.NotFound;
    }

    /**
     * Uses the same test as getNextQuestion, so it is false on the last page.
     */
    public boolean hasMoreQuestions()
    {
        return (mCurrentIndex + mQuizOptions.countPerPage < mQuestionList.size());
    }

    /**
     * Any unanswered question on the page makes this false.
     */
    public boolean isQuestionAnswered()
    {
        int count = Math.min(mQuizOptions.countPerPage, mQuestionList.size() - mCurrentIndex);
        int rightAnswerCount = 0;

        for (int i = 0; i < count; i++)
        {
            Boolean answerObject = mAnswerList.get(mCurrentIndex + i);
            if (answerObject == null)
            {
                return false;
            }
            else
            {
                boolean answer = answerObject.booleanValue();
                if (answer)
                    rightAnswerCount++;
            }
        }

        // When retry is allowed, a page counts as answered only once all of its answers are
        // right. Otherwise any recorded answer is enough.
        return (!mQuizOptions.allowsRetry || rightAnswerCount >= count);
    }

    /**
     * Looks at scores, not answers, and is true only when every question on the current page has a
     * score.
     */
    public boolean canGotoNextQuestion()
    {
        int count = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);

        for (int i = mCurrentIndex; i < mCurrentIndex + count; i++)
        {
            if (mScoreList.get(i) == null)
                return false;
        }

        return true;
    }

    /**
     * Returns 0 when nothing was saved yet, which means a fresh start.
     */
    public int getLastQuestionForDisplayUnit(DisplayUnit displayUnit)
    {
        Number lastQuestion = NSDictionary.getNumberForKey(displayUnit.getDataDict(), "LAST_QUESTION");
        return (lastQuestion != null) ? lastQuestion.intValue() : 0;
    }

    /**
     * When the sources give no questions, nothing changes and the state of any earlier quiz stays
     * in place.
     */
    public void startQuizForDisplayUnitWithParams(DisplayUnit displayUnit, HashMap<String, Object> firstFormData, PapyrusActionParams params)
    {
        ArrayList<DisplayUnit> questionList = getDisplayUnitsForParams(params);
        QuizOptions options = getQuizOptionsForParams(params);

        if (questionList != null && questionList.size() > 0)
        {
            // In continuous mode the quiz resumes at the page after the saved one. LAST_QUESTION is
            // stored as mCurrentIndex + 1 for the page just answered, before the quiz moves on, so
            // with 3 per page a saved 4 resumes at index 6. An index past the end restarts at 0.
            int startIndex = 0;
            int lastQuestion = getLastQuestionForDisplayUnit(displayUnit);
            if (options.continuousMode && lastQuestion > 0)
                startIndex = lastQuestion - 1 + options.countPerPage;
            if (startIndex >= questionList.size())
                startIndex = 0;

            mQuizDisplayUnit = displayUnit;
            mQuizOptions = options;
            mFirstFormData = firstFormData;
            mQuestionList = new ArrayList<>(questionList);

            // Capacity alone creates no elements, so each list is filled with nulls to make
            // set(index) valid for every question.
            mFormDataList = new ArrayList<>(mQuestionList.size());
            for (int i = 0; i < mQuestionList.size(); i++)
                mFormDataList.add(null);

            mAnswerList = new ArrayList<>(mQuestionList.size());
            for (int i = 0; i < mQuestionList.size(); i++)
                mAnswerList.add(null);

            mScoreList = new ArrayList<>(mQuestionList.size());
            for (int i = 0; i < mQuestionList.size(); i++)
                mScoreList.add(null);

            // One display group is reused for every page and refilled by loadQuestionAtIndex.
            mCurrentGroup = new DisplayGroup(options.countPerPage);

            mQuizDate = new Date();

            // Right and wrong tags are cleared only on a fresh start, so a resumed quiz keeps the
            // tags from earlier pages.
            if (startIndex == 0)
                resetCategoriesForQuestions();

            loadQuestionAtIndex(startIndex);

            showQuestion();
        }
    }

    /**
     * Fills the group with the page slice starting at index. With 10 questions and 3 per page,
     * index 9 loads one unit. It also hides the answer again.
     */
    public void loadQuestionAtIndex(int index)
    {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        int count = Math.min(mQuestionList.size() - index, mQuizOptions.countPerPage);

        for (int i = 0; i < count; i++)
            displayUnits.add(mQuestionList.get(index + i));

        mCurrentGroup.setDisplayUnits(displayUnits);
        mCurrentIndex = index;
        mAnswerRevealed = false;
    }

    /**
     * Layers the data: quiz unit data, then the alternate name, then the page group data, then the
     * live counters, then SUBTYPE. A later layer overrides an earlier one. The unit keeps the quiz
     * identifier and owner with type "quiz".
     */
    public DisplayUnit getQuestionForDisplayGroup(DisplayGroup displayGroup)
    {
        HashMap<String, Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());

        if (mQuizOptions.alternateName != null)
            dataDict.put("alternate-name", mQuizOptions.alternateName);

        dataDict.putAll(displayGroup.getDataDict());

        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "question");

        return new DisplayUnit(mQuizDisplayUnit.getIdentifier(), "quiz", mQuizDisplayUnit.getOwner(), dataDict);
    }

    /**
     * Same layering as the question unit, but SUBTYPE is "answer".
     */
    public DisplayUnit getAnswerForDisplayGroup(DisplayGroup displayGroup)
    {
        HashMap<String, Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());

        if (mQuizOptions.alternateName != null)
            dataDict.put("alternate-name", mQuizOptions.alternateName);

        dataDict.putAll(displayGroup.getDataDict());

        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "answer");

        return new DisplayUnit(mQuizDisplayUnit.getIdentifier(), "quiz", mQuizDisplayUnit.getOwner(), dataDict);
    }

    /**
     * Layers the given unit's data instead of a page group, and carries over that unit's
     * environment.
     */
    public DisplayUnit getResultForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());

        if (mQuizOptions.alternateName != null)
            dataDict.put("alternate-name", mQuizOptions.alternateName);

        dataDict.putAll(displayUnit.getDataDict());

        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "result");

        DisplayUnit newDisplayUnit = new DisplayUnit(mQuizDisplayUnit.getIdentifier(), "quiz", mQuizDisplayUnit.getOwner(), dataDict);
        newDisplayUnit.setEnvironment(displayUnit.getEnvironment());

        return newDisplayUnit;
    }

    /**
     * Presents a container only when the target kind is not already showing: a page when the
     * topmost view is not a page, a detail when the detail stack is empty, and a popup likewise.
     * Any other target presents nothing.
     */
    public void presentQuizViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView, String target)
    {
        if (target.equals("page"))
        {
            StoreBaseView topmostView = getTopmostStoreView();
            if (!(topmostView instanceof StorePageBaseView))
                presentPageViewForDisplayUnit(displayUnit, catalog, hostView);
        }
        else if (target.equals("detail"))
        {
            StoreNavigationView topmostNavigationView = getTopmostNavigationView();
            if (topmostNavigationView.getDetailStack().size() == 0)
                presentDetailViewForDisplayUnit(displayUnit, catalog, hostView, null);
        }
        else if (target.equals("popup"))
        {
            StoreBaseView topmostView = getTopmostStoreView();
            if (!(topmostView instanceof StorePopupBaseView))
                presentPopupViewForDisplayUnit(displayUnit, catalog, hostView);
        }
    }

    /**
     * Swaps the unit on the topmost content view, wrapping the swap in didDisappear and didAppear
     * so the view refreshes.
     */
    public void showQuestion()
    {
        DisplayUnit displayUnit = getQuestionForDisplayGroup(mCurrentGroup);

        StoreBaseView view = getTopmostContentView();
        view.didDisappear();
        view.setDisplayUnit(displayUnit, getCatalog());
        view.didAppear();

        mShowsResult = false;
    }

    public void showAnswer()
    {
        DisplayUnit displayUnit = getAnswerForDisplayGroup(mCurrentGroup);

        StoreBaseView view = getTopmostContentView();
        view.didDisappear();
        view.setDisplayUnit(displayUnit, getCatalog());
        view.didAppear();

        mAnswerRevealed = true;
    }

    public void showResultWithDisplayUnit(DisplayUnit displayUnit)
    {
        DisplayUnit resultUnit = getResultForDisplayUnit(displayUnit);

        StoreBaseView view = getTopmostContentView();
        view.didDisappear();
        view.setDisplayUnit(resultUnit, getCatalog());
        view.didAppear();

        mShowsResult = true;
    }

    /**
     * Writes the counters into the quiz unit's data and persists it. The saved LAST_QUESTION is
     * what a later start resumes from.
     */
    public void saveQuizStatus()
    {
        HashMap<String, String> quizStatus = getQuizStatus();
        mQuizDisplayUnit.appendDataDict((HashMap)quizStatus);

        saveDisplayUnit(mQuizDisplayUnit);
    }

    /**
     * Records the answer for the question the objects name. Form data and answers are kept from
     * the first answer unless retry is allowed. A score is replaced on every answer unless an
     * instant answer is shown, in which case the first score sticks. Without instant answers, a
     * wrong answer followed by a right one ends with the point value.
     */
    @Override
    public void quizViewDidAnswerForObjects(StoreBaseView quizView, ArrayList<PapyrusObject> answerObjects, boolean answer)
    {
        int index = getIndexOfQuestionForObjects(answerObjects);
        if (index != BaseKit.NotFound)
        {
            String formIdentifier = mQuizOptions.formIdentifier;
            if (formIdentifier != null)
            {
                HashMap<String, Object> formData = quizView.getFormDataForIdentifier(formIdentifier);

                if (!hasFormDataAtIndex(index) || mQuizOptions.allowsRetry)
                {
                    if (hasFormDataAtIndex(index))
                        resetFormDataAtIndex(index);

                    if (formData != null)
                        recordFormDataAtIndex(index, formData);
                }
            }

            if (!hasAnswerAtIndex(index) || mQuizOptions.allowsRetry)
            {
                if (hasAnswerAtIndex(index))
                    resetAnswerAtIndex(index);

                recordAnswerAtIndex(index, answer);
            }

            if (!hasScoreAtIndex(index) || !mQuizOptions.showsInstantAnswer)
            {
                if (hasScoreAtIndex(index))
                    resetScoreAtIndex(index);

                recordScoreAtIndex(index, answer);
            }

            if (mQuizOptions.showsInstantAnswer)
            {
                double duration = mQuizOptions.instantAnswerTime;
                // The negated test also catches NaN, so any unusable duration becomes 1.0.
                if (!(duration > 0))
                    duration = 1.0f;

                ((QuizBaseView.Impl)quizView).showInstantAnswer(answer, duration);
            }
        }

        // With autoplay, a fully answered page either shows the result, on the last page, or
        // advances after a short delay.
        if (mQuizOptions.autoplay && isQuestionAnswered())
        {
            if (!hasMoreQuestions())
            {

                    BaseKit.performBlockAfterDelay(200, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showResultWithDisplayUnit(mQuizDisplayUnit);
                        }
                    });

                // The status is saved before returning, and the deferred result display runs after
                // it.
                saveQuizStatus();

                return;
            }
            else
            {
                BaseKit.performBlockAfterDelay(200, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        gotoNextQuestion();
                    }
                });
            }
        }

        saveQuizStatus();
    }

    @Override
    public void quizViewDidSwipeWithGestureRecognizer(StoreBaseView quizView, UIGestureRecognizer gestureRecognizer)
    {
        // Assumes the recognizer is a swipe recognizer.
        UISwipeGestureRecognizer swipeRecognizer = (UISwipeGestureRecognizer)gestureRecognizer;

        // Swipes answer only in UpDown mode and only while the result is not showing.
        if (mQuizOptions.playType == QuizPlayType.UpDown && !mShowsResult)
        {
            boolean answer = (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.UP) ? true : false;

            // A swipe always answers the first question of the page and overwrites any earlier
            // answer, with no retry checks. With more than one question per page, the rest stay
            // unanswered, so isQuestionAnswered stays false.
            int index = mCurrentIndex;

            String formIdentifier = mQuizOptions.formIdentifier;

            if (formIdentifier != null)
            {
                HashMap<String, Object> formData = quizView.getFormDataForIdentifier(formIdentifier);

                if (formData != null)
                    recordFormDataAtIndex(index, formData);
            }

            recordAnswerAtIndex(index, answer);
            recordScoreAtIndex(index, answer);

            final boolean rightAnswer = answer;

            if (mQuizOptions.autoplay && isQuestionAnswered())
            {
                if (!hasMoreQuestions())
                {

                        BaseKit.performBlockAfterDelay(10, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showResultWithDisplayUnit(mQuizDisplayUnit);
                            }
                        });

                    saveQuizStatus();
                }
                else
                {
                        BaseKit.performBlockAfterDelay(10, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The answer picks the slide direction for the next page.
                                updownPageViewForNextQuestion(rightAnswer, quizView);
                            }
                        });
                }
            }
        }
    }

    /**
     * Loads a fresh detail view off screen, pushes it onto the detail stack, advances the question
     * and slides the view into place. The outgoing view is removed from the container and the
     * stack when the first animation completes.
     */
    public void updownDetailViewForNextQuestion(boolean upDirection, StoreBaseView hostView)
    {
        StoreNavigationView navigationView = getTopmostNavigationView();

        StoreDetailBaseView newDetailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreDetailBaseView lastDetailView = (StoreDetailBaseView)NSArray.getLastObject(navigationView.getDetailStack());

        BKAnimator.animateWithDuration(300, new Runnable()
            {
                @Override
                public void run()
                {
                    // Only reads the container bounds; the outgoing view keeps its frame.
                    float height = navigationView.getDetailContainer().getBounds().height;
                    float width = navigationView.getDetailContainer().getBounds().width;
                    float height2 = navigationView.getDetailContainer().getBounds().height;
                }
            },
            new RunBlock()
            {
                @Override
                public void run(Object param)
                {
                    lastDetailView.removeFromSuperview();
                    navigationView.getDetailStack().remove(lastDetailView);
                }
            }
        );

        lastDetailView.didDisappear();

        // For up, the new view starts one container height below and moves up; for down it starts
        // one height above.
        float y = navigationView.getDetailContainer().getBounds().height * (upDirection ? 1.0f : -1.0f);
        float width = navigationView.getDetailContainer().getBounds().width;
        float height = navigationView.getDetailContainer().getBounds().height;

        newDetailView.setFrame(new Rect(0.0f, y, width, height));
        newDetailView.setDelegate(this);
        newDetailView.setHostView(hostView);
        newDetailView.setLayout(getCatalogView().getLayout());
        // The view first gets the bare quiz unit. gotoNextQuestion then loads the next page and
        // calls showQuestion.
        newDetailView.setDisplayUnit(mQuizDisplayUnit, getCatalog());
        newDetailView.didAppear();
        navigationView.getDetailContainer().addView(newDetailView);
        navigationView.getDetailStack().add(newDetailView);

        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable()
            {
                @Override
                public void run()
                {
                    float width = navigationView.getDetailContainer().getBounds().width;
                    float height = navigationView.getDetailContainer().getBounds().height;
                    newDetailView.setFrame(new Rect(0.0f, 0.0f, width, height));
                }
            }
        );
    }

    /**
     * Same slide as the detail version, but on the root view and the navigation stack. The cast
     * requires the quiz to be showing in a page view.
     */
    public void updownPageViewForNextQuestion(boolean upDirection, StoreBaseView hostView)
    {
        StorePageBaseView newPageView = (StorePageBaseView)BaseKit.loadFromXmlForClass(getClassForPageView());
        StorePageBaseView lastPageView = (StorePageBaseView)getTopmostContentView();

        BKAnimator.animateWithDuration(300, new Runnable()
            {
                @Override
                public void run()
                {
                    // Only reads the root bounds; the outgoing view keeps its frame.
                    float height = getRootView().getBounds().height;
                    float width = getRootView().getBounds().width;
                    float height2 = getRootView().getBounds().height;
                }
            },
            new RunBlock()
            {
                @Override
                public void run(Object param)
                {
                    lastPageView.removeFromSuperview();
                    getNavigationStack().remove(lastPageView);
                }
            }
        );

        lastPageView.didDisappear();

        // For up, the new page starts one root height below and moves up; for down it starts
        // above.
        float y = getRootView().getBounds().height * (upDirection ? 1.0f : -1.0f);
        float width = getRootView().getBounds().width;
        float height = getRootView().getBounds().height;

        newPageView.setFrame(new Rect(0.0f, y, width, height));
        newPageView.setDelegate(this);
        newPageView.setHostView(hostView);
        newPageView.setLayout(getCatalogView().getLayout());
        newPageView.setDisplayUnit(mQuizDisplayUnit, getCatalog());
        newPageView.didAppear();
        getRootView().addView(newPageView);
        getNavigationStack().add(newPageView);

        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        float width = getRootView().getBounds().width;
                        float height = getRootView().getBounds().height;
                        newPageView.setFrame(new Rect(0.0f, 0.0f, width, height));
                    }
                }
        );
    }

    /**
     * Does nothing on the last page, so no screen changes there.
     */
    public void gotoNextQuestion()
    {
        int index = getNextQuestion();

        if (index != BaseKit.NotFound)
        {
            loadQuestionAtIndex(index);
            showQuestion();
        }
    }

    /**
     * Does nothing at index 0.
     */
    public void gotoPrevQuestion()
    {
        int index = getPrevQuestion();

        if (index != BaseKit.NotFound)
        {
            loadQuestionAtIndex(index);
            showQuestion();
        }
    }

    /**
     * Runs on every date timer tick. Once the elapsed time exceeds a positive limit, it fires the
     * expiry action and script, then clears mQuizDate so they fire only once per run.
     */
    @Override
    public void handleDateTimer()
    {
        super.handleDateTimer();

        if (mQuizDate != null &&
            mQuizOptions.limitTime > 0 &&
            NSDate.getTimeIntervalSinceDate(new Date(), mQuizDate) > mQuizOptions.limitTime)
        {
            performActionWhenExpired();
            performScriptWhenExpired();

            mQuizDate = null;
        }
    }

    /**
     * Dispatches the configured action through didFireAction after a short delay, then optionally
     * closes the popup or bottom sheet. The post action and post script for the same params run at
     * once, before that deferred dispatch.
     */
    public void performActionWhenExpired()
    {
        if (mQuizOptions.actionWhenExpired != null)
        {
            final PapyrusDataActionParams params = new PapyrusDataActionParams(NSDictionary.safeDictionary(mQuizOptions.paramsWhenExpired));

            BaseKit.performBlockAfterDelay(10, new Runnable()
            {
                @Override
                public void run()
                {
                    didFireAction(mQuizOptions.actionWhenExpired, null, params);

                    if (params.boolValueForProperty("close-popup", false))
                        dismissPopupView();

                    if (params.boolValueForProperty("close-bottom-sheet", false))
                        dismissBottomSheetView();
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs the expiry script only when no form is named or the named form validates. The form data
     * is captured now, and the script is queued through addOperation on the topmost store view.
     */
    public void performScriptWhenExpired()
    {
        if (mQuizOptions.scriptWhenExpired != null)
        {
            final StoreBaseView topmostView = getTopmostStoreView();

            String formIdentifier = mQuizOptions.formWhenExpired;
            if (formIdentifier == null || topmostView.validateFormDataForIdentifier(formIdentifier))
            {
                final HashMap<String, Object> formData = (mQuizOptions.formWhenExpired != null) ? topmostView.getFormDataForIdentifier(mQuizOptions.formWhenExpired) : null;

                final Runnable expiryScriptRunner = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        topmostView.performScript(mQuizOptions.scriptWhenExpired, formData, true);
                    }
                };

                addOperation(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        expiryScriptRunner.run();
                    }
                });
            }
        }
    }

    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource)
    {
        // Reports the full limit for any time source, and 0 before any quiz has started.
        return (mQuizOptions != null) ? mQuizOptions.limitTime : 0;
    }

    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource)
    {
        // Returns the time left for the "quiz" source: a limit of 60 with 45 elapsed gives 15, and
        // past the limit gives 0. Any other source gets 0.
        if (timeSource.equals("quiz"))
        {
            double elapsedTime = (mQuizDate != null) ? NSDate.getTimeIntervalSinceDate(new Date(), mQuizDate) : 0;
            double limitTime = (mQuizOptions != null) ? mQuizOptions.limitTime : 0;

            return (limitTime > elapsedTime) ? limitTime - elapsedTime : 0;
        }
        else
        {
            return 0;
        }
    }
}
