/*
 * Each test opens survival from a fresh emulator's menu and reads the game's fields by reflection.
 * Solving a puzzle carries the time left into the next one. Forcing the countdown to zero shows
 * screen 7 with the levels passed, which retry sets back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 8: survival against a countdown. */
public class SurvivalTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator().toMenu();
        e.tapItem(0); // play
        e.tapItem(1); // survival
        assertEquals(6, e.screen());
    }

    @After
    public void stop() {
        e.destroy();
    }

    @Test
    public void timeLeftCarriesOverToTheNextPuzzle() throws Exception {
        assertEquals("20 s a puzzle with a pointer", 20, e.field("timeLimit"));
        e.tapSolution(0, 99);
        assertTrue(e.waitScreen(8, 2));
        e.paint();
        int left = e.field("remainingTime");
        // Solving took under 5 s, so between 16 and 20 of the 20 s remain.
        assertTrue(left > 15 && left <= 20);
        e.key(Emulator.LEFT_SOFT); // next
        assertEquals(6, e.screen());
        e.paint();
        // Example: 18 s left gives a total of 38 for the next puzzle.
        assertEquals(20 + left, e.field("totalTime"));
        assertFalse("no level unlocked in survival",
                (Boolean) Emulator.call(e.suiteClass("SaveData"), "isLevelUnlocked", 1));
    }

    @Test
    public void timeUpEndsItWithTheLevelsPassed() throws Exception {
        e.tapSolution(0, 99);
        assertTrue(e.waitScreen(8, 2));
        e.key(Emulator.LEFT_SOFT); // next
        // With the time left emptied, waiting just over a second lets the next paint find the
        // countdown over.
        Emulator.set(e.game(), "timeLimit", 1);
        Emulator.set(e.game(), "remainingTime", 0);
        Thread.sleep(1100);
        e.paint();
        assertEquals(7, e.screen());
        assertTrue((Boolean) Emulator.get(e.game(), "timeUp"));
        assertEquals("levels passed", 1, e.suiteStatic("PuzzleCanvas", "currentLevel"));
        e.key(Emulator.RIGHT_SOFT); // again
        assertEquals(6, e.screen());
        assertEquals(0, e.suiteStatic("PuzzleCanvas", "currentLevel"));
    }
}
