/*
 * Tests the promotion page against a list server, run as a child JVM on a free local port named in
 * the promotion.server property, or with nothing listening there. The @After hook destroys the
 * emulator and any server. The first test loads the page again after the server exits, so it
 * passes only if the list and icons were kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import com.elmerio.promotion.ImageStore;

/** Job 13: more games, the promotion page against the stand-in and from its cache, and the example. */
public class PromotionTest {

    private Emulator e;
    private Process server;

    @After
    public void stop() {
        if (e != null) {
            e.destroy();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns that
     * number for the server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the server source file with the current JDK's java launcher, then tries to connect
     * every 100 ms, up to 300 times (about 30 s), returning on the first connection.
     */
    private void startServer(int port) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/PromotionServer.java", "" + port).inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no promotion server");
    }

    /** Opens more games from the main menu and waits for the page to load. */
    private Object openPage() throws Exception {
        e.tapItem(5);
        Object page = e.waitCurrent("PromotionPage");
        assertEquals("PromotionPage", page.getClass().getSimpleName());
        // Reads the page's loading flag by reflection every 50 ms, at most 200 times (10 s), and
        // returns even if the flag is still set then.
        for (int i = 0; i < 200 && (Boolean) Emulator.get(page, "loading"); i++) {
            Thread.sleep(50);
        }
        e.paint();
        return page;
    }

    @Test
    public void moreGamesListsTheServersGamesThenTheKeptListWithoutIt() throws Exception {
        int port = freePort();
        System.setProperty("promotion.server", "http://127.0.0.1:" + port);
        startServer(port);
        e = new Emulator().toMenu();
        Object game = e.game();
        Object page = openPage();
        String[] titles = (String[]) Emulator.get(page, "titles");
        // The server drops the game named by app_id and puts the asked category first, so One
        // Stroke is absent and the two other Puzzle titles lead.
        assertEquals("[Block Slide, Tile Twist, Star Runner, Solitaire Plus]", Arrays.toString(titles));
        assertNotNull(((Object[]) Emulator.get(page, "icons"))[0]);
        // DOWN selects Tile Twist, the second entry, and FIRE requests its link with app_store=3
        // added.
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        assertEquals(Arrays.asList("http://games.example/tile-twist?app_store=3"), e.requests);
        e.key(Emulator.RIGHT_SOFT);
        assertSame(game, e.waitCurrent("PuzzleCanvas"));

        server.destroy();
        server.waitFor();
        page = openPage();
        assertEquals(Arrays.toString(titles), Arrays.toString((String[]) Emulator.get(page, "titles")));
        assertNotNull(((Object[]) Emulator.get(page, "icons"))[3]);
        e.tap(300, 232); // back
        assertSame(game, e.waitCurrent("PuzzleCanvas"));
    }

    @Test
    public void withNoServerAndNothingKeptThePageIsEmpty() throws Exception {
        // Nothing listens on this free port, so loading fails; with nothing kept from an earlier
        // run, no titles are shown.
        System.setProperty("promotion.server", "http://127.0.0.1:" + freePort());
        e = new Emulator().toMenu();
        Object page = openPage();
        assertEquals(0, ((String[]) Emulator.get(page, "titles")).length);
        assertTrue(e.requests.isEmpty());
    }

    @Test
    public void exampleShowsTheEntryScreenThatOpensThePage() throws Exception {
        System.setProperty("promotion.server", "http://127.0.0.1:" + freePort());
        e = new Emulator("com.elmerio.promotion.PromotionExample", null);
        assertEquals("PromotionCanvas", e.waitCurrent("PromotionCanvas").getClass().getSimpleName());
        assertEquals(0xFFFFFFFF, e.paint()[120 * 320 + 160]);
        e.key(Emulator.FIRE);
        assertEquals("PromotionPage", e.waitCurrent("PromotionPage").getClass().getSimpleName());
    }

    @Test
    public void aKeptImageReadsBackInTheSizeAskedFor() throws Exception {
        e = new Emulator("com.elmerio.promotion.PromotionExample", null);
        int[] rgb = new int[30 * 20];
        // Each pixel is opaque and holds its own index, so any reordering, scaling or alpha change
        // breaks the comparison.
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0xFF000000 | i;
        }
        ImageStore store = new ImageStore();
        assertTrue(store.saveImage("icon", Image.createRGBImage(rgb, 30, 20, true)));
        int[] kept = new int[rgb.length];
        store.loadImage("icon", 30, 20).getRGB(kept, 0, 30, 0, 0, 30, 20);
        assertArrayEquals(rgb, kept);
    }
}
