import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GlyphFont — a bitmap font read from a binary glyph-metrics file and the
 * "TMFont.png" atlas image stored in the same resource directory.
 *
 * Binary file layout  (all multi-byte values are big-endian, as read by DataInputStream):
 * <pre>
 *  ┌─ HEADER ──────────────────────────────────────────────────────┐
 *  │  2 bytes: version                                             │
 *  │  2 bytes: glyphCount (total number of glyphs to follow)       │
 *  ├─ PER-GLYPH RECORD  (repeated glyphCount times) ──────────────┤
 *  │  4 bytes: codePoint                                           │
 *  │  2 bytes: srcX       (pixel X of glyph top-left in atlas)     │
 *  │  2 bytes: srcY       (pixel Y of glyph top-left in atlas)     │
 *  │  2 bytes: width      (glyph cell width in pixels)             │
 *  │  2 bytes: height     (glyph cell height in pixels)            │
 *  │  2 bytes: offsetX    (added to x when drawing)                │
 *  │  2 bytes: offsetY    (height above the baseline)              │
 *  │  2 bytes: advanceWidth                                        │
 *  └───────────────────────────────────────────────────────────────┘
 * </pre>
 * Total per glyph = 4 + 7×2 = 18 bytes.
 */
public class GlyphFont {

    // ── Header ────────────────────────────────────────────────────────────────
    public short version;       // format version
    private short glyphCount;     // total glyphs in this file

    // ── Per-glyph metric arrays (indexed by glyph record number) ─────────────
    private int[]   codePoints;    // character code for each glyph
    private short[] srcX, srcY;    // top-left pixel in the atlas image
    public short[] glyphWidth;       // glyph cell width  (pixels)
    public short[] glyphHeight;      // glyph cell height (pixels)
    private short[] offsetX;       // draw offset added to x when placing the glyph
    public short[] offsetY;        // height above the baseline
    public short[] advanceWidth;
    public int     lineHeight;       // tallest glyph cell: the distance between lines
    public int     baseline;         // greatest height above the baseline (offsetY)
    public int     currentBaseline;  // baseline of the text being drawn; drawText resets it

    // ── Runtime lookup & image state ──────────────────────────────────────────
    public  Hashtable charIndex;     // Character -> Integer(glyph record index)
    public  Image     fontImage;     // atlas image loaded for this font
    public  Image     fontAtlas;     // image drawn by drawGlyph; set to fontImage
    private Vector    loadedImages;  // all atlas Images loaded for this font
    private Vector    loadedPaths;   // resource paths for each loaded atlas

    private String path;           // resource path passed to constructor
    static  GlyphFont instance;    // last instance built from a resource path

    // =========================================================================
    // Constructor
    //   path  : resource path to the glyph-metrics binary file
    // =========================================================================
    public GlyphFont(String path) {
        loadedImages = new Vector();
        loadedPaths  = new Vector();
        // Every path-based constructor replaces instance; the no-argument constructor leaves it
        // and every field untouched.
        instance     = this;
        this.path    = path;

        charIndex = new Hashtable();

        DataInputStream  d = null;
        InputStream      r = null;

        // dirPath: resource directory prefix used to locate the atlas image
        String dirPath = this.path.substring(0, path.lastIndexOf('/'));

        // Open input stream on the font-metrics binary
        String resPath = this.path;
        r = getClass().getResourceAsStream(resPath);
        d = new DataInputStream(r);

        // If the file ends early, the arrays stay allocated with the remaining entries zero,
        // charIndex holds only the glyphs read so far, and no atlas is loaded.
        try {
            // ── Parse file header ─────────────────────────────────────────────
            version    = d.readShort();   // Format version
            // glyphCount is signed, so a stored count above 32767 reads as negative and the array
            // allocations below throw NegativeArraySizeException, which the IOException handler
            // does not catch.
            glyphCount = d.readShort();   // Total number of glyph records

            // Allocate per-glyph metric arrays
            codePoints   = new int[glyphCount];
            srcX         = new short[glyphCount];
            srcY         = new short[glyphCount];
            glyphWidth   = new short[glyphCount];
            glyphHeight  = new short[glyphCount];
            offsetX      = new short[glyphCount];
            offsetY      = new short[glyphCount];
            advanceWidth = new short[glyphCount];

            // ── Read one 18-byte record per glyph ─────────────────────────────
            for (int i = 0; i < glyphCount; i++) {
                codePoints[i]   = d.readInt();    // 4 B — character code
                // Only the low 16 bits of the code point form the key, so two records whose codes
                // share those bits map to one Character, and the later record wins in charIndex.
                Character ch    = new Character((char)codePoints[i]);
                srcX[i]         = d.readShort();  // 2 B — X in atlas
                srcY[i]         = d.readShort();  // 2 B — Y in atlas
                glyphWidth[i]   = d.readShort();  // 2 B — cell width
                glyphHeight[i]  = d.readShort();  // 2 B — cell height
                offsetX[i]      = d.readShort();  // 2 B — offset added to x
                offsetY[i]      = d.readShort();  // 2 B — height above the baseline
                advanceWidth[i] = d.readShort();  // 2 B
                lineHeight      = Math.max(lineHeight, glyphHeight[i]);
                baseline        = Math.max(baseline, offsetY[i]);

                // Index: char -> record position
                charIndex.put(ch, new Integer(i));
            }

            // ── Load atlas image ──────────────────────────────────────────────
            // The atlas sits in the same directory as the metrics file
            fontImage = loadImage(dirPath + "/TMFont.png");
            // drawGlyph reads fontAtlas, not fontImage; here both refer to the same image, or both
            // are null.
            fontAtlas    = fontImage;
            // loadImage returns null on failure, so only a loaded atlas is recorded, and the two
            // vectors grow together, keeping the same index for an image and its path.
            if (fontImage != null) {
                loadedImages.addElement(fontImage);
                loadedPaths.addElement(dirPath + "/TMFont.png");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Always close streams
            try {
                d.close();
                if (r != null) r.close();
            } catch (IOException e) { }
        }
    }

    public GlyphFont() {}

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Internal helper — single-step image load, returns {@code null} on failure.
     */
    private static Image loadImage(String path) {
        // Any exception from createImage, including a missing resource, is swallowed here and
        // turns into a null return.
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Draw a single glyph onto the Graphics context.
     *
     * The glyph's region of the atlas is drawn at
     * (x + offsetX[glyphIndex], y).
     */
    public final void drawGlyph(Graphics g, int glyphIndex, int x, int y) {
        // offsetX shifts the glyph horizontally; offsetY and advanceWidth play no part in
        // drawing. For srcX=10, srcY=0, 8x12, offsetX=2, x=40, the cell (10,0)-(18,12)
        // lands at (42, y).
        g.drawRegion(
            fontAtlas,           // atlas image
            srcX[glyphIndex],    // src X
            srcY[glyphIndex],    // src Y
            glyphWidth[glyphIndex],  // src width
            glyphHeight[glyphIndex], // src height
            0,                   // transform (none)
            x + offsetX[glyphIndex],
            y,
            0                    // anchor
        );
    }

    // =========================================================================
    // Arctangent approximation
    // =========================================================================

    private static double atanSeries(double x) {
        // Rational approximation whose result is an odd function of x (z = x squared); it is used
        // only for |x| up to tan(pi/8), about 0.4142, which atanReduce guarantees.
        double z = x * x;
        return ((((z * 16.15364129822302 + 268.42548195503974) * z
                    + 1153.029351540485) * z + 1780.406316433197) * z
                    + 896.7859740366387)
            / (((((z + 58.95697050844462) * z + 536.2653740312153) * z
                    + 1666.7838148816338) * z + 2079.33497444541) * z
                    + 896.7859740366387) * x;
    }

    /**
     * Brings x >= 0 into the series range: below 0.4142 directly, above 2.4142 via atan(x) = pi/2
     * - atan(1/x), otherwise via atan(x) = pi/4 + atan((x-1)/(x+1)). At x = 1 the middle branch
     * gives pi/4 + atan(0) = pi/4.
     */
    private static double atanReduce(double x) {
        final double SQRT2_MINUS_1 = 0.41421356237309503;
        final double SQRT2_PLUS_1  = 2.414213562373095;
        final double PI_OVER_2     = 1.5707963267948966;
        final double PI_OVER_4     = 0.7853981633974483;

        if (x < SQRT2_MINUS_1) return atanSeries(x);
        if (x > SQRT2_PLUS_1)  return PI_OVER_2 - atanSeries(1.0 / x);
        return PI_OVER_4 + atanSeries((x - 1.0) / (x + 1.0));
    }

    /**
     * Uses atan(-x) = -atan(x). Zero falls to the else branch and yields 0; positive infinity
     * gives pi/2 - atanSeries(0) = pi/2.
     */
    public static double atan(double x) {
        if (x > 0) return  atanReduce(x);
        else       return -atanReduce(-x);
    }
}
