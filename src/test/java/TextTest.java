import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** StringTable, GlyphFont and TextRenderer on the shipped data. */
public class TextTest extends OnDevice {

    @Test
    public void stringTableReadsAShortFileAndAnswersNullPastTheEnd() {
        StringTable shortTable = new StringTable("/short.bin");
        assertEquals("ab", shortTable.getString(0));
        assertEquals("a missing string is empty", "", shortTable.getString(2));
        assertNull(shortTable.getString(3));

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
            highest = Math.max(highest, font.offsetX[i]);
        }
        assertEquals(tallest, font.lineHeight);
        assertEquals(highest, font.baseline);
        assertTrue(font.baseline > 0 && font.baseline < font.lineHeight);
        assertTrue("the space has an advance", font.advanceWidth[((Integer) font.charIndex.get(new Character(' ')))] > 0);
    }

    @Test
    public void rendererMeasuresWrapsAndSkipsUnknownCharacters() {
        GlyphFont font = new GlyphFont("/lang_RU/fontSize_12/TMFont");
        TextRenderer text = new TextRenderer();
        int a = font.advanceWidth[((Integer) font.charIndex.get(new Character('a')))];
        assertEquals(2 * a, text.measureWidth("a\u00e9a"));
        text.enableLetterSpacing(1);
        assertEquals(2 * a + 2, text.measureWidth("aa"));
        assertEquals(font.lineHeight, text.getHeight());

        assertArrayEquals(new String[0], text.wrapText(null, 100));
        assertArrayEquals(new String[] { "short" }, text.wrapText("short", 100));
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

        Image image = Image.createImage(40, 40);
        text.drawAligned(image.getGraphics(), "H", 10, 12, 0);
        int[] rgb = new int[40 * 40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        int top = 40;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                top = Math.min(top, i / 40);
            }
        }
        assertTrue("drawn from its top at y: " + top, top >= 12 && top < 12 + font.baseline);
    }
}
