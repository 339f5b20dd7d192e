/*
 * Each test runs the game twice, the second emulator started on the first one's record stores. The
 * first test checks the start screens: 0, then 1, then 9 (theme picker) on a new save, and 1 then
 * 2 (menu) afterwards. The second test plays level 1 in theme 1 and checks that the theme, a best
 * time and the next level's lock last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1 (start) and job 14 (saves last between runs). */
public class StartTest {

    @Test
    public void logoThenSplashThenThemePickerOnFirstRunAndMenuAfterwards() throws Exception {
        Emulator first = new Emulator();
        assertEquals(0, first.screen());
        assertTrue("splash", first.waitScreen(1, 5));
        assertTrue("theme picker", first.waitScreen(9, 5));
        RecordStore flag = RecordStore.openRecordStore("setthemevalue", false);
        assertEquals(1, flag.getRecord(1)[3]);
        first.destroy();

        Emulator second = new Emulator("GameMidlet", first.stores());
        assertTrue("splash", second.waitScreen(1, 5));
        assertTrue("menu", second.waitScreen(2, 5));
        second.destroy();
    }

    @Test
    public void themeBestTimeAndUnlockedLevelLastOverARestart() throws Exception {
        Emulator first = new Emulator();
        assertTrue(first.waitScreen(9, 10));
        first.key(Emulator.RIGHT); // theme 1
        first.key(Emulator.LEFT_SOFT);
        first.key(Emulator.FIRE); // play
        first.key(Emulator.FIRE); // timed
        first.key(Emulator.FIRE); // levels 1-25
        first.paint();
        first.key(Emulator.FIRE); // level 1
        first.tapSolutionInASecond();
        assertTrue("completed", first.waitScreen(8, 2));
        first.destroy();

        Emulator second = new Emulator("GameMidlet", first.stores());
        second.toMenu();
        // Pixel (5, 5) has the colour MakeResources gives sprite frame 4, the theme 1 background.
        assertEquals("theme 1 background", 0xFF2E0E0E, second.paint()[5 * 320 + 5]);
        Class<?> save = second.suiteClass("SaveData");
        assertTrue((Short) Emulator.call(save, "getHighScore", 0) >= 1);
        assertTrue((Boolean) Emulator.call(save, "isLevelUnlocked", 1));
        second.destroy();
    }
}
