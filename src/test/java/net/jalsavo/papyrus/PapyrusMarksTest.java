/*
 * Round-trip and colour tests for Papyrus marks. The first test builds one mark of each of seven
 * subclasses, each with shared fields from setBase plus fields of its own. It saves them through
 * one PapyrusBook and loads them through a second PapyrusBook on the same resource path, so only
 * what went through storage reaches the assertions. findMark picks each loaded mark by exact
 * class, so the test does not depend on the order loadMarks returns. The second test checks
 * PapyrusHighlight's palette and how a colour index maps to a colour.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Marks saved by a book to Data/marks.xml and read back by another book on the same folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PapyrusMarksTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Sets the fields every mark shares. The marked time is a fixed instant plus the location, so
     * each mark's time is distinct and checkable; location 10 gives 1700000000010 ms.
     */
    private static void setBase(PapyrusMark mark, long location, String previewText) {
        mark.setLocation(location);
        mark.setLength(4);
        mark.setVolume(1000);
        mark.setMarkedTime(new Date(1700000000000L + location));
        mark.setPreviewText(previewText);
        mark.setSource("local");
    }

    /**
     * Compares getClass with ==, so a subclass of cls does not match. Throws AssertionError naming
     * the class when no mark of it was loaded.
     */
    private static <T> T findMark(ArrayList<PapyrusMark> marks, Class<T> cls) {
        for (PapyrusMark mark : marks) {
            if (mark.getClass() == cls) {
                return cls.cast(mark);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " loaded");
    }

    @Test
    public void everyMarkKindSurvivesSaveAndLoad() throws Exception {
        // A folder under the temporary root, so both books point at one fresh directory that the
        // rule deletes after the test.
        String resourcePath = new File(mFolder.getRoot(), "BK_0001").getAbsolutePath();
        PapyrusBook book = new PapyrusBook(resourcePath, false);

        PapyrusHighlight highlight = new PapyrusHighlight();
        setBase(highlight, 10, "highlighted");
        highlight.setColorIndex(3);
        highlight.setNoteText("a memo");

        PapyrusBookmark bookmark = new PapyrusBookmark();
        setBase(bookmark, 20, "page");

        PapyrusClipMark clip = new PapyrusClipMark();
        setBase(clip, 30, "clipped");
        clip.setIdentifier("section-1");

        PapyrusQuestionMark question = new PapyrusQuestionMark();
        setBase(question, 40, "question");
        question.setIdentifier("question-7");

        PapyrusObjectMark objectMark = new PapyrusObjectMark();
        // Object and group marks get an empty preview text; only their own fields are checked
        // after loading.
        setBase(objectMark, 50, "");
        objectMark.setIdentifier("choice-2");
        objectMark.setQuestion("q2");
        objectMark.setRightAnswer(true);
        HashMap<String, Object> state = new HashMap<String, Object>();
        state.put("selected", "yes");
        objectMark.setStateParamsForIdentifier(state, "choice-2");

        PapyrusGroupMark groupMark = new PapyrusGroupMark();
        setBase(groupMark, 60, "");
        groupMark.setGroup("group-a");
        groupMark.setQuestion("q3");

        PapyrusAudioMark audioMark = new PapyrusAudioMark();
        setBase(audioMark, 70, "Episode 1");

        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();
        marks.add(highlight);
        marks.add(bookmark);
        marks.add(clip);
        marks.add(question);
        marks.add(objectMark);
        marks.add(groupMark);
        marks.add(audioMark);
        book.setMarks(marks);
        book.saveMarks();

        // A new PapyrusBook on the same path holds nothing in memory from the first one, so its
        // marks can only come from what saveMarks wrote.
        PapyrusBook reopened = new PapyrusBook(resourcePath, false);
        reopened.loadMarks();
        ArrayList<PapyrusMark> loaded = reopened.getMarks();
        // Seven saved and seven loaded: no kind is dropped or duplicated.
        assertEquals(7, loaded.size());

        PapyrusHighlight h = findMark(loaded, PapyrusHighlight.class);
        assertEquals("highlight", h.getType());
        assertEquals(10, h.getLocation());
        assertEquals(4, h.getLength());
        assertEquals(1000, h.getVolume());
        // 1700000000000 plus location 10, as setBase set it, so the time survives to the
        // millisecond.
        assertEquals(new Date(1700000000010L), h.getMarkedTime());
        assertEquals("highlighted", h.getPreviewText());
        assertEquals("local", h.getSource());
        assertEquals(3, h.getColorIndex());
        assertEquals("a memo", h.getNoteText());

        PapyrusBookmark b = findMark(loaded, PapyrusBookmark.class);
        assertEquals(20, b.getLocation());
        assertEquals("page", b.getPreviewText());

        assertEquals("section-1", findMark(loaded, PapyrusClipMark.class).getIdentifier());
        assertEquals("question-7", findMark(loaded, PapyrusQuestionMark.class).getIdentifier());

        PapyrusObjectMark o = findMark(loaded, PapyrusObjectMark.class);
        assertEquals("choice-2", o.getIdentifier());
        assertEquals("q2", o.getQuestion());
        assertTrue(o.isRightAnswer());
        assertEquals("yes", o.getStateParamsForIdentifier("choice-2").get("selected"));

        PapyrusGroupMark g = findMark(loaded, PapyrusGroupMark.class);
        assertEquals("group-a", g.getGroup());
        assertEquals("q3", g.getQuestion());
        // setRightAnswer was never called on the group mark, so it loads as false.
        assertFalse(g.isRightAnswer());

        PapyrusAudioMark a = findMark(loaded, PapyrusAudioMark.class);
        assertEquals(70, a.getLocation());

        // The books' own lookups find the reloaded section and input marks by identifier.
        assertEquals("section-1", reopened.getClipMarkForIdentifier("section-1").getIdentifier());
        // The group mark was given a group but no identifier, yet this lookup finds it by the
        // group value "group-a".
        assertTrue(reopened.getInputMarkForIdentifier("group-a") instanceof PapyrusGroupMark);
    }

    @Test
    public void highlightColourFollowsItsIndexAndOnlyTheLastIsTheUnderline() {
        int[] colors = PapyrusHighlight.getAvailableColors();
        // The selection menu offers six colours; the sixth is drawn as an underline, which
        // PapyrusHighlightView recognises as opaque red.
        assertEquals(6, colors.length);
        int underline = Color.argb(255, 255, 0, 0);
        // Index 5 is the last of the six entries.
        assertEquals(underline, colors[5]);

        PapyrusHighlight highlight = new PapyrusHighlight();
        // Each index from 0 to 5 must give back the palette entry with the same index.
        for (int index = 0; index < colors.length; index++) {
            highlight.setColorIndex(index);
            assertEquals(colors[index], highlight.getColor());
            // Indices 0 to 4 are checked to differ from red, so index 5 is the only underline
            // colour.
            if (index < 5) {
                assertTrue(colors[index] != underline);
            }
        }

        // A new highlight has the first colour and an empty memo, so the marks list shows it as a
        // plain highlight.
        PapyrusHighlight fresh = new PapyrusHighlight();
        assertEquals(colors[0], fresh.getColor());
        // getNoteText is non-null on a new highlight, since length() is called on it directly.
        assertEquals(0, fresh.getNoteText().length());
    }
}
