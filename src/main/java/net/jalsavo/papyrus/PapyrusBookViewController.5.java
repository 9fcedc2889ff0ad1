package net.jalsavo.papyrus;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Controller for reading a book. It serves as data source and delegate for the book view and its
 * bars and panels, and carries out the actions fired from page content.
 */
public class PapyrusBookViewController
        extends BKViewController
        implements PapyrusBookView.DataSource,
        PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerPopupView.Delegate,
        PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate,
        BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusTextToSpeech.Delegate,
        PapyrusBlindControlView.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.Observer
{
    private Delegate mDelegate;
    private PapyrusBook mBook;

    private PapyrusActionDispatcher mActionDispatcher;

    private PapyrusBookViewTitleBar mTitleBar;
    private PapyrusBookViewToolbar mToolbar;
    private PapyrusContentsView mContentsView;
    private PapyrusMarksView mMarksView;
    private PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    private PapyrusThumbnailsView mThumbnailsView;
    private PapyrusBookView mBookView;
    private PapyrusBookViewAudioBar mAudioBar;
    private PapyrusBookViewVideoBar mVideoBar;
    private PapyrusBookViewPointsBar mPointsBar;
    private PapyrusBookViewExamBar mExamBar;
    private PapyrusSearchView mSearchView;
    private PapyrusBookSettingsView mSettingsView;
    private PapyrusMessageView mMessageView;
    private UIView mBrightnessMask;

    private boolean mUsesTimePoints;
    private String mSectionToPrompt;
    private long mLastLocation;

    private PapyrusExamSection mExamSection;

    private PapyrusMediaSyncer mMediaSyncer;

    @Override
    public void onPreCreate()
    {
        super.onPreCreate();

        mBookView = new PapyrusBookView(this);
        mTitleBar = new PapyrusBookViewTitleBar(this);
        mToolbar = new PapyrusBookViewToolbar(this);
        mContentsView = new PapyrusContentsView(this);
        mMarksView = new PapyrusMarksView(this);
        mThumbnailsView = new PapyrusThumbnailsView(this);
        mAudioBar = new PapyrusBookViewAudioBar(this);
        mVideoBar = new PapyrusBookViewVideoBar(this);
        mPointsBar = new PapyrusBookViewPointsBar(this);
        mExamBar = new PapyrusBookViewExamBar(this);
        mSearchView = new PapyrusSearchView(this);
        mSettingsView = new PapyrusBookSettingsView(this);
        mMessageView = new PapyrusMessageView(this);
        mBrightnessMask = new UIView(this);
    }

    /**
     * In vertical mode the next page is the lower one. Horizontally it is on the right, or on the
     * left when the direction is reversed.
     */
    public void moveToNextPage()
    {
        if (mBookView.isVerticalDirection())
        {
            mBookView.moveToLowerPageAnimated(true);
        }
        else
        {
            if (mBookView.isReverseDirection())
                mBookView.moveToLeftPageAnimated(true);
            else
                mBookView.moveToRightPageAnimated(true);
        }
    }

    /**
     * Mirror of moveToNextPage: the previous page is the upper one, or the left one (the right one
     * when reversed).
     */
    public void moveToPrevPage()
    {
        if (mBookView.isVerticalDirection())
        {
            mBookView.moveToUpperPageAnimated(true);
        }
        else
        {
            if (mBookView.isReverseDirection())
                mBookView.moveToRightPageAnimated(true);
            else
                mBookView.moveToLeftPageAnimated(true);
        }
    }

    /**
     * Jumps to the previous contents section and records the location being left in the history so
     * it can be returned to.
     */
    public void moveToPrevContents()
    {
        long location = getLocationForPrevContents();
        // Integer.MAX_VALUE - 1 marks "no previous contents"
        if (location == Integer.MAX_VALUE - 1)
            return;

        pushLocationToHistory(mLastLocation);
        setLocation(location, false);
    }

    /**
     * Time points are stopped before the delegate opens the next item.
     */
    public void nextButtonPressed(View sender)
    {
        if (mUsesTimePoints)
        {
            stopUsingTimePoints();
        }

        mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
    }

    public void nextContentsButtonPressed(View sender)
    {
        moveToNextContents();
    }

    public void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock block)
    {
        mAudioBar.playAudioNamed(block.getMediaName(), BKMediaTime.getFullTime(), mBook);

        // A begin time of zero needs no seek, since playback starts at the beginning.
        if (block.getBeginTime() > 0)
        {
            mAudioBar.setCurrentTime(block.getBeginTime());
        }
    }

    public void moveToNextMediaSyncBlock()
    {
        PapyrusMediaSyncBlock nextBlock = mMediaSyncer.moveToNextBlock();
        if (nextBlock != null)
        {
            // A block with an empty media name advances the syncer without starting any new audio.
            if (nextBlock.getMediaName().length() > 0)
            {
                playAudioForMediaSyncBlock(nextBlock);
            }
        }
        else
        {
            // Once the syncer has no next block, the timer is stopped before the end-of-book
            // handling runs.
            stopMediaSyncTimer();
            didReachEndOfLastPage();
        }
    }

    /**
     * Opens a tapped link. The "note" and "anchor" schemes are handled inside the book; every
     * other scheme is passed to the app delegate.
     */
    public void openURLAtPageView(Uri url, PapyrusPageView pageView)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        String scheme = url.getScheme();

        if (NSString.isEqualToString(scheme, "note"))
        {
            /*
                By default, the whole URL string is encoded by percent coding. Because so,
                non-ascii characters such as korean are percent encoded and the original characters
                should be restored when we fetch the string from an URL.
            */
            String path = NSURL.getAbsoluteString(url);
            path = NSString.URLDecodedString(path);
            // The scheme check guarantees the decoded string starts with "note:", so cutting that
            // prefix leaves the identifier; for example "note:fn%201" decodes to "note:fn 1" and
            // yields "fn 1".
            String noteIdentifier = path.substring("note:".length());

            if (noteIdentifier != null)
            {
                pageView.setFootnoteIdentifier(noteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true); // toolbar should be hidden for footnote
                // Called after the footnote and toolbar change, so that the visible objects are
                // suspended or resumed for the new state.
                suspendOrResumeVisibleObjects();
            }

            return;
        }
        else if (NSString.isEqualToString(scheme, "anchor"))
        {
            String path = NSURL.getAbsoluteString(url);
            path = NSString.URLDecodedString(path);
            // Same prefix cut as for notes; "anchor:intro" yields "intro".
            String identifier = path.substring("anchor:".length());

            if (identifier != null)
            {
                jumpToAnchor(identifier, 0, true);
            }

            return;
        }

        appDelegate.openURL(url);
    }

    /**
     * Pauses the running exam and stores its state with the book, so the exam can be picked up
     * again from that state.
     */
    public void pauseExam()
    {
        // update exam time and exam status and store
        updateExamTime();

        // stop exam audio and timer
        stopExamAudio();
        stopExamTimer();

        // serialize exam status and store
        HashMap<String, Object> status = getExamStatus();
        // Saved under the "exam" key, replacing any earlier status; synchronize then writes the
        // book's data.
        mBook.setObjectForKey(status, "exam");
        mBook.synchronize();
    }

    /**
     * Routes a named action from page content. Names not matched here go to the delegate, with
     * "item" defaulted to this book's identifier.
     */
    public void performAction(String name, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        // The dispatcher is stored before any branch runs. The link, play, record, present and
        // balloon branches cast its view to PapyrusPageView, so callers must supply a page view
        // there.
        mActionDispatcher = dispatcher;

        if (name.equals("link"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            Uri url = params.URLForProperty("url");
            if (url != null)
            {
                openURLAtPageView(url, pageView);
            }
        }
        else if (name.equals("page-turn"))
        {
            if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn())
            {
                moveToNextPage();
            }
        }
        else if (name.equals("exam"))
        {
            String section = params.valueForProperty("section", null);
            if (section != null)
            {
                String message = BKResources.getLocalizedString(R.string.msg_exam_001, "시험을 시작하시겠습니까?");
                if (mExamSection != null)
                {
                    message = BKResources.getLocalizedString(R.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
                }

                promptMessageWithNumber(1008,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"),null);

                // Overwritten by each exam action, so only the most recently requested section is
                // kept for the prompt's answer.
                mSectionToPrompt = section;
            }
        }
        else if (name.equals("score"))
        {
            String identifier = params.valueForProperty("section", null);
            if (identifier != null)
            {
                // Only a running exam with the same identifier gets the end-and-score prompt.
                // Otherwise a stored score is shown if one exists, or an alert is raised.
                if (mExamSection != null && mExamSection.getIdentifier().equals(identifier))
                {
                    String message = BKResources.getLocalizedString(R.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
                    promptMessageWithNumber(1010,
                            BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                            message,
                            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_ok, "확인"),null);
                }
                else if (isScoredExamForIdentifier(identifier))
                {
                    showExamScoreForIdentifier(identifier);
                }
                else
                {
                    String message = BKResources.getLocalizedString(R.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
                    alertMessage(message);
                }
            }
        }
        else if (name.equals("answer"))
        {
            // An "answer" action may name both an object and a group. Each is checked in turn and
            // may raise its own alert, so one action can show two messages.
            Integer correct = null;
            String message;

            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);

                if (objectView instanceof PapyrusInputControl)
                {
                    PapyrusInputControl control = (PapyrusInputControl)objectView;
                    control.setAnswerVisible(true);

                    if (control.isWrongAnswer() == false)
                    {
                        correct = 1;
                    }
                    else
                    {
                        correct = 0;
                    }
                }
                else
                {
                    // A missing view or a view that is not an input control has nothing to grade,
                    // so it counts as right.
                    correct = 1;
                }

                if (correct == 1)
                {
                    message = params.valueForProperty("message-when-right");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
                else
                {
                    message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
            }

            identifier = params.valueForProperty("group");
            if (identifier != null)
            {
                // The group counts as right unless some input control in it is wrong. An empty
                // group, or one with no input controls, is therefore right.
                correct = 1;
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                for (PapyrusObjectView objectView : objectViews)
                {
                    if (objectView instanceof PapyrusInputControl)
                    {
                        PapyrusInputControl control = (PapyrusInputControl)objectView;
                        // Every control in the group reveals its answer, even after a wrong one
                        // has been found, because the loop never breaks early.
                        control.setAnswerVisible(true);

                        if (control.isWrongAnswer())
                        {
                            correct = 0;
                        }
                    }
                }

                if (correct == 1)
                {
                    message = params.valueForProperty("message-when-right");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
                else
                {
                    message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
            }
        }
        else if (name.equals("reset"))
        {
            // When "object" is present, "group" is not read at all; the object form takes
            // precedence.
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                {
                    objectView.resetStateParams();
                }

                // The stored input mark is looked up by the same identifier as the view, so a
                // group reset clears the mark kept under the group's identifier.
                PapyrusInputMark mark = mBook.getInputMarkForIdentifier(identifier);
                if (mark != null)
                {
                    mBook.removeMark(mark);
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        objectView.resetStateParams();
                    }

                    PapyrusInputMark mark = mBook.getInputMarkForIdentifier(identifier);
                    if (mark != null)
                    {
                        mBook.removeMark(mark);
                    }
                }
            }
        }
        else if (name.equals("clip"))
        {
            String identifier = params.valueForProperty("section");
            if (identifier != null)
            {
                PapyrusClipMark mark = mBook.getClipMarkForIdentifier(identifier);
                if (mark != null)
                {
                    boolean toggle = params.boolValueForProperty("toggle", false);

                    // An existing clip is removed only when toggle is requested; otherwise the
                    // user is just told it is already clipped.
                    if (toggle)
                    {
                        mBook.removeMark(mark);
                        // Visible objects are refreshed after each change to the clip marks so the
                        // page reflects the new state.
                        updateVisibleObjects();

                        String message = BKResources.getLocalizedString(R.string.msg_book_015, "스크랩이 제거되었습니다.");
                        showMessage(message);
                    }
                    else
                    {
                        String message = BKResources.getLocalizedString(R.string.msg_book_016, "이미 스크랩된 내용입니다.");
                        showMessage(message);
                    }
                }
                else
                {
                    mBook.clipSectionForIdentifier(identifier);
                    updateVisibleObjects();

                    String message = BKResources.getLocalizedString(R.string.msg_book_014, "해당 내용이 스크랩되었습니다.");
                    showMessage(message);
                }
            }
        }
        else if (name.equals("play"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // The media type defaults to "audio". Values other than "audio" and "video" do
            // nothing, and the popup form is used only when target is exactly "popup".
            String media = params.valueForProperty("media", "audio");

            if (media.equals("audio"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    playAudioWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    playAudioWithParams(params);
                }
            }
            else if (media.equals("video"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    playVideoWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    playVideoWithParams(params);
                }
            }
        }
        else if (name.equals("record"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            String media = params.valueForProperty("media", "audio");

            if (media.equals("audio"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    recordAudioWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    recordAudioWithParams(params);
                }
            }
            else if (media.equals("video"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    recordVideoWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    recordVideoWithParams(params);
                }
            }
        }
        else if (name.equals("sync"))
        {
            String media = params.valueForProperty("media", "audio");

            if (media.equals("audio"))
            {
                syncAudioWithParams(params);
            }
        }
        else if (name.equals("present"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            // Only sbml in a popup is handled here. Other media or targets fall through with no
            // effect.
            String media = params.valueForProperty("media", "sbml");

            if (media.equals("sbml"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    presentSbmlPopupViewForOwnerWithParams(pageView, params);
                }
            }
        }
        else if (name.equals("pick"))
        {
            // the media type is read, but nothing is done with it
            params.valueForProperty("media", "image").equals("image");
        }
        else if (name.equals("save"))
        {
            String media = params.valueForProperty("media", "image");

            if (media.equals("image"))
            {
                saveImageWithParams(params);
            }
        }
        else if (name.equals("contents"))
        {
            presentContentsView();
        }
        else if (name.equals("marks"))
        {
            presentMarksViewWithViewMode(mLastMarksMode);
        }
        else if (name.equals("balloon"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            showBalloonWithParams(params, pageView);
        }
        else if (name.equals("toggle"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView instanceof PapyrusInputControl)
                {
                    PapyrusInputControl control = (PapyrusInputControl)objectView;
                    control.toggleState();
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        if (objectView instanceof PapyrusInputControl)
                        {
                            PapyrusInputControl control = (PapyrusInputControl)objectView;
                            control.toggleState();
                        }
                    }
                }
            }
        }
        else if (name.equals("property"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
                // The properties are read even when no view matches; in the group form the same
                // map is handed to every view.
                HashMap<String, Object> properties = params.paramsForProperty("properties");
                if (objectView != null)
                {
                    objectView.setProperties(properties);
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);
                    HashMap<String, Object> properties = params.paramsForProperty("properties");

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        objectView.setProperties(properties);
                    }
                }
            }
        }
        else if (name.equals("show"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                UIView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                {
                    // With toggle on, a visible view is hidden. In every other case, including a
                    // plain show, the view ends up visible.
                    boolean toggle = params.boolValueForProperty("toggle", false);

                    if (toggle && objectView.isHidden() == false)
                    {
                        objectView.setHidden(true);
                    }
                    else
                    {
                        objectView.setHidden(false);
                    }
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    // Each view is toggled on its own state, so a group with mixed visibility
                    // swaps each member rather than making them all alike.
                    for (UIView objectView : objectViews)
                    {
                        boolean toggle = params.boolValueForProperty("toggle", false);

                        if (toggle && objectView.isHidden() == false)
                        {
                            objectView.setHidden(true);
                        }
                        else
                        {
                            objectView.setHidden(false);
                        }
                    }
                }
            }
        }
        else if (name.equals("hide"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                UIView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                {
                    objectView.setHidden(true);
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        objectView.setHidden(true);
                    }
                }
            }
        }
        else if (name.equals("purchase"))
        {
            // Without an "item" the purchase request is for this book itself.
            String identifier = params.valueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, identifier);
        }
        else if (name.equals("share"))
        {
            // Maps the service keys accepted from content to the service names that
            // shareTextViaService receives. An unknown key or a missing message shares nothing.
            HashMap<String, String> services = new HashMap<String, String>()
            {{
                put("facebook", "Facebook");
                put("twitter", "Twitter");
                put("kakaotalk", "KakaoTalk");
                put("kakaostory", "KakaoStory");
                put("line", "Line");
                put("mail", "Mail");
            }};
            String value = params.valueForProperty("service");
            String service = services.get(value);
            String message = params.valueForProperty("message");

            if (service != null && message != null)
            {
                shareTextViaService(message, service);
            }
        }
        else if (name.equals("alert"))
        {
            String message = params.valueForProperty("message");
            if (message != null)
            {
                alertMessage(message);
            }
        }
        else if (name.equals("toast"))
        {
            String message = params.valueForProperty("message");
            if (message != null)
            {
                showMessage(message);
            }
        }
        else
        {
            // The caller's params are changed in place, so the delegate always receives an "item".
            if (params.valueForProperty("item") == null)
            {
                params.setValueForProperty("item", mBook.getIdentifier());
            }

            mDelegate.bookViewControllerDidFireAction(this, name, params);
        }
    }

    /**
     * Runs an action described by a data dictionary. Nothing happens without an "action" key. The
     * current page view serves as the dispatcher view so that branches casting it to
     * PapyrusPageView work, and the rect is empty because there is no tapped area.
     */
    public void performActionForDataDict(HashMap<String, Object> dict)
    {
        String action = NSDictionary.getStringForKey(dict, "action");
        if (action != null)
        {
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            dispatcher.setRect(new Rect(0.0F, 0.0F, 0.0F, 0.0F));
            performAction(action, dispatcher, params);
        }
    }

    /**
     * The delegate may return null to mean no action for the current location.
     */
    public void performActionWhenStartReading()
    {
        long location = getCurrentLocation();
        HashMap<String, Object> dict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, location);

        if (dict != null)
        {
            performActionForDataDict(dict);
        }
    }

}
