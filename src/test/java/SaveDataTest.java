/*
 * Calls SaveData's static methods by reflection, then starts another emulator on the first one's
 * stores to check what lasts over a restart. The last run starts the example MIDlet, so the values
 * are read without the game having loaded its stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SaveData's rules, through the class as the suite loads it, and read back after a restart. */
public class SaveDataTest {

    /**
     * Resolves SaveData in the given emulator's suite on each call, so calls on a restarted
     * emulator go to the class that emulator loaded.
     */
    private static Object call(Emulator e, String method, Object... args) {
        return Emulator.call(e.suiteClass("SaveData"), method, args);
    }

    @Test
    public void firstTimeIsAlwaysKeptThenOnlyALowerOne() {
        Emulator e = new Emulator();
        call(e, "saveHighScore", 3, 120, "");
        assertEquals((short) 120, call(e, "getHighScore", 3));
        // 130 is above the kept 120 and is ignored; 95 is below it and replaces it.
        call(e, "saveHighScore", 3, 130, "");
        assertEquals("a higher time is not kept", (short) 120, call(e, "getHighScore", 3));
        call(e, "saveHighScore", 3, 95, "");
        e.destroy();

        Emulator restarted = new Emulator("GameMidlet", e.stores());
        assertEquals((short) 95, call(restarted, "getHighScore", 3));
        assertEquals("no time yet", (short) 0, call(restarted, "getHighScore", 4));
        restarted.destroy();
    }

    @Test
    public void locksAndThemeReadBack() {
        Emulator e = new Emulator();
        assertFalse((Boolean) call(e, "isLevelUnlocked", 7));
        call(e, "unlockLevel", 7, true);
        call(e, "saveThemeValue", 0, 2);
        // Saved as 0 and read back, then overwritten with 1, the value the example run must see.
        call(e, "saveThemeSetting", 0, 0);
        assertEquals("the setting given is kept", 0, call(e, "getThemeSetting", 0));
        call(e, "saveThemeSetting", 0, 1);
        e.destroy();

        Emulator restarted = new Emulator("GameMidlet", e.stores());
        assertTrue("level 1 is always open", (Boolean) call(restarted, "isLevelUnlocked", 0));
        assertTrue((Boolean) call(restarted, "isLevelUnlocked", 7));
        assertFalse((Boolean) call(restarted, "isLevelUnlocked", 8));
        assertEquals(2, call(restarted, "getThemeValue", 0));
        restarted.destroy();

        Emulator noGame = new Emulator("com.elmerio.promotion.PromotionExample", e.stores());
        assertEquals("read before the game loads the stores", 2, call(noGame, "getThemeValue", 0));
        assertEquals(1, call(noGame, "getThemeSetting", 0));
        noGame.destroy();
    }
}
