/*
 * Each test starts a fresh emulator at the timed mode's level-set choice and drives the game by
 * taps and keys, reading its screen number, fields and record stores. As asserted here, 3 is the
 * level map, 6 a puzzle in play, 7 failure, 8 completion and 12 the solution replay. The pause
 * menu and the level-set choice both report 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 7 and 9: the timed game, its puzzles, pause, solution and the locked level set. */
public class TimedGameTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator().toMenu();
        e.tapItem(0); // play
        e.tapItem(0); // timed
    }

    @After
    public void stop() {
        e.destroy();
    }

    /**
     * Levels up to 25 are in the first set and the rest in the second; the two screen checks make
     * a locked level fail here.
     */
    private void openLevel(int level) {
        e.tapItem(level <= 25 ? 0 : 1);
        assertEquals(3, e.screen());
        e.tapLevel(level);
        assertEquals(6, e.screen());
    }

    @Test
    public void levelPickedOnTheMapIsSolvedByTapsThenTheNextByKeys() throws Exception {
        e.tapItem(0); // levels 1-25
        e.tapLevel(2);
        assertEquals("a locked level does not open", 3, e.screen());
        e.tapLevel(1);
        assertEquals(6, e.screen());
        e.tapSolutionInASecond();
        assertTrue("completed", e.waitScreen(8, 2));
        e.paint();
        assertTrue("best time saved", RecordStore.openRecordStore("HighScores", false).getRecord(1)[1] >= 1);
        assertEquals("next level unlocked", 1, RecordStore.openRecordStore("Levellock", false).getRecord(2)[0]);

        e.key(Emulator.LEFT_SOFT); // next
        assertEquals(6, e.screen());
        e.keySolution(0);
        assertTrue("completed by keys", e.waitScreen(8, 2));
        assertEquals(1, RecordStore.openRecordStore("Levellock", false).getRecord(3)[0]);
    }

    @Test
    public void mapKeysFollowTheSpiralOverTheUnlockedLevels() {
        // Index 0 is always open, so indexes 0 to 6 are open after this loop.
        for (int level = 1; level <= 6; level++) {
            Emulator.call(e.suiteClass("SaveData"), "unlockLevel", level, true);
        }
        e.tapItem(0);
        e.paint();
        assertEquals("the cursor starts on the last level open", 6, e.field("cursorLevel"));
        // Trace: UP twice goes 6, 5, 4, LEFT goes to 3, RIGHT goes back to 4 and a second RIGHT
        // stays there. DOWN goes 5, 6 and then stays on 6, never moving onto a locked level.
        int[] keys = { Emulator.UP, Emulator.UP, Emulator.LEFT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN,
                Emulator.DOWN, Emulator.DOWN };
        int[] levels = { 5, 4, 3, 4, 4, 5, 6, 6 };
        for (int i = 0; i < keys.length; i++) {
            e.key(keys[i]);
            assertEquals("key " + i, levels[i], e.field("cursorLevel"));
        }
        e.key(Emulator.FIRE);
        assertEquals(6, e.screen());
        assertEquals(6, e.suiteStatic("PuzzleCanvas", "currentLevel"));
    }

    @Test
    public void wrongLinkFlashesRedThenFails() throws Exception {
        openLevel(1);
        // Taps the start of the solution, then the puzzle's last node, a link the test expects to
        // be wrong.
        int[][] path = GameAssets.pathCoords[0];
        e.tapSolution(0, 1);
        int[] far = Emulator.node(0, path.length - 1);
        e.tap(far[0], far[1]);
        boolean red = false;
        // The flash is brief, so up to four paints 60 ms apart look for the red before the failure
        // screen replaces it.
        for (int i = 0; i < 4 && !red; i++) {
            for (int pixel : e.paint()) {
                red |= pixel == 0xFFFF3B3B;
            }
            Thread.sleep(60);
        }
        assertTrue("the wrong link flashes red", red);
        assertTrue("failed", e.waitScreen(7, 2));
        e.key(Emulator.RIGHT_SOFT); // retry
        assertEquals(6, e.screen());
        assertEquals(0, ((int[]) Emulator.get(e.game(), "pathLength"))[0]);
    }

    @Test
    public void pauseAndResumeKeepTheTimePlayed() throws Exception {
        openLevel(1);
        // Waiting just over a second makes at least one whole second count before the pause.
        Thread.sleep(1100);
        e.tap(20, 232); // pause
        assertEquals(2, e.screen());
        assertEquals(2, e.field("mode"));
        e.key(Emulator.FIRE); // resume
        assertEquals(6, e.screen());
        e.tapSolution(0, 99);
        assertTrue(e.waitScreen(8, 2));
        assertTrue("time before the pause counts", e.field("elapsedTime") >= 1);
    }

    @Test
    public void solutionReplaysThePuzzleThenReturns() throws Exception {
        openLevel(1);
        e.key(Emulator.LEFT_SOFT); // pause
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE); // solution
        assertEquals(12, e.screen());
        int nodes = GameAssets.pathCoords[0].length;
        int shown = 0;
        // Paints every 60 ms for at most 100 rounds while screen 12 shows, keeping the highest
        // demoStep, which must reach the node count before play returns.
        for (int i = 0; i < 100 && e.screen() == 12; i++) {
            e.paint();
            shown = Math.max(shown, e.field("demoStep"));
            Thread.sleep(60);
        }
        assertEquals(6, e.screen());
        assertTrue("replayed node by node", shown >= nodes);
    }

    @Test
    public void secondLevelSetIsLockedUntilLevel25IsDone() throws Exception {
        e.paint();
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        assertEquals(2, e.screen());
        e.tapItem(1);
        assertEquals("locked", 2, e.screen());
        int[] screen = e.paint();
        // Samples inside the lock sign on the second set's item; 0xC0C0C0 is the lock colour
        // MakeResources gives frame 52.
        assertEquals("lock sign", 0xFFC0C0C0, screen[(120 - 20 + 30 + 4) * 320 + 160 + 53 + 2]);

        // Index 24 is level 25, so the test can open it directly and finish it to open the second
        // set.
        Emulator.call(e.suiteClass("SaveData"), "unlockLevel", 24, true);
        openLevel(25);
        e.tapSolution(0, 99);
        assertTrue(e.waitScreen(8, 2));
        e.key(Emulator.LEFT_SOFT); // next: level 26
        e.key(Emulator.LEFT_SOFT); // pause
        e.tapItem(2); // level map
        assertEquals(3, e.screen());
        e.key(Emulator.RIGHT_SOFT); // back to the level sets
        e.tapItem(1);
        assertEquals(3, e.screen());
        assertEquals(1, e.suiteStatic("PuzzleCanvas", "levelSet"));
        assertFalse((Boolean) Emulator.call(e.suiteClass("SaveData"), "isLevelUnlocked", 27));
    }
}
