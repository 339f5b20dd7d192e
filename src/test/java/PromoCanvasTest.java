/*
 * Configures PromoCanvas with a store address and the game canvas to return to, then checks its
 * painted buy button and its input. A lone release records no request, while a soft-key press and
 * release and a pointer press and release on the button record one each. A tap at the lower right
 * finishes it and shows the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 15: the buy screen of a build that is not the full version opens, buys and skips. */
public class PromoCanvasTest {

    @Test
    public void buyScreenAsksForTheStoreAndSkipShowsTheNextScreen() {
        Emulator e = new Emulator();
        Canvas game = (Canvas) e.game();
        PromoCanvas promo = new PromoCanvas(e.midlet);
        promo.configure(1, "http://store.example/buy", game);
        Image image = Image.createImage(320, 240);
        promo.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 220, 1, 1);
        assertEquals("buy button", 0xFF808080, pixel[0]);

        // Sent before any press, so an empty request list proves that a release alone does
        // nothing.
        promo.keyReleased(Emulator.LEFT_SOFT);
        assertTrue("a release without its press on this screen buys nothing", e.requests.isEmpty());
        promo.keyPressed(Emulator.LEFT_SOFT);
        promo.keyReleased(Emulator.LEFT_SOFT);
        promo.pointerPressed(10, 220);
        promo.pointerReleased(10, 220);
        assertEquals(Arrays.asList("http://store.example/buy", "http://store.example/buy"), e.requests);
        promo.pointerPressed(300, 220);
        promo.pointerReleased(300, 220);
        assertTrue(promo.isFinished());
        assertEquals(game, e.waitCurrent("PuzzleCanvas"));
        e.destroy();
    }
}
