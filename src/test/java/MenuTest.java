/*
 * Drives the game's menu through the emulator with key presses and taps, reading the canvas's
 * fields and the record store to check the results. Each test starts a fresh run that has reached
 * the menu and destroys it afterwards. Screen 2 is the menu, 9 the theme picker and 10 help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 (main menu and exit), 10 (themes), 11 (help and about) and 12 (store link). */
public class MenuTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator().toMenu();
    }

    @After
    public void stop() {
        e.destroy();
    }

    @Test
    public void itemsByKeysAndTaps() {
        e.key(Emulator.DOWN);
        e.key(Emulator.DOWN);
        assertEquals(2, e.field("menuSelection"));
        // From item 2, three UPs reach 1, then 0, then wrap to 5; the DOWN after them returns to
        // 0, which is play.
        e.key(Emulator.UP);
        e.key(Emulator.UP);
        e.key(Emulator.UP);
        assertEquals("wraps to the last item", 5, e.field("menuSelection"));
        e.key(Emulator.DOWN);
        e.key(Emulator.LEFT_SOFT);
        assertEquals("play opens the mode menu", 1, e.field("mode"));
        e.key(Emulator.RIGHT_SOFT);
        assertEquals(0, e.field("mode"));
        e.tapItem(0);
        assertEquals(1, e.field("mode"));
        assertEquals(2, e.screen());
    }

    @Test
    public void exitEndsTheMidlet() {
        // The bottom-right corner of the 320x240 screen; the test passes when the running MIDlet
        // is no longer the one that was started.
        e.tap(300, 232);
        assertNotSame(e.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void storeLinkAsksThePlatformToOpenTheStore() {
        e.tapItem(2);
        assertEquals(1, e.requests.size());
        assertTrue(e.requests.get(0), e.requests.get(0).startsWith("http://www.getjar.com/"));
        assertEquals(2, e.screen());
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        e.tapItem(3);
        assertEquals(10, e.screen());
        e.paint();
        // Two paints in a row must leave the offset larger, so help scrolls as it is drawn.
        int offset = (Integer) e.suiteStatic("GameAssets", "scrollOffset");
        e.paint();
        assertTrue("help scrolls", (Integer) e.suiteStatic("GameAssets", "scrollOffset") > offset);
        assertTrue(((String[]) Emulator.get(e.game(), "wrappedHelp")).length > 3);
        e.key(Emulator.RIGHT_SOFT);
        assertEquals(2, e.screen());

        e.tapItem(4);
        e.paint();
        String about = String.join("\n", (String[]) Emulator.get(e.game(), "aboutLines"));
        assertTrue(about, about.contains("Version 1.1.1"));
        e.tap(300, 232);
        assertEquals(2, e.screen());
    }

    @Test
    public void themeChosenByKeysAndTapsIsSaved() throws Exception {
        e.tapItem(1);
        assertEquals(9, e.screen());
        e.key(Emulator.RIGHT);
        assertEquals(1, e.field("theme"));
        // Byte 3 of record 1 in the themevalue store holds the chosen theme, written as soon as
        // the choice changes.
        assertEquals(1, RecordStore.openRecordStore("themevalue", false).getRecord(1)[3]);
        e.key(Emulator.LEFT);
        e.key(Emulator.LEFT);
        assertEquals("wraps to the last theme", 2, e.field("theme"));
        // A tap at the left of the picker chooses theme 0.
        e.tap(100, 120);
        assertEquals(0, e.field("theme"));
        e.key(Emulator.LEFT_SOFT); // done
        assertEquals("done keeps the theme chosen", 0, e.field("theme"));
        assertEquals(0, RecordStore.openRecordStore("themevalue", false).getRecord(1)[3]);
        assertEquals(2, e.screen());
    }
}
