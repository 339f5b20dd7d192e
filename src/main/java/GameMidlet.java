import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one PuzzleCanvas loads everything and runs the game thread.
 */
public final class GameMidlet extends MIDlet {

    private PuzzleCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume; making the canvas only when none exists keeps the
        // single canvas.
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
