package kr.co.fennenia.jjang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.baseapp.AppStart;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusMarkTableViewHeader;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMemoView;
import net.jalsavo.papyrus.PapyrusSearchView;

/**
 * What the readers' layouts must give the code that only sets their views' alpha, frames and
 * states.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLayoutsTest {

    /**
     * The readers dim the page, and their settings panels the preview, by the brightness mask's
     * alpha alone (PapyrusBookViewController.getAlphaForBrightnessMask, up to 0.5): the mask must
     * be an opaque dark colour, or no alpha dims anything.
     */
    @Test
    public void everyBrightnessMaskIsADarkColour() {
        List<String> failures = new ArrayList<>();
        int masks = 0;
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("brightnessMask", "id",
                RuntimeEnvironment.getApplication().getPackageName());
        for (String reader : new String[] { "bookview", "comicview", "webtoonview", "articleview", "storyview" }) {
            for (String size : new String[] { "_phone", "_tablet" }) {
                View root = BaseKit.loadFromXml(reader + "_controller" + size);
                for (View mask : new View[] { root.findViewById(id), root.findViewWithTag("brightnessMask") }) {
                    if (mask == null) {
                        continue;
                    }
                    masks++;
                    int color = mask.getBackground() instanceof ColorDrawable ? ((ColorDrawable) mask.getBackground()).getColor() : 0;
                    if (Color.alpha(color) != 0xFF || Color.red(color) + Color.green(color) + Color.blue(color) > 0x60) {
                        failures.add(reader + "_controller" + size + ": " + mask.getTag() + " #" + Integer.toHexString(color));
                    }
                }
            }
        }
        // Each reader's own mask (the story reader makes its own) and its settings panel's.
        assertEquals(18, masks);
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /** The book's settings panel, given its theme as the reader gives it, draws its preview page (an app asset). */
    @Test
    public void settingsPanelPreviewDrawsItsPage() {
        PapyrusBookSettingsView settings = AppStart.find(BaseKit.loadFromXml("bookview_controller_phone"), PapyrusBookSettingsView.class);
        settings.setTheme("White");
        assertNotNull(AppStart.pageWithText(settings.getPreviewView(), "Preview"));
    }

    /**
     * The book's and the article's settings panels on a 320-wide screen, laid out by their own code (the menus 300
     * wide, stacked from the bottom): each theme and turn-effect button lies within its menu, and 자동 넘김 within the
     * screen and off the turn-effect menu.
     */
    @Test
    public void settingsPanelFitsA320WideScreen() {
        for (String reader : new String[] { "bookview", "articleview" }) {
            PapyrusBookSettingsView settings = AppStart.find(BaseKit.loadFromXml(reader + "_controller_phone"), PapyrusBookSettingsView.class);
            settings.setFrame(new Rect(0, 0, 320, 470));
            settings.layoutWithOrientation(PapyrusBook.Orientation.PORTRAIT);
            for (BKTabMenuView menu : new BKTabMenuView[] { settings.getThemeMenu(), settings.getTurnEffectMenu() }) {
                for (UIButton button : menu.getButtons()) {
                    assertTrue(reader + " " + button.getTag(), button.getLeft() >= 0 && button.getRight() <= menu.getWidth());
                }
            }
            android.graphics.Rect auto = new android.graphics.Rect();
            android.graphics.Rect menu = new android.graphics.Rect();
            settings.getAutoPageTurnButton().getDrawingRect(auto);
            settings.offsetDescendantRectToMyCoords(settings.getAutoPageTurnButton(), auto);
            settings.getTurnEffectMenu().getDrawingRect(menu);
            settings.offsetDescendantRectToMyCoords(settings.getTurnEffectMenu(), menu);
            assertTrue(reader + " " + auto, auto.right <= 320 && !android.graphics.Rect.intersects(auto, menu));
        }
    }

    /**
     * The book's search panel and a result cell, laid out for 360, on a 320-wide screen: the search bar's blank image
     * ends before its clear button, the tab menu's last button and the cell's labels end within the screen.
     */
    @Test
    public void searchPanelFitsA320WideScreen() {
        PapyrusSearchView search = AppStart.find(BaseKit.loadFromXml("bookview_controller_phone"), PapyrusSearchView.class);
        search.setFrame(new Rect(0, 0, 320, 640));
        UIView cell = (UIView) BaseKit.loadFromXml("searchresulttableview_cell_phone");
        cell.setFrame(new Rect(0, 0, 320, 64));
        assertTrue(search.getSearchBar().findViewWithTag("blankImageView").getRight() <= search.getSearchBar().findViewWithTag("clearButton").getLeft());
        assertTrue(search.getTabMenu().getLeft() + search.getTabMenu().findViewWithTag("youtubeButton").getRight() <= 320);
        for (String label : new String[] { "titleLabel", "positionLabel", "previewLabel" }) {
            assertTrue(label, cell.findViewWithTag(label).getRight() <= 320);
        }
    }

    /**
     * The book's marks panel on a 320-wide screen, laid out by its own code (the list right under the mode menu): the
     * sort and colour buttons lie above the list, and the mode menu, the colour menu's close button and a mark cell's
     * and section header's labels end within the screen.
     */
    @Test
    public void marksPanelFitsA320WideScreen() {
        PapyrusMarksView marks = PapyrusMarksView.loadFromXml();
        marks.setFrame(new Rect(0, 0, 320, 640));
        marks.layoutWithOrientation(PapyrusBook.Orientation.PORTRAIT);
        UIView cell = (UIView) BaseKit.loadFromXml("marktableview_cell_phone");
        cell.setFrame(new Rect(0, 0, 320, 80));
        PapyrusMarkTableViewHeader header = PapyrusMarkTableViewHeader.loadFromXml();
        header.setFrame(new Rect(0, 0, 320, 28));
        assertTrue(Math.max(marks.getSortButton().getBottom(), marks.getColorButton().getBottom()) <= marks.getMarksTable().getTop());
        for (View view : new View[] { marks.getModeMenu(), marks.getColorMenu().findViewWithTag("closeColorButton"), cell.findViewWithTag("pageNoLabel"),
                cell.findViewWithTag("previewLabel"), cell.findViewWithTag("dateLabel"), header.getTitleLabel() }) {
            assertTrue(String.valueOf(view.getTag()), view.getRight() <= 320);
        }
    }

    /**
     * The memo panel on a 320-wide screen, laid out by its own code (the note view down to the panel's bottom): its
     * content lies within the screen, and 삭제 and 공유 end above the note view. In each theme 완료 and 삭제 read in the
     * theme's label colour 2 on their backgrounds (at least 3:1), 삭제's its own.
     */
    @Test
    public void memoPanelFitsA320WideScreen() {
        PapyrusMemoView memo = PapyrusMemoView.loadFromXmlWithHighlight(new PapyrusHighlight());
        memo.setFrame(new Rect(0, 0, 320, 640));
        memo.layoutWithOrientation(PapyrusBook.Orientation.PORTRAIT);
        assertTrue(memo.getContentView().getLeft() >= 0 && memo.getContentView().getRight() <= 320);
        for (View button : new View[] { memo.getDeleteButton(), memo.getShareButton() }) {
            assertTrue(String.valueOf(button.getTag()), button.getBottom() <= memo.getNoteTextView().getTop());
        }
        for (String theme : new String[] { "White", "Sepia", "Gray", "Paper", "Black", "Night", "Comic", "Audio" }) {
            memo.applyTheme(theme, PapyrusBook.Orientation.PORTRAIT);
            for (UIButton button : new UIButton[] { memo.getDoneButton(), memo.getDeleteButton() }) {
                float title = Color.luminance(button.getTitleColorForState(0));
                float back = Color.luminance(button.getBackgroundImageForState(0).getBitmap().getPixel(0, 0));
                assertTrue(theme + " " + button.getTag(), (Math.max(title, back) + 0.05f) / (Math.min(title, back) + 0.05f) >= 3);
            }
        }
        assertNotEquals(memo.getDoneButton().getBackgroundImageForState(0).getBitmap().getPixel(0, 0),
                memo.getDeleteButton().getBackgroundImageForState(0).getBitmap().getPixel(0, 0));
    }
}
