import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the placeholder pictures (flat fills),
 * the sprite sheet, the digit font and the two text fonts rendered from DejaVu Sans, and the
 * string table. Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {

    static final String OUT = "src/main/resources/";
    /**
     * Fonts are read from this DejaVu folder. Font.createFont throws where the files are not
     * there.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

    // Sprite frames of newgtgt.GT: frame, width, height, colour, and where given the side of the
    // square at the frame's top-left that is filled (the rest is transparent); frames not listed
    // are 1x1
    static final int[][] FRAMES = {
        { 0, 160, 30, 0x0E2A33 }, { 1, 160, 90, 0x0B2229 }, // theme 0 background
        { 2, 160, 30, 0x1F2A0D }, { 3, 160, 90, 0x19220A }, // theme 2 background
        { 4, 160, 30, 0x2E0E0E }, { 5, 160, 90, 0x250B0B }, // theme 1 background
        { 6, 88, 20, 0x1A5566 }, { 13, 88, 20, 0x1A5566 }, { 22, 88, 20, 0x6A2020 }, // menu items
        { 7, 94, 36, 0x2C8FA8 }, { 14, 94, 36, 0x2C8FA8 }, { 15, 94, 36, 0x2C8FA8 }, // highlights
        { 25, 94, 36, 0xA83A3A }, { 24, 94, 36, 0x8AA83A },
        { 8, 104, 40, 0x144450 }, { 9, 154, 40, 0x144450 }, { 34, 154, 40, 0x501818 }, // headers
        { 35, 104, 40, 0x3A4A14 }, { 36, 154, 40, 0x3A4A14 },
        { 18, 26, 26, 0x2C6B7D }, { 67, 26, 26, 0x7D2C2C }, { 69, 26, 26, 0x5E7D2C }, // nodes
        // visited; 19 and 20 are also the emblem's parts, which make the theme tabs' 180-px row
        { 20, 60, 68, 0x5FD0F0, 26 }, { 19, 60, 68, 0xF06060, 26 }, { 21, 26, 26, 0xC8F060 },
        { 75, 26, 26, 0x3AA0BC }, { 76, 26, 26, 0xBC3A3A }, { 77, 26, 26, 0x9CBC3A }, // unlocked
        { 23, 26, 26, 0xE0C040 }, // map cursor, theme 2 menu item
        { 33, 34, 34, 0xE8F8FF }, { 57, 34, 34, 0xFFE8E8 }, { 56, 34, 34, 0xF4FFE0 }, // markers
        { 26, 60, 68, 0x1A7E98 }, { 27, 60, 68, 0x912A2A }, { 28, 60, 68, 0x75912A }, // theme tabs
        { 29, 60, 68, 0x3A4A14 }, // theme 2 emblem centre
        { 31, 16, 16, 0xFFFFFF }, { 32, 16, 16, 0xFFD040 }, // board cursor
        { 46, 60, 24, 0x144450 }, { 47, 60, 24, 0x501818 }, { 48, 60, 24, 0x3A4A14 }, // corners
        { 52, 16, 16, 0xC0C0C0 }, // lock
        { 74, 48, 17, 0x1F6070 }, { 72, 48, 17, 0x702020 }, { 71, 48, 17, 0x506A1C }, // soft keys
        { 73, 48, 17, 0x909090 }, // pressed soft key
    };

    // Placeholder pictures: path, width, height, colour
    static final Object[][] PICTURES = {
        { "twistlogo.png", 128, 64, 0x606060 }, { "splash.png", 320, 240, 0x101820 },
        { "up.png", 16, 16, 0xC0C0C0 },
        { "twistcanvas/banner.png", 240, 160, 0x406080 }, { "twistcanvas/no_ad_screen.png", 240, 160, 0x608040 },
        { "twistcanvas/like.png", 60, 30, 0x3050A0 }, { "twistcanvas/likeon.png", 60, 30, 0x5070C0 },
        { "twistcanvas/exit.png", 60, 30, 0xA03030 }, { "twistcanvas/exiton.png", 60, 30, 0xC05050 },
        { "twistcanvas/normal_button.png", 60, 30, 0x808080 }, { "twistcanvas/selected_button.png", 60, 30, 0xB0B0B0 },
        { "twistcanvas/buy_text.png", 40, 10, 0x202020 }, { "twistcanvas/skip_text.png", 40, 10, 0x202020 },
    };

    // The string table; \\n stands for a line break in the about text
    static final String[] STRINGS = {
        "",
        "Play", "Themes", "Store", "Help", "About", "More games",
        "Timed", "Survival",
        "Resume", "Solution", "Level map", "Menu",
        "Levels 1-25", "Levels 26-50",
        "Menu", "Choose levels",
        "Wrong link!", "Time is up!",
        "",
        "Level", "Retry", "Time", "s", "Map", "Completed", "Best",
        "You have finished all the levels!", "Next", "Time left ", "Choose a theme", "Done",
        "Draw every link of the figure in one unbroken chain. Tap the nodes one after another, or"
            + " move the cursor with the arrow keys and press FIRE on each node.",
        "One stroke puzzle\\n\\nVersion X.X.X\\n\\nDraw every figure without lifting your finger."
            + "\\n\\nThank you for playing!",
        "Each link can be drawn only once, and a wrong link ends the puzzle. Timed: solve the 50"
            + " levels as fast as you can; levels 26 to 50 open when level 25 is done. Survival:"
            + " solve as many puzzles as you can before the countdown ends; the time left is"
            + " carried over to the next puzzle.",
        "Start", "Exit", "Back", "Pause", "Levels 1-25", "Levels 26-50",
    };

    public static void main(String[] args) throws Exception {
        // Placeholder pictures are opaque RGB flat fills at the listed size.
        for (Object[] p : PICTURES) {
            BufferedImage image = new BufferedImage((Integer) p[1], (Integer) p[2], BufferedImage.TYPE_INT_RGB);
            fill(image, 0, 0, image.getWidth(), image.getHeight(), (Integer) p[3]);
            write(OUT + p[0], png(image));
        }
        writeSprites();
        Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans-Bold.ttf"));
        Font plain = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans.ttf"));
        // Digits use the bold face at 11 pt. writeDigits then forces the ten digit cells to 7 px.
        writeDigits(bold.deriveFont(11f));
        String ascii = "";
        for (char c = ' '; c <= '~'; c++) {
            ascii += c;
        }
        writeFont(plain.deriveFont(16f), ascii, OUT + "lang_RU/fontSize_16/");
        writeFont(plain.deriveFont(12f), ascii, OUT + "lang_RU/fontSize_12/");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // String indices are positions in STRINGS, so inserting an entry shifts every later index
        // the game reads (1 is Play, 33 the about text). Each string is a big-endian short byte
        // length, then its UTF-8 bytes.
        out.writeShort(STRINGS.length);
        for (String s : STRINGS) {
            byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(utf8.length);
            out.write(utf8);
        }
        write(OUT + "lang_RU/text_RU.bin", bytes.toByteArray());
    }

    // newgtgt.GT: frames 0..80 side by side in rows of an atlas, each a flat fill
    static void writeSprites() throws IOException {
        // Frames 0..80. Any frame not in FRAMES stays 1x1 opaque black with a fill side of 1. A
        // frame listed twice takes its last entry.
        int[][] size = new int[81][];
        for (int i = 0; i < size.length; i++) {
            size[i] = new int[] { 1, 1, 0x000000, 1 };
        }
        for (int[] f : FRAMES) {
            // Without a fifth value, the fill side is the larger side, so the fill covers the
            // whole frame.
            size[f[0]] = new int[] { f[1], f[2], f[3], f.length > 4 ? f[4] : Math.max(f[1], f[2]) };
        }
        // Rows are 320 wide. Frames 0 (160x30) and 1 (160x90) share the first row, 90 high, so
        // frame 2 starts at y 90.
        int[][] rect = layout(size, 320);
        // The atlas is ARGB, so whatever no fill covers stays transparent. The last rectangle's
        // total holds the full height.
        BufferedImage atlas = new BufferedImage(320, rect[rect.length - 1][4], BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < size.length; i++) {
            // The fill is cut to the square's side within the frame. Frames 19 and 20 get a 26x26
            // coloured corner and the rest is transparent.
            fill(atlas, rect[i][0], rect[i][1], Math.min(rect[i][2], size[i][3]),
                    Math.min(rect[i][3], size[i][3]), size[i][2]);
        }
        write(OUT + "newgtgt.GT", sheet(rect, png(atlas)));
    }

    // newdigi.GT: the glyphs of "0123456789:", light on transparent; drawTimers lays the clock
    // out for digits 7 px wide
    static void writeDigits(Font font) throws IOException {
        String chars = "0123456789:";
        int[][] size = cells(metrics(font), chars);
        // Only the ten digits are forced to 7 px, and ':' keeps its advance. A wider glyph is cut
        // off by the clip in glyphs.
        for (int i = 0; i < 10; i++) {
            size[i][0] = 7;
        }
        // 256 must match the atlas width that glyphs uses.
        int[][] rect = layout(size, 256);
        BufferedImage atlas = glyphs(font, chars, rect);
        write(OUT + "newdigi.GT", sheet(rect, png(atlas)));
    }

    // TMFont in GlyphFont's layout, and its atlas TMFont.png
    static void writeFont(Font font, String chars, String dir) throws IOException {
        FontMetrics metrics = metrics(font);
        int[][] rect = layout(cells(metrics, chars), 256);
        write(dir + "TMFont.png", png(glyphs(font, chars, rect)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: a leading 1, then the glyph count. Each glyph follows as its code point as an
        // int, its atlas rectangle, x shift, offsetY and advance.
        out.writeShort(1);
        out.writeShort(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            out.writeInt(chars.charAt(i));
            out.writeShort(rect[i][0]);
            out.writeShort(rect[i][1]);
            out.writeShort(rect[i][2]);
            out.writeShort(rect[i][3]);
            out.writeShort(0); // x shift
            // Every glyph gets the same offsetY, so GlyphFont's baseline equals the ascent, and it
            // stays below lineHeight whenever the descent is above 0.
            out.writeShort(metrics.getAscent()); // height above the baseline
            out.writeShort(rect[i][2]); // advance
        }
        write(dir + "TMFont", bytes.toByteArray());
    }

    // A glyph cell for each character: its advance wide, the font's ascent and descent tall
    static int[][] cells(FontMetrics metrics, String chars) {
        // All cells are the same height, ascent plus descent. So every glyph in a font is as tall
        // as the line.
        int[][] size = new int[chars.length()][];
        for (int i = 0; i < size.length; i++) {
            size[i] = new int[] { metrics.charWidth(chars.charAt(i)), metrics.getAscent() + metrics.getDescent() };
        }
        return size;
    }

    // Places the sizes in rows of the given width: {x, y, w, h, total height so far}
    static int[][] layout(int[][] size, int width) {
        // Items go left to right, and a new row starts when the next one would pass the width. An
        // item wider than the row still gets a row of its own and overflows it.
        int[][] rect = new int[size.length][];
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < size.length; i++) {
            if (x + size[i][0] > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            rect[i] = new int[] { x, y, size[i][0], size[i][1], 0 };
            x += size[i][0];
            rowHeight = Math.max(rowHeight, size[i][1]);
            // Running total height. The last item's value is the whole atlas height, because its
            // row's height is already the maximum.
            rect[i][4] = y + rowHeight;
        }
        return rect;
    }

    static byte[] sheet(int[][] rect, byte[] png) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: frame count, then x, y, w and h for each frame as big-endian shorts, then the
        // PNG. This is the same layout SpriteSheetTest builds by hand.
        out.writeShort(rect.length);
        for (int[] r : rect) {
            for (int k = 0; k < 4; k++) {
                out.writeShort(r[k]);
            }
        }
        out.write(png);
        return bytes.toByteArray();
    }

    static BufferedImage glyphs(Font font, String chars, int[][] rect) {
        BufferedImage atlas = new BufferedImage(256, rect[rect.length - 1][4], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        // Light glyphs on a transparent atlas. With antialiasing, the edges get partial alpha.
        g.setColor(new Color(0xF4F4F4));
        for (int i = 0; i < chars.length(); i++) {
            // The clip keeps a glyph wider than its cell, such as a digit forced to 7 px, out of
            // the next cell.
            g.setClip(rect[i][0], rect[i][1], rect[i][2], rect[i][3]);
            // drawString's y is the baseline, so adding the ascent puts the glyph's top at the
            // cell's top.
            g.drawString(chars.substring(i, i + 1), rect[i][0], rect[i][1] + g.getFontMetrics().getAscent());
        }
        g.dispose();
        return atlas;
    }

    static FontMetrics metrics(Font font) {
        // A 1x1 image only supplies a Graphics to read metrics from. Nothing is drawn.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setFont(font);
        return g.getFontMetrics();
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Forces full alpha, so fills are opaque even on ARGB atlases.
                image.setRGB(i, j, 0xFF000000 | rgb);
            }
        }
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException {
        // Creates folders such as twistcanvas and lang_RU/fontSize_16 before the file is written.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
