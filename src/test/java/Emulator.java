import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a MIDlet of the suite on MicroEmulator's device with no window, as its Headless launcher
 * does, with the record stores in memory; records the platform requests, and reaches into the
 * MIDlet's objects (loaded by the emulator's MIDlet class loader) by reflection.
 */
final class Emulator {

    final List<String> requests = new Vector<String>();
    final MIDlet midlet;
    private final Common common;

    /** Starts midletClass; a restart passes the record stores of the run before it. */
    Emulator(String midletClass, RecordStoreManager stores) {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the suite's class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning false tells the MIDlet it need not exit for the request to be handled.
                return false;
            }
        };
        common = new Common(context);
        // The 320x240 size matches paint() and the tap coordinates the tests use; "memory" keeps
        // record stores off disk.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320",
                "240", "--appclasspath", "target/classes", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                midletClass));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // Passing the previous run's stores keeps saved records across a restart.
        if (stores != null) {
            common.setRecordStoreManager(stores);
        }
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 5 s (250 × 20 ms) for the first screen.
        for (int i = 0; i < 250 && current() == null; i++) {
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    Emulator() {
        this("GameMidlet", null);
    }

    RecordStoreManager stores() {
        return common.getRecordStoreManager();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 2 s for a screen of the named class to be on display (setCurrent takes effect later). */
    Displayable waitCurrent(String simpleName) {
        for (int i = 0; i < 100 && (current() == null || !current().getClass().getSimpleName().equals(simpleName)); i++) {
            pause(20);
        }
        return current();
    }

    /** The game's canvas. */
    Object game() {
        return current();
    }

    /** Calls a method of the object (or of a class, for a static one) by name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Takes the first method with a matching name and argument count, checking
                // subclasses before superclasses. invoke unboxes the Integer arguments for int
                // parameters.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A class of the suite, as the emulator loaded it. */
    Class<?> suiteClass(String name) {
        try {
            // The suite's classes are loaded by the emulator's loader. Their objects and statics
            // are separate from the same-named classes loaded by the tests.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    int screen() {
        return field("screen");
    }

    /** An int field of the game's canvas. */
    int field(String name) {
        // Throws if the field is not an int.
        return (Integer) get(game(), name);
    }

    /**
     * Runs the call on the display's event thread, after the repaints and events before it, as the
     * device delivers keys, taps and paints.
     */
    private Object onEventThread(final Object target, final String name, final Object... args) {
        final Object[] result = new Object[1];
        final RuntimeException[] error = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = call(target, name, args);
                } catch (RuntimeException e) {
                    error[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run " + name);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error[0] != null) {
            throw error[0];
        }
        return result[0];
    }

    /** Presses a key on the screen as it is drawn now (layout and cursor are set by paint). */
    void key(int keyCode) {
        // Paints first so that layout and cursor fields set by paint are current before the key
        // arrives.
        paint();
        onEventThread(current(), "keyPressed", keyCode);
    }

    void tap(int x, int y) {
        paint();
        onEventThread(current(), "pointerPressed", x, y);
        // Each call waits for the one before it, so press and release arrive in order.
        onEventThread(current(), "pointerReleased", x, y);
    }

    /** What paint draws on the 320x240 screen, as ARGB pixels. */
    int[] paint() {
        Image image = Image.createImage(320, 240);
        // Paints onto an offscreen image, not the device screen.
        onEventThread(current(), "paint", image.getGraphics());
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    /** Waits for the game's screen, up to the given seconds. */
    boolean waitScreen(int screen, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
            if (screen() == screen) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    // Key codes of the emulator
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Taps menu item i of the menu on the screen. */
    void tapItem(int i) {
        paint();
        int layoutOffset = field("layoutOffset");
        int rowSpan = field("rowSpan");
        // Example: layoutOffset 40 and rowSpan 3 give y = 100 + 40 - 30 + 30i + 10 = 120 + 30i.
        // Items are 30 px apart, and the extra 10 px lands inside the item.
        tap(160, (240 - layoutOffset) / 2 + layoutOffset - rowSpan * 10 + i * 30 + 10);
    }

    /** Solves the current puzzle by taps in a second or more, so that its time is not 0. */
    void tapSolutionInASecond() throws InterruptedException {
        // pathCoords comes from the tests' own GameAssets; the changing currentPuzzle is read from
        // the suite's copy.
        int links = GameAssets.pathCoords[(Integer) suiteStatic("PuzzleCanvas", "currentPuzzle")].length - 1;
        tapSolution(0, links);
        // The pause before the last node makes the recorded time at least one second.
        Thread.sleep(1100);
        tapSolution(links, links + 1);
    }

    /** Moves the puzzle's cursor to each node of the current puzzle from `from` on and presses FIRE. */
    void keySolution(int from) {
        paint();
        int p = (Integer) suiteStatic("PuzzleCanvas", "currentPuzzle");
        for (int i = from; i < GameAssets.pathCoords[p].length; i++) {
            int[] target = GameAssets.pathCoords[p][i];
            // Moves along the column first, then the row: xPos is compared with target[1] and yPos
            // with target[0].
            while (field("xPos") != target[1]) {
                key(field("xPos") < target[1] ? RIGHT : LEFT);
            }
            while (field("yPos") != target[0]) {
                key(field("yPos") < target[0] ? DOWN : UP);
            }
            key(FIRE);
        }
    }

    /** Taps level (1..50) on the level map on the screen. */
    void tapLevel(int level) {
        paint();
        int[] tileX = (int[]) get(game(), "tileX");
        int[] tileY = (int[]) get(game(), "tileY");
        // tileX and tileY are indexed by the level number itself; the +26 and +19 offsets land the
        // tap inside the tile.
        tap(tileX[level] + 26, tileY[level] + 19);
    }

    /** Waits through the logo and the splash, and leaves the theme picker of a first run. */
    Emulator toMenu() throws InterruptedException {
        // A first run shows the theme picker (screen 9); otherwise the menu (screen 2) is
        // expected. LEFT_SOFT then leaves the picker.
        if (!waitScreen(9, 10) && screen() != 2) {
            throw new AssertionError("no theme picker or menu: screen " + screen());
        }
        if (screen() == 9) {
            key(LEFT_SOFT);
        }
        return this;
    }

    /** A static field of a suite class. */
    Object suiteStatic(String className, String field) {
        return get(suiteClass(className), field);
    }

    /** The board position of node i of puzzle p. */
    static int[] node(int p, int i) {
        int[] rowCol = GameAssets.pathCoords[p][i];
        // Column c maps to x 34 + 42c and row r to y 30 + 45r. For example, row 1, column 2 is
        // tapped at (118, 75).
        return new int[] { 34 + 42 * rowCol[1], 30 + 45 * rowCol[0] };
    }

    /** Taps the nodes of the game's current puzzle in order, from node `from` to the one before `to`. */
    void tapSolution(int from, int to) {
        paint();
        int p = (Integer) suiteStatic("PuzzleCanvas", "currentPuzzle");
        // Math.min clamps to, so tapSolution(links, links + 1) ends at the last node.
        for (int i = from; i < Math.min(to, GameAssets.pathCoords[p].length); i++) {
            int[] xy = node(p, i);
            tap(xy[0], xy[1]);
        }
    }

    void destroy() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // the run ends anyway
        }
    }
}
