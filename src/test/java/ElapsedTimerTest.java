/*
 * Sets a timer's start relative to the current clock by reflection, then checks one update's
 * reading for a start under a minute back and for one that wraps through the hour.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ElapsedTimer's reading across a minute and across the hour. */
public class ElapsedTimerTest {

    /** A timer whose start is set to the given second and minute of the hour. */
    private static ElapsedTimer startedAt(int second, int minute) {
        ElapsedTimer timer = new ElapsedTimer();
        timer.update();
        Emulator.set(timer, "startSeconds", second);
        Emulator.set(timer, "startMinutes", minute);
        Emulator.set(timer, "secondsUntilMinute", 60 - second);
        return timer;
    }

    @Test
    public void readsAcrossAMinuteAndAcrossTheHour() throws Exception {
        // Skips seconds 58 and 59 so that second + 1 stays below 60 and both reads fall in the
        // same minute.
        while (System.currentTimeMillis() / 1000 % 60 >= 58) {
            Thread.sleep(100);
        }
        long now = System.currentTimeMillis();
        int second = (int) (now / 1000 % 60);
        int minute = (int) (now / 60000 % 60);

        // At minute 30, second 20, a start at 29:21 is 59 seconds back, and a start at 31:00 is 59
        // minutes 20 seconds back.
        ElapsedTimer acrossAMinute = startedAt(second + 1, (minute + 59) % 60);
        acrossAMinute.update();
        assertEquals(59, acrossAMinute.elapsedSeconds);
        assertEquals(0, acrossAMinute.elapsedMinutes);

        ElapsedTimer acrossTheHour = startedAt(0, (minute + 1) % 60);
        acrossTheHour.update();
        assertEquals(second, acrossTheHour.elapsedSeconds);
        assertEquals(59, acrossTheHour.elapsedMinutes);
    }
}
