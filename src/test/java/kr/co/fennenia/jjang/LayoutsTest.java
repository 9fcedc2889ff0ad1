/*
 * Inflates each layout the app loads by name under Robolectric, and checks its root class and the
 * views bound inside it. Every mismatch goes into one failure list, so a single run reports all
 * broken layouts. rows() builds a table of Row entries from small helpers that return flat arrays
 * of alternating path and expected class, and under() prefixes paths so nested parts can be
 * described once and reused. The main test turns each Row into one or two layout names, loads them
 * through BaseKit.loadFromXml, and hands the lookups to check(), which walks each slash-separated
 * path with step(). A second test reads a button's title right after inflation.
 */
package kr.co.fennenia.jjang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.baseapp.MainAppCatalogView;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.baseapp.SubViewThrobberView;
import net.jalsavo.basekit.BKCountDownView;
import net.jalsavo.basekit.BKMenuSlider;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKSearchResultListView;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKTableView;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BKTimerLabel;
import net.jalsavo.basekit.BKVideoView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.UITextView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusAudioBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.superapp.adultview.AdultVerifyView;
import net.jalsavo.superapp.bookview.AudioMarkAddView;
import net.jalsavo.superapp.bookview.AudioMarkTableViewCell;
import net.jalsavo.superapp.bookview.AudioMarksView;
import net.jalsavo.superapp.bookview.AudioPlayerPopupView;
import net.jalsavo.superapp.bookview.AudioRateView;
import net.jalsavo.superapp.bookview.AudioRecorderPopupView;
import net.jalsavo.superapp.bookview.BookSettingsView;
import net.jalsavo.superapp.bookview.BookView;
import net.jalsavo.superapp.bookview.ComicSettingsView;
import net.jalsavo.superapp.bookview.ContentsView;
import net.jalsavo.superapp.bookview.MarkTableViewCell;
import net.jalsavo.superapp.bookview.MarkTableViewHeader;
import net.jalsavo.superapp.bookview.MarksView;
import net.jalsavo.superapp.bookview.MemoView;
import net.jalsavo.superapp.bookview.SbmlPopupView;
import net.jalsavo.superapp.bookview.SearchResultTableViewCell;
import net.jalsavo.superapp.bookview.SelectionMenu;
import net.jalsavo.superapp.bookview.ShareView;
import net.jalsavo.superapp.bookview.StorySettingsView;
import net.jalsavo.superapp.bookview.ThumbnailsView;
import net.jalsavo.superapp.bookview.WebtoonSettingsView;
import net.jalsavo.superapp.bookview.WebtoonViewToolbar;
import net.jalsavo.superapp.cloudview.CloudAuthView;
import net.jalsavo.superapp.paymentview.PaymentProcessView;
import net.jalsavo.superapp.quizview.QuizDetailView;
import net.jalsavo.superapp.quizview.QuizPageView;
import net.jalsavo.superapp.quizview.QuizPopupView;
import net.jalsavo.superapp.storeview.StoreBottomSheetView;
import net.jalsavo.superapp.storeview.StoreCatalogView;
import net.jalsavo.superapp.storeview.StoreDetailView;
import net.jalsavo.superapp.storeview.StorePageView;
import net.jalsavo.superapp.storeview.StorePopupView;

/**
 * Every layout the code loads by name inflates through BaseKit.loadFromXml, in its _phone and
 * _tablet form, with the root class its loader casts to and every view its controller or view
 * binds, of the class the binding casts to.
 *
 * A lookup is a path of steps, each taken inside the view the step before found: "@name" is an
 * R.id, "getX" calls that getter (for views that bind and detach their parts while inflating),
 * anything else is a tag.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Each name becomes a <name>view_controller row checked in both sizes, so these 18 entries
     * give 36 inflated layouts, all with the same lookups.
     */
    private static final String[] TAB_SCREENS = {
            "about", "adult", "cloud", "coupons", "mybooks", "notice", "passcode", "payment", "privacy",
            "purchases", "quiz", "recharger", "sensor", "settings", "store", "support", "web", "works" };

    /** One layout (both sizes unless single): root class, lookups on both, lookups on tablet only. */
    private static final class Row {
        /**
         * Base layout name; the test appends _phone or _tablet to it unless single is set.
         */
        final String name;
        /**
         * Class the inflated root must be an instance of; if it is not, no lookups run for that
         * size.
         */
        final Class<?> root;
        /**
         * Alternating path strings and expected classes, checked on every size variant; check()
         * casts even positions to String and odd positions to Class, so the array must keep that
         * shape.
         */
        final Object[] lookups;
        /**
         * Same shape as lookups, but checked only when the variant is _tablet, for views expected
         * only in the tablet layout.
         */
        final Object[] tabletLookups;
        /**
         * When true, the name is loaded once with no size suffix.
         */
        final boolean single;

        Row(String name, Class<?> root, Object[] lookups, Object[] tabletLookups, boolean single) {
            this.name = name;
            this.root = root;
            this.lookups = lookups;
            this.tabletLookups = tabletLookups;
            this.single = single;
        }
    }

    /**
     * Both-size row with no tablet-only lookups; calling it with no lookups checks only the root
     * class, as for launchscreenview_controller.
     */
    private static Row row(String name, Class<?> root, Object... lookups) {
        return new Row(name, root, lookups, new Object[0], false);
    }

    /**
     * Both-size row whose second array is checked on _tablet only.
     */
    private static Row row(String name, Class<?> root, Object[] lookups, Object[] tabletLookups) {
        return new Row(name, root, lookups, tabletLookups, false);
    }

    /**
     * Row for a layout loaded under its bare name, with no _phone or _tablet variants.
     */
    private static Row single(String name, Class<?> root, Object... lookups) {
        return new Row(name, root, lookups, new Object[0], true);
    }

    /** Prefixes each path of (path, class) pairs with a parent step, and adds the parent itself. */
    private static Object[] under(String parent, Class<?> parentType, Object... pairs) {
        // The parent goes first, so a missing parent is reported on its own line; its children
        // then also fail as missing, because step() turns a null parent into null.
        List<Object> out = new ArrayList<>(Arrays.asList(parent, parentType));
        // pairs must have even length, or pairs[i + 1] reads past the end and throws. Nested calls
        // compose: under("themeMenu", …, "whiteButton", UIButton) yields "themeMenu/whiteButton",
        // and an outer under("@settingsView", …) turns that into
        // "@settingsView/themeMenu/whiteButton".
        for (int i = 0; i < pairs.length; i += 2) {
            out.add(parent + "/" + pairs[i]);
            out.add(pairs[i + 1]);
        }
        return out.toArray();
    }

    /**
     * Concatenates lookup arrays in argument order; duplicates are kept and simply checked twice.
     */
    private static Object[] all(Object[]... parts) {
        List<Object> out = new ArrayList<>();
        for (Object[] part : parts) {
            out.addAll(Arrays.asList(part));
        }
        return out.toArray();
    }

    /**
     * Pairs each tag with UIButton, e.g. buttons("a", "b") gives {"a", UIButton, "b", UIButton};
     * this is the same result as typed(UIButton.class, …).
     */
    private static Object[] buttons(String... tags) {
        Object[] out = new Object[tags.length * 2];
        for (int i = 0; i < tags.length; i++) {
            out[2 * i] = tags[i];
            out[2 * i + 1] = UIButton.class;
        }
        return out;
    }

    /**
     * Title bar found by R.id, with its content view, title label and the given buttons searched
     * by tag inside it; every call in rows() passes PapyrusBookViewTitleBar as the bar class.
     */
    private static Object[] titleBar(Class<?> type, String... buttonTags) {
        return under("@titleBar", type, all(new Object[] {
                "contentView", UIView.class, "titleLabel", UILabel.class }, buttons(buttonTags)));
    }

    /**
     * Bars shared by the reader rows; each is an R.id lookup followed by tag lookups inside the
     * bar.
     */
    private static final Object[] POINTS_BAR = under("@pointsBar", PapyrusBookViewPointsBar.class,
            "textLabel", UILabel.class, "infoButton", UIButton.class);

    private static final Object[] EXAM_BAR = under("@examBar", PapyrusBookViewExamBar.class,
            "textLabel", UILabel.class, "stopButton", UIButton.class);

    private static final Object[] VIDEO_BAR = under("@videoBar", PapyrusBookViewVideoBar.class, all(new Object[] {
            "videoView", BKVideoView.class, "controlBar", UIView.class, "timeSlider", UISlider.class,
            "playingTimeLabel", UILabel.class, "duringTimeLabel", UILabel.class },
            buttons("playButton", "pauseButton")));

    private static final Object[] AUDIO_BAR = under("@audioBar", PapyrusBookViewAudioBar.class, all(new Object[] {
            "timeSlider", UISlider.class, "playingTimeLabel", UILabel.class, "duringTimeLabel", UILabel.class },
            buttons("playButton", "pauseButton", "fastForwardButton", "fastRewindButton", "nextButton",
                    "prevButton", "muteButton", "unmuteButton", "rateButton")));

    /**
     * Slider widget found by tag; it must hold a UISlider tagged slider plus the end controls
     * given in ends.
     */
    private static Object[] menuSlider(String tag, Object... ends) {
        return under(tag, BKMenuSlider.class, all(new Object[] { "slider", UISlider.class }, ends));
    }

    /**
     * Settings panel expected under R.id settingsView; only its class varies between the book,
     * comic, webtoon and story readers. The scale sliders end in max and min buttons, brightness
     * ends in icons, and the two tab menus nest one level deeper, so their button paths have three
     * steps.
     */
    private static Object[] settings(Class<?> type) {
        return under("@settingsView", type, all(new Object[] {
                "contentView", UIView.class, "titleBar", UIView.class, "titleLabel", UILabel.class,
                "closeButton", UIButton.class, "previewView", PapyrusSbmlScrollView.class,
                "brightnessMask", UIView.class },
                menuSlider("fontScaleSlider", buttons("maxButton", "minButton")),
                menuSlider("spacingScaleSlider", buttons("maxButton", "minButton")),
                menuSlider("marginScaleSlider", buttons("maxButton", "minButton")),
                menuSlider("brightnessSlider", "maxIcon", UIImageView.class, "minIcon", UIImageView.class),
                under("themeMenu", BKTabMenuView.class,
                        buttons("whiteButton", "sepiaButton", "grayButton", "paperButton", "blackButton")),
                under("turnEffectMenu", BKTabMenuView.class,
                        buttons("curlButton", "slideButton", "dissolveButton", "noneButton", "scrollButton")),
                buttons("autoPageTurnButton", "autoSyncOnButton", "autoSyncOffButton")));
    }

    /**
     * Search panel; searchBar, resultList and tabMenu are tag lookups inside it, each with
     * children one level further down.
     */
    private static final Object[] SEARCH_VIEW = under("@searchView", PapyrusSearchView.class, all(new Object[] {
            "contentView", UIView.class, "titleBar", UIView.class, "webView", BKWebView.class,
            "closeButton", UIButton.class },
            under("searchBar", BKSearchBarView.class, "keywordField", UITextField.class, "clearButton", UIButton.class,
                    "queryIcon", UIImageView.class, "backgroundView", UIImageView.class,
                    "blankImageView", UIImageView.class),
            under("resultList", BKSearchResultListView.class, "resultTable", BKTableView.class),
            under("tabMenu", BKTabMenuView.class,
                    buttons("bookButton", "dictionaryButton", "googleButton", "youtubeButton"))));

    /**
     * Fields shared by panel-style views. They carry no prefix, so they serve inside under() or as
     * top-level lookups of a panel root such as memoview.
     */
    private static final Object[] PANEL = {
            "contentView", UIView.class, "titleBar", UIView.class, "titleLabel", UILabel.class,
            "closeButton", UIButton.class };

    private static final Object[] CONTENTS_VIEW = under("@contentsView", ContentsView.class,
            all(PANEL, new Object[] { "contentsTable", UITableView.class }));

    /**
     * Tag path with no @, so it resolves only inside a parent; both marks panels reuse it.
     */
    private static final Object[] SORT_MENU = under("sortMenu", BKTabMenuView.class,
            buttons("bookButton", "recentButton"));

    private static final Object[] MARKS_VIEW = under("@marksView", MarksView.class, all(PANEL,
            buttons("sortButton", "colorButton", "closeColorButton"), SORT_MENU,
            under("modeMenu", BKTabMenuView.class, buttons("allButton", "underlineButton", "memoButton", "bookmarkButton")),
            under("colorMenu", BKTabMenuView.class, buttons("colorButton01", "colorButton02", "colorButton03",
                    "colorButton04", "colorButton05", "colorButton06", "colorButton07")),
            new Object[] { "marksTable", UITableView.class }));

    private static final Object[] AUDIO_MARKS_VIEW = under("@audioMarksView", AudioMarksView.class, all(PANEL,
            buttons("sortButton"), SORT_MENU, new Object[] { "marksTable", UITableView.class }));

    private static final Object[] TOOLBAR_PARTS = all(new Object[] {
            "pageInfoView", UIView.class, "titleLabel", UILabel.class, "pageNoLabel", UILabel.class,
            "buttonGroup", UIView.class, "pageNavigation", UIView.class, "speechButtonGroup", UIView.class,
            "pageSlider", UISlider.class },
            buttons("contentsButton", "marksButton", "prevButton", "nextButton", "rotateLockButton",
                    "rotateUnlockButton", "bookmarkButton", "speechStartButton", "speechStopButton", "settingsButton",
                    "historyBackButton", "prevContentsButton", "nextContentsButton"));

    private static final Object[] MESSAGE_VIEW = under("@messageView", PapyrusMessageView.class,
            "contentView", UIView.class, "messageLabel", UILabel.class, "animatingView", UIImageView.class);

    /**
     * brightnessMask here is an R.id at root level, separate from the tag of the same name inside
     * the settings panel.
     */
    private static final Object[] BOOK_VIEW = {
            "@bookView", BookView.class, "@brightnessMask", UIView.class };

    /**
     * Root-level ids that the reader rows pass as tablet-only lookups.
     */
    private static final Object[] PAGE_INFO = {
            "@pageInfoView", UIView.class, "@pageInfoView_titleLabel", UILabel.class,
            "@pageInfoView_pageNoLabel", UILabel.class };

    /**
     * Full lookup set for the book, comic and article rows: every bar, panel and the toolbar. The
     * audiobook, webtoon and story rows build smaller sets by hand and use other toolbar or
     * settings classes.
     */
    private static Object[] reader(Class<?> titleBar, String[] titleButtons, Class<?> settings) {
        return all(BOOK_VIEW, titleBar(titleBar, titleButtons), POINTS_BAR, EXAM_BAR, VIDEO_BAR, AUDIO_BAR,
                settings(settings), SEARCH_VIEW, CONTENTS_VIEW, MARKS_VIEW,
                under("@toolbar", PapyrusBookViewToolbar.class, TOOLBAR_PARTS), MESSAGE_VIEW);
    }

    /**
     * Title bar buttons for every reader row except the story reader, which passes only home and
     * search.
     */
    private static final String[] ALL_TITLE_BUTTONS = {
            "homeButton", "reviewButton", "searchButton", "contentsButton", "marksButton" };

    /**
     * Builds getter lookups for catalog-like roots from the names given, in argument order. Each
     * name must be one of the four in types: indexOf gives its position and i + 1 gives its class,
     * e.g. "getNavibarView" sits at 2, so its class at 3 is SubViewNavibarView.
     */
    private static Object[] catalog(String... getters) {
        Object[] types = {
                "getSbmlView", PapyrusSbmlScrollView.class, "getNavibarView", SubViewNavibarView.class,
                "getDetailContainer", UIView.class, "getDimView", BKView.class };
        List<Object> out = new ArrayList<>();
        for (String getter : getters) {
            int i = Arrays.asList(types).indexOf(getter);
            out.add(getter);
            out.add(types[i + 1]);
        }
        return out.toArray();
    }

    /**
     * Web-based screens are checked both by tag and through their getters, so the tagged views and
     * the getters that expose them must both resolve.
     */
    private static final Object[] WEB_SCREEN = {
            "webView", BKWebView.class, "navibarView", SubViewNavibarView.class,
            "getWebView", BKWebView.class, "getNavibarView", SubViewNavibarView.class };

    /**
     * Cell roots hold a tagged background view besides their own labels.
     */
    private static final Object[] CELL_BACKGROUND = { "backgroundView", UIView.class };

    /**
     * Builds the whole table in a fixed order, which is also the order in which failures are
     * reported.
     */
    private static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        rows.add(row("launchscreenview_controller", BKView.class));
        rows.add(row("mainview", BKView.class, "@throbberView", SubViewThrobberView.class));
        rows.add(row("appview", BKView.class, "@throbberView", SubViewThrobberView.class));
        rows.add(row("mainappview_controller", BKView.class, "@catalogView", MainAppCatalogView.class,
                "@detailContainer", UIView.class, "@dimView", BKView.class));
        // dimView is expected only on the tablet variant, so it goes in the second array.
        rows.add(row("sidebarview_controller", BKView.class,
                new Object[] { "@catalogView", StoreCatalogBaseView.class, "@detailContainer", UIView.class },
                new Object[] { "@dimView", BKView.class }));
        for (String screen : TAB_SCREENS) {
            rows.add(row(screen + "view_controller", BKView.class,
                    new Object[] { "@catalogView", StoreCatalogBaseView.class, "@navibarView", SubViewNavibarView.class,
                            "@detailContainer", UIView.class },
                    new Object[] { "@dimView", BKView.class }));
        }
        // Only the root class is checked for this layout.
        rows.add(row("sbmlpageview_controller", BKView.class));

        // Getter-based lookups: step() calls these public no-argument methods by reflection
        // instead of searching by id or tag.
        rows.add(row("store_catalogview", StoreCatalogView.class,
                catalog("getSbmlView", "getNavibarView", "getDetailContainer", "getDimView")));
        rows.add(row("store_pageview", StorePageView.class,
                catalog("getSbmlView", "getNavibarView", "getDetailContainer", "getDimView")));
        rows.add(row("store_detailview", StoreDetailView.class, catalog("getSbmlView", "getNavibarView")));
        rows.add(row("store_popupview", StorePopupView.class, catalog("getSbmlView")));
        rows.add(row("store_bottomsheetview", StoreBottomSheetView.class, catalog("getSbmlView")));
        rows.add(row("quiz_pageview", QuizPageView.class,
                catalog("getSbmlView", "getNavibarView", "getDetailContainer", "getDimView")));
        rows.add(row("quiz_detailview", QuizDetailView.class, catalog("getSbmlView", "getNavibarView")));
        rows.add(row("quiz_popupview", QuizPopupView.class, catalog("getSbmlView")));
        rows.add(row("adult_verifyview", AdultVerifyView.class, WEB_SCREEN));
        rows.add(row("cloud_authview", CloudAuthView.class, WEB_SCREEN));
        rows.add(row("payment_processview", PaymentProcessView.class, WEB_SCREEN));

        // PAGE_INFO is the tablet-only array here, so the page info ids are checked only on
        // _tablet.
        rows.add(row("bookview_controller", BKView.class,
                reader(PapyrusBookViewTitleBar.class, ALL_TITLE_BUTTONS, BookSettingsView.class), PAGE_INFO));
        rows.add(row("comicview_controller", BKView.class,
                reader(PapyrusBookViewTitleBar.class, ALL_TITLE_BUTTONS, ComicSettingsView.class), PAGE_INFO));
        rows.add(row("articleview_controller", BKView.class,
                reader(PapyrusBookViewTitleBar.class, ALL_TITLE_BUTTONS, BookSettingsView.class), PAGE_INFO));
        // Only @bookView at root, with no brightness mask. The row expects the audio bar but no
        // video bar, exam bar or settings panel, and AUDIO_MARKS_VIEW takes the place of
        // MARKS_VIEW.
        rows.add(row("audiobookview_controller", BKView.class, all(new Object[] { "@bookView", BookView.class },
                titleBar(PapyrusBookViewTitleBar.class, ALL_TITLE_BUTTONS), POINTS_BAR,
                AUDIO_BAR, CONTENTS_VIEW, AUDIO_MARKS_VIEW,
                under("@toolbar", PapyrusAudioBookViewToolbar.class, TOOLBAR_PARTS), MESSAGE_VIEW), PAGE_INFO));
        // No tablet-only array, so PAGE_INFO is not checked for this layout.
        rows.add(row("webtoonview_controller", BKView.class, all(BOOK_VIEW,
                titleBar(PapyrusBookViewTitleBar.class, ALL_TITLE_BUTTONS), POINTS_BAR,
                AUDIO_BAR, settings(WebtoonSettingsView.class),
                under("@toolbar", WebtoonViewToolbar.class, TOOLBAR_PARTS),
                MESSAGE_VIEW)));
        // The thumbnails panel is checked both by tag and by getter.
        rows.add(row("storyview_controller", BKView.class, all(new Object[] { "@bookView", BookView.class },
                titleBar(PapyrusBookViewTitleBar.class, "homeButton", "searchButton"), AUDIO_BAR, settings(StorySettingsView.class),
                under("@thumbnailsView", ThumbnailsView.class, "tileView", BKTileView.class,
                        "getTileView", BKTileView.class), MESSAGE_VIEW)));

        rows.add(row("memoview", MemoView.class, all(PANEL, new Object[] {
                "previewView", UITextView.class, "noteTextView", UITextView.class },
                buttons("deleteButton", "shareButton"))));
        rows.add(row("sbmlpopupview", SbmlPopupView.class,
                all(PANEL, new Object[] { "sbmlView", PapyrusSbmlScrollView.class })));
        rows.add(row("audioplayerpopupview", AudioPlayerPopupView.class, all(PANEL,
                under("scriptView", UIView.class, "scriptTitleBar", UIView.class, "closeScriptButton", UIButton.class,
                        "sbmlView", PapyrusSbmlScrollView.class),
                new Object[] { "playerView", UIView.class, "timeSlider", UISlider.class,
                        "playingTimeLabel", UILabel.class, "duringTimeLabel", UILabel.class },
                buttons("scriptButton", "playButton", "pauseButton", "fastForwardButton", "fastRewindButton"))));
        rows.add(row("audiorecorderpopupview", AudioRecorderPopupView.class, all(PANEL,
                under("countDownView", BKCountDownView.class, "imageView", UIImageView.class),
                under("timerLabel", BKTimerLabel.class, "timeLabel", UILabel.class),
                new Object[] { "recorderView", UIView.class, "iconView", UIImageView.class },
                buttons("doneButton"))));
        rows.add(row("audiorateview", AudioRateView.class, all(new Object[] {
                "contentView", UIView.class, "rate08ImageView", UIImageView.class, "rate10ImageView", UIImageView.class,
                "rate12ImageView", UIImageView.class, "rate15ImageView", UIImageView.class,
                "rate20ImageView", UIImageView.class },
                buttons("rate08Button", "rate10Button", "rate12Button", "rate15Button", "rate20Button"))));
        rows.add(row("audiomarkaddview", AudioMarkAddView.class, all(new Object[] {
                "timeLabel", UILabel.class, "positionLabel", UILabel.class, "noteTextField", UITextField.class },
                buttons("cancelButton", "doneButton"))));
        // selectionMenu and highlightMenu hold both buttons and UILabel tags. memoButton and other
        // tags appear in both, but each lookup searches only inside its own menu, so each match
        // stays scoped to that menu.
        rows.add(row("selectionmenu", SelectionMenu.class, all(
                buttons("colorButton", "closeColorButton"),
                under("selectionMenu", BKTabMenuView.class, all(
                        buttons("highlightButton", "memoButton", "dictionaryButton", "searchButton", "copyButton"),
                        labels("highlightLabel", "memoLabel", "dictionaryLabel", "searchLabel", "copyLabel"))),
                under("highlightMenu", BKTabMenuView.class, all(
                        buttons("deleteButton", "memoButton", "dictionaryButton", "searchButton", "copyButton",
                                "colorButton"),
                        labels("deleteLabel", "memoLabel", "dictionaryLabel", "searchLabel", "copyLabel"))),
                under("colorMenu", BKTabMenuView.class, buttons("color01Button", "color02Button", "color03Button",
                        "color04Button", "color05Button", "color06Button")))));
        // The share view is loaded by its bare name only.
        rows.add(single("bookview_shareview", ShareView.class, all(new Object[] { "contentView", UIView.class },
                buttons("facebookButton", "twitterButton", "kakaoTalkButton", "kakaoStoryButton", "instagramButton",
                        "emailButton", "copyButton"),
                views("facebookCircle", "twitterCircle", "kakaoTalkCircle", "kakaoStoryCircle", "instagramCircle",
                        "emailCircle", "copyCircle"))));
        rows.add(row("marktableview_cell", MarkTableViewCell.class, all(CELL_BACKGROUND, new Object[] {
                "iconView", UIImageView.class },
                labels("titleLabel", "previewLabel", "pageNoLabel", "positionLabel", "dateLabel"))));
        // The header is checked under both sized names and, by the next row, under its bare name
        // too, so all three must inflate.
        rows.add(row("marktableview_header", MarkTableViewHeader.class, "titleLabel", UILabel.class));
        rows.add(single("marktableview_header", MarkTableViewHeader.class, "titleLabel", UILabel.class));
        rows.add(row("audiomarktableview_cell", AudioMarkTableViewCell.class, all(CELL_BACKGROUND,
                labels("titleLabel", "timeLabel", "positionLabel", "noteTextLabel", "dateLabel"))));
        rows.add(row("searchresulttableview_cell", SearchResultTableViewCell.class, all(CELL_BACKGROUND,
                labels("previewLabel", "titleLabel", "positionLabel"))));
        return rows;
    }

    /**
     * Tags paired with UILabel.
     */
    private static Object[] labels(String... tags) {
        return typed(UILabel.class, tags);
    }

    /**
     * Tags paired with UIView.
     */
    private static Object[] views(String... tags) {
        return typed(UIView.class, tags);
    }

    /**
     * Generalizes buttons() to any class: the output is twice the tag count long, with each tag at
     * an even index and type right after it.
     */
    private static Object[] typed(Class<?> type, String... tags) {
        Object[] out = new Object[tags.length * 2];
        for (int i = 0; i < tags.length; i++) {
            out[2 * i] = tags[i];
            out[2 * i + 1] = type;
        }
        return out;
    }

    /**
     * Resolves one path step from what the previous step found. Non-View input, including null
     * from an earlier miss, yields null, so one miss makes the rest of the path null and check()
     * reports it as missing instead of throwing.
     */
    private static Object step(Object from, String step) throws Exception {
        if (!(from instanceof View)) {
            return null;
        }
        View view = (View) from;
        // The name is looked up as an id resource in the application's package; getIdentifier
        // returns 0 when no such id exists, and that maps to null instead of a findViewById(0)
        // call.
        if (step.startsWith("@")) {
            int id = view.getResources().getIdentifier(step.substring(1), "id", RuntimeEnvironment.getApplication().getPackageName());
            return id == 0 ? null : view.findViewById(id);
        }
        // Calls a public no-argument method by reflection. A missing method throws, and the test
        // catches that per layout size, so the remaining lookups of that size are skipped. Any tag
        // starting with get would be taken as a getter.
        if (step.startsWith("get")) {
            return view.getClass().getMethod(step).invoke(view);
        }
        // Anything else is matched by tag; findViewWithTag searches this view and its descendants.
        return view.findViewWithTag(step);
    }

    private static void check(String layout, View root, Object[] lookups, List<String> failures) throws Exception {
        for (int i = 0; i < lookups.length; i += 2) {
            String path = (String) lookups[i];
            Class<?> type = (Class<?>) lookups[i + 1];
            Object found = root;
            for (String s : path.split("/")) {
                found = step(found, s);
            }
            if (!type.isInstance(found)) {
                failures.add(layout + ": " + path + " is " + (found == null ? "missing" : found.getClass().getName())
                        + ", not " + type.getSimpleName());
            }
        }
    }

    @Test
    public void everyLayoutLoadedByNameInflatesWithTheViewsItsCodeBinds() {
        List<String> failures = new ArrayList<>();
        for (Row row : rows()) {
            // Single rows load the bare name once; the others load _phone and then _tablet, so a
            // failure in one size doesn't hide the other.
            for (String size : row.single ? new String[] { "" } : new String[] { "_phone", "_tablet" }) {
                String layout = row.name + size;
                try {
                    View root = BaseKit.loadFromXml(layout);
                    // A wrong or null root ends this size here, so no lookups run against it.
                    if (!row.root.isInstance(root)) {
                        failures.add(layout + ": root is " + (root == null ? "missing" : root.getClass().getName())
                                + ", not " + row.root.getSimpleName());
                        continue;
                    }
                    check(layout, root, row.lookups, failures);
                    // Tablet-only lookups run after the shared ones and add to the same failure
                    // list.
                    if (size.equals("_tablet")) {
                        check(layout, root, row.tabletLookups, failures);
                    }
                } catch (Throwable e) {
                    // Any error while inflating or walking, including reflection errors from
                    // getter steps, becomes one failure line for this size, and the loop moves on
                    // to the next.
                    failures.add(layout + ": " + e);
                }
            }
        }
        // A single assertion at the end carries the count and every failure in its message, so one
        // run lists all broken layouts.
        assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** A button from a layout shows its layout's title before any setter runs (the audiobook's rate panel). */
    @Test
    public void layoutButtonShowsItsTitle() {
        // Uses the phone variant only; the cast expects the rate08Button tag to resolve to a
        // UIButton.
        UIButton button = (UIButton) BaseKit.loadFromXml("audiorateview_phone").findViewWithTag("rate08Button");
        // Compares the title label's text with the expected literal right after inflation, before
        // any code sets a title.
        assertEquals("0.8배", button.getTitleLabel().getText());
    }
}
