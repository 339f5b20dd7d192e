/*
 * Builds a one-frame sheet in the layout MakeResources writes: a frame count, then x, y, width and
 * height as shorts per frame, then the PNG atlas. It checks where drawFrame puts that frame under
 * four transforms, and measures strings with the shipped digit font.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** SpriteSheet: where each transform puts a frame, and the digit font. */
public class SpriteSheetTest extends OnDevice {

    @Test
    public void transformsMirrorTheFrameAroundTheNamedCorner() throws Exception {
        // A 3x2 blue frame with one red pixel at its top-left, so the red pixel shows how each
        // transform flips the frame.
        BufferedImage atlas = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 3; x++) {
            atlas.setRGB(x, 0, 0x0000FF);
            atlas.setRGB(x, 1, 0x0000FF);
        }
        atlas.setRGB(0, 0, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(atlas, "png", png);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(3);
        out.writeShort(2);
        out.write(png.toByteArray());
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data.toByteArray(), true);

        // the frame's red corner and its area for transforms 0..3 drawn at (5, 5)
        int[][] expected = { { 5, 5, 5, 5 }, { 4, 5, 2, 5 }, { 5, 4, 5, 3 }, { 4, 4, 2, 3 } };
        // Rows are {red x, red y, box left, box top}. For transform 3 the box spans x 2 to 4 and y
        // 3 to 4, ending at the draw point (5, 5), and red lands at (4, 4), flipped on both axes.
        for (int t = 0; t < 4; t++) {
            Image image = Image.createImage(10, 10);
            sheet.drawFrame(image.getGraphics(), 0, 5, 5, t);
            int[] rgb = new int[100];
            image.getRGB(rgb, 0, 10, 0, 0, 10, 10);
            int painted = 0;
            for (int i = 0; i < 100; i++) {
                if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                    painted++;
                    int x = i % 10, y = i / 10;
                    assertEquals("transform " + t, true, x >= expected[t][2] && x < expected[t][2] + 3
                            && y >= expected[t][3] && y < expected[t][3] + 2);
                }
            }
            assertEquals("transform " + t, 6, painted);
            assertEquals("transform " + t, 0xFF0000, rgb[expected[t][1] * 10 + expected[t][0]] & 0xFFFFFF);
        }
    }

    @Test
    public void digitFontMeasuresItsCharactersAndSkipsOthers() throws Exception {
        SpriteSheet digits = new SpriteSheet();
        digits.loadFont(SpriteSheet.readBytes("/newdigi.GT"), "0123456789:", true);
        assertEquals(7, digits.measureWidth("0"));
        // Three digits at 7 px each plus the colon's width, with no gap added; the 'a' in the next
        // check is not in the font and adds nothing.
        assertEquals(3 * 7 + digits.measureWidth(":"), digits.measureWidth("12:3"));
        assertEquals(7, digits.measureWidth("1a"));
    }
}
