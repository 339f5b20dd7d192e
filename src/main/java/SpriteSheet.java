import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one atlas image, read from a .GT file: a 2-byte frame count, then x, y, width
 * and height of each frame (2 bytes each, big-endian), then the PNG atlas itself. Loaded with
 * loadFont, the frames are the glyphs of the given characters, in order.
 */
final class SpriteSheet {

    // drawFrame transforms 0..3: as is, mirrored left-right, mirrored top-bottom, both
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    private Image atlas;
    private short[] frameX, frameY, frameW, frameH;
    private String chars = "";

    static byte[] readBytes(String resourcePath) throws IOException {
        InputStream in = SpriteSheet.class.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IOException(resourcePath);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Reads the frame table; createImage decodes the atlas that follows it (every caller asks for
     * it).
     */
    void load(byte[] data, boolean createImage) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The count is a signed 16-bit value, so a table holds at most 32767 frames.
        int count = in.readShort();
        frameX = new short[count];
        frameY = new short[count];
        frameW = new short[count];
        frameH = new short[count];
        for (int i = 0; i < count; i++) {
            frameX[i] = in.readShort();
            frameY[i] = in.readShort();
            frameW[i] = in.readShort();
            frameH[i] = in.readShort();
        }
        // The PNG starts right after the 2-byte count and 8 bytes per frame. For example, 3 frames
        // put it at offset 26.
        int offset = 2 + count * 8;
        if (createImage) {
            atlas = Image.createImage(data, offset, data.length - offset);
        }
    }

    void loadFont(byte[] data, String chars, boolean createImage) throws IOException {
        // Character i of chars is drawn with frame i. A character listed twice always uses its
        // first frame, because lookups use indexOf.
        this.chars = chars;
        load(data, createImage);
    }

    /**
     * Transform 0 puts the frame's top-left at (x, y), 1 mirrors it left-right with its top-right
     * there, 2 mirrors it top-bottom with its bottom-left there, 3 does both with its bottom-right
     * there.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        // Mirrored transforms treat (x, y) as the right or bottom edge, so the top-left moves back
        // by the frame size. For example, width 10 at x 50 with transform 1 draws from x 40.
        int left = (transform & 1) != 0 ? x - frameW[frame] : x;
        int top = (transform & 2) != 0 ? y - frameH[frame] : y;
        g.drawRegion(atlas, frameX[frame], frameY[frame], frameW[frame], frameH[frame],
                TRANSFORMS[transform], left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Unlike drawFrame, no transform is applied and the anchor goes to drawRegion unchanged.
     */
    void drawFrameAlt(Graphics g, int frame, int x, int y, int anchor) {
        g.drawRegion(atlas, frameX[frame], frameY[frame], frameW[frame], frameH[frame],
                Sprite.TRANS_NONE, x, y, anchor);
    }

    int frameWidth(int frame) {
        return frameW[frame];
    }

    int frameHeight(int frame) {
        return frameH[frame];
    }

    /**
     * Draws the string from its top-left at (x, y) (every caller passes anchor 0); characters
     * that have no frame are skipped.
     */
    void drawAligned(Graphics g, String s, int x, int y, int anchor) {
        for (int i = 0; i < s.length(); i++) {
            // This is -1 for a character not in chars, and for every character after plain load,
            // which leaves chars empty.
            int frame = chars.indexOf(s.charAt(i));
            if (frame >= 0) {
                drawFrameAlt(g, frame, x, y, anchor);
                x += frameW[frame];
            }
        }
    }

    /**
     * Adds the same frames drawAligned draws, so the result equals how far drawAligned moves x.
     */
    int measureWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int frame = chars.indexOf(s.charAt(i));
            if (frame >= 0) {
                width += frameW[frame];
            }
        }
        return width;
    }
}
