/*
 * Checks the reader's pure rules under Robolectric with native graphics, so TextPaint measures
 * real glyph widths. The rules covered are BookData's page offsets, search and chapter lookup,
 * HtmlParser's parse-then-merge of segments, TextLayoutUtils' justification and direction marks,
 * and FontManager's folder scan. Each method builds its own input. The justification check first
 * sets BookActivity's static page paint and width, because justifyLines reads them.
 */
package com.zenlator.kitabi;

import static org.junit.Assert.*;

import android.text.*;
import android.text.style.*;

import app.ads.*;
import app.font.FontManager;
import com.zenlator.kitabi.BookModule.*;
import reader.HtmlSegment;
import search.SearchResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the reader's jobs rest on: offsets, search, chapter lookup, segment merging, justification, direction, font scans. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest {

    /**
     * Each string becomes a page and is also appended to the running text, so a page starts at the
     * summed lengths of the pages before it; "ad" counts two characters like any text.
     */
    static BookData book(String... pages) {
        BookData data = new BookData();
        for (String page : pages) {
            data.addPage(page);
            data.appendText(page);
        }
        return data;
    }

    @Test
    public void offsetsAndSearchCountTheAdPagesLikeTheBookText() {
        BookData data = book("First.\n", "ad", "Second one.\n", "ad", "Fin\n", "Next aaa.\n");
        // Pages 1 and 3 are ads; the others map back from their start offset, e.g. page 2 starts
        // at 7 + 2 = 9, after "First.\n" and "ad".
        for (int page : new int[]{0, 2, 4, 5}) assertEquals(page, data.pageForOffset(data.pageOffset(page)));
        assertEquals(2, data.pageForOffset(data.indexOfText("one")));
        ArrayList<SearchResult> found = data.search("Fin");
        // A result's page is a one-based string, so page index 4 reads "5".
        assertEquals("5", found.get(0).page);
        assertEquals("Fin\n", found.get(0).text);
        // "aaa" holds "aa" at two overlapping starts, so there are two results; the second still
        // reports "aaa.\n", from the start of that word rather than from the match.
        found = data.search("aa");
        assertEquals(2, found.size());
        assertEquals("aaa.\n", found.get(1).text);
        assertEquals(0, data.search("Omega").size());
        assertEquals(0, data.search("").size());
        // A match across a page break is reported on the page where it starts, with only that
        // page's part as its text.
        found = book("Start hel", "lo world.\n").search("hello");
        assertEquals("1", found.get(0).page);
        assertEquals("hel", found.get(0).text);
        // With no pages, no offset has a page.
        assertEquals(-1, new BookData().pageForOffset(0));
    }

    @Test
    public void chapterAtGivesTheChapterHoldingThePage() {
        BookData data = new BookData();
        assertNull(data.chapterAt(3));
        // Chapters A, B and C start at indexes 0, 5 and 10.
        for (int i = 0; i < 3; i++) data.addChapter(new NamedIndex("ABC".substring(i, i + 1), i * 5));
        String found = "";
        // The calls get page - 1, so the arguments run -1, 3, 4, 8, 9, 29: chapterAt(p) picks the
        // last chapter whose index is at most p + 1, which makes 4 give B and -1 give A.
        for (int page : new int[]{0, 4, 5, 9, 10, 30}) found += data.chapterAt(page - 1).getLabel();
        assertEquals("AABBCC", found);
    }

    @Test
    public void segmentsMergeByAlignWithLinksAndImagesApart() throws Exception {
        File html = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.html");
        Files.writeString(html.toPath(), "<div><a name=\"x\">One</a><p align=\"center\">Title</p><p>first</p><p></p>"
                + "<p>second <span style=\"color:red;\">red</span></p><p image=\"i.png\">&lt;&amp;image&amp;&gt;</p><p>last</p></div>");
        HtmlParser parser = new HtmlParser();
        ArrayList<String> seen = new ArrayList<>();
        for (Object o : parser.mergeSegmentsRight(parser.parseSegments(RuntimeEnvironment.getApplication(), html.getPath()))) {
            HtmlSegment s = (HtmlSegment) o;
            seen.add(s.align + "|" + s.linkText + s.image + "|" + s.html);
        }
        // Expected: an empty leading segment, the anchor as a link segment with text One, the
        // centred paragraph alone, the plain paragraphs merged with the empty one gone and the
        // span turned into a font tag, the image paragraph alone with its file, then the last
        // paragraph.
        assertEquals(Arrays.asList("right||", "right|One|", "center||<p align=\"center\">Title</p>",
                "right||<p>first</p><p>second </p><font  color=\"red\">red</font>",
                "right|i.png|<p image=\"i.png\">&lt;&amp;image&amp;&gt;</p>", "right||<p>last</p>"), seen);
        // a file that cannot be opened parses as an empty book
        AnimationUtil.activity = Robolectric.buildActivity(android.app.Activity.class).get();
        ArrayList none = parser.mergeSegmentsRight(parser.parseSegments(RuntimeEnvironment.getApplication(), html.getPath() + ".gone"));
        // One segment with empty html.
        assertEquals("1:", none.size() + ":" + ((HtmlSegment) none.get(0)).html);
    }

    @Test
    public void linesAreJustifiedButNotParagraphEndsNorAlignedText() throws Exception {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // pageWidth is private and static, hence reflection with a null target.
        BookActivity.setPagePaint(paint);
        Field width = BookActivity.class.getDeclaredField("pageWidth");
        width.setAccessible(true);
        width.setInt(null, 300);
        String words = "word ".repeat(40) + "end.\n";
        Spanned justified = (Spanned) TextLayoutUtils.justifyLines(words);
        ScaleXSpan[] widened = justified.getSpans(0, words.length(), ScaleXSpan.class);
        // More than 10 but fewer than 40 of the 40 spaces are widened by over 1, so some lines are
        // stretched and not all.
        assertTrue(widened.length > 10 && widened.length < 40 && widened[0].getScaleX() > 1);
        // Every span starts on a space, so gaps widen, never letters.
        for (ScaleXSpan span : widened) assertEquals(' ', words.charAt(justified.getSpanStart(span)));
        SpannableString aligned = new SpannableString(words);
        aligned.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, words.length(), 0);
        Spanned kept = (Spanned) TextLayoutUtils.justifyLines(aligned);
        // An AlignmentSpan over the text makes justifyLines leave it unstretched.
        assertEquals(0, kept.getSpans(0, words.length(), ScaleXSpan.class).length);
        assertEquals(0, TextLayoutUtils.justifyLines("").length());
    }

    @Test
    public void theFirstCharacterSetsTheDirection() {
        assertEquals("\u0627", TextLayoutUtils.wrapBidi("\u0627").toString());
        // Text that begins with a Latin letter gets a right-to-left and a left-to-right mark
        // before it and a right-to-left mark after it.
        assertEquals("\u200F\u200Ea\u0627\u200F", TextLayoutUtils.wrapBidi("a\u0627").toString());
        // The leading hair space from addHairSpaces is passed over, so the right-to-left letter
        // still decides and no marks are added.
        assertEquals("\u200A\u0627", TextLayoutUtils.wrapBidi(TextLayoutUtils.addHairSpaces("\u0627")).toString());
    }

    @Test
    public void aFontFolderThatCannotBeReadAddsNoFont() {
        FontManager fonts = FontManager.getInstance();
        fonts.init(RuntimeEnvironment.getApplication());
        int count = fonts.getFontNames().size();
        // listFiles returning null is how File reports a folder it cannot read; the count is taken
        // after init, so only the scan's effect is measured.
        fonts.scanDirectory(new File(RuntimeEnvironment.getApplication().getFilesDir().getPath()) {
            @Override
            public File[] listFiles() {
                return null;
            }
        });
        assertEquals(count, fonts.getFontNames().size());
    }
}
