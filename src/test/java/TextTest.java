/*
 * Checks the text classes on the shipped resources with the OnDevice emulator running. It covers
 * StringTable lookups inside and past its table, GlyphFont metrics against its per-glyph arrays,
 * and TextRenderer's measuring, wrapping and anchored drawing. The ink helper draws "H" at (20,
 * 20) on a white 40x40 image and returns the box of non-white pixels, which the anchor test
 * compares with that point.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** StringTable, GlyphFont and TextRenderer on the shipped data. */
public class TextTest extends OnDevice {

    @Test
    public void stringTableReadsAShortFileAndAnswersNullPastTheEnd() {
        assertEquals("a path with no folder", "ab", new StringTable("short.bin").getString(0));
        StringTable shortTable = new StringTable("/short.bin");
        assertEquals("ab", shortTable.getString(0));
        // An empty entry and one past the end differ: index 2 gives an empty string and index 3
        // gives null.
        assertEquals("a missing string is empty", "", shortTable.getString(2));
        assertNull(shortTable.getString(3));

        // MakeResources writes 41 strings, indexes 0 to 40, so 41 is just past the end; index 33
        // is the about text with its X.X.X marker.
        StringTable table = new StringTable("/lang_RU/text_RU.bin");
        assertEquals("Play", table.getString(1));
        assertTrue(table.getString(33).contains("X.X.X"));
        assertNull(table.getString(41));
    }

    @Test
    public void fontMetricsComeFromTheGlyphs() {
        GlyphFont font = new GlyphFont("/lang_RU/fontSize_16/TMFont");
        int tallest = 0;
        int highest = 0;
        for (int i = 0; i < font.glyphHeight.length; i++) {
            tallest = Math.max(tallest, font.glyphHeight[i]);
            highest = Math.max(highest, font.offsetY[i]);
        }
        assertEquals(tallest, font.lineHeight);
        assertEquals(highest, font.baseline);
        assertTrue(font.baseline > 0 && font.baseline < font.lineHeight);
        assertTrue("the space has an advance", font.advanceWidth[((Integer) font.charIndex.get(new Character(' ')))] > 0);
    }

    @Test(timeout = 20000)
    public void rendererMeasuresWrapsAndSkipsUnknownCharacters() {
        GlyphFont font = new GlyphFont("/lang_RU/fontSize_12/TMFont");
        TextRenderer text = new TextRenderer();
        int a = font.advanceWidth[((Integer) font.charIndex.get(new Character('a')))];
        // é is not in the font, so "aéa" measures as two a's. With letter spacing 1, "aa" gains 2
        // px, so the spacing follows every character, the last one included.
        assertEquals(2 * a, text.measureWidth("a\u00e9a"));
        text.enableLetterSpacing(1);
        assertEquals(2 * a + 2, text.measureWidth("aa"));
        assertEquals(font.lineHeight, text.getHeight());

        assertArrayEquals(new String[0], text.wrapText(null, 100));
        assertArrayEquals(new String[] { "short" }, text.wrapText("short", 100));
        // This width breaks inside "three", so whole words must move to later lines; each line
        // fits, and rejoining them gives the words back in order.
        String[] lines = text.wrapText("one two three four five six seven", text.measureWidth("one two th"));
        assertTrue(lines.length > 2);
        StringBuffer words = new StringBuffer();
        for (String line : lines) {
            assertTrue(line, text.measureWidth(line) <= text.measureWidth("one two th"));
            words.append(line).append(' ');
        }
        assertEquals("one two three four five six seven", words.toString().replaceAll(" +", " ").trim());
        assertArrayEquals("a new line ends a line", new String[] { "first line", "second line", "end" },
                text.wrapText("first line\\nsecond line\\nend", text.measureWidth("second line")));
        // At 1 px even one character is too wide, so each goes on its own line; the test's 20 s
        // timeout stops it if wrapping never ends.
        assertArrayEquals("a character wider than the line", new String[] { "a", "b" }, text.wrapText("ab", 1));

        int top = ink(text, 0)[1];
        assertTrue("drawn from its top at y: " + top, top >= 20 && top < 20 + font.baseline);
    }

    @Test
    public void anchorsPlaceTheText() {
        GlyphFont font = new GlyphFont("/lang_RU/fontSize_16/TMFont");
        TextRenderer text = new TextRenderer();
        int[] left = ink(text, Graphics.LEFT | Graphics.TOP);
        assertTrue("left from x: " + left[0], left[0] >= 20 && left[0] < 23);
        assertTrue("top from y: " + left[1], left[1] >= 20 && left[1] < 20 + font.baseline);
        int[] centred = ink(text, Graphics.HCENTER | Graphics.TOP);
        assertTrue("centred on x", Math.abs(centred[0] + centred[2] - 40) <= 2);
        int[] right = ink(text, Graphics.RIGHT | Graphics.TOP);
        assertTrue("right of x", right[2] < 20 && right[2] >= 17);
        int[] baseline = ink(text, Graphics.LEFT | Graphics.BASELINE);
        assertEquals("H sits on the baseline", 19, baseline[3]);
        int[] bottom = ink(text, Graphics.LEFT | Graphics.BOTTOM);
        assertTrue("above the bottom at y: " + bottom[3], bottom[3] < 20 && bottom[3] >= 20 - font.lineHeight / 2);
        int[] middle = ink(text, Graphics.LEFT | Graphics.VCENTER);
        assertTrue("across y", middle[1] < 20 && middle[3] > 20);
    }

    /** The box {left, top, right, bottom} that "H" inks when drawn at (20, 20). */
    private static int[] ink(TextRenderer text, int anchor) {
        Image image = Image.createImage(40, 40);
        text.drawAligned(image.getGraphics(), "H", 20, 20, anchor);
        int[] rgb = new int[40 * 40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        // Starts from an empty box, with left and top past the image and right and bottom at -1;
        // that box is returned as is when nothing is inked.
        int[] box = { 40, 40, -1, -1 };
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                box[0] = Math.min(box[0], i % 40);
                box[1] = Math.min(box[1], i / 40);
                box[2] = Math.max(box[2], i % 40);
                box[3] = Math.max(box[3], i / 40);
            }
        }
        return box;
    }
}
