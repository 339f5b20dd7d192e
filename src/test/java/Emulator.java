import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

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
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        common = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320",
                "240", "--appclasspath", "target/classes", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                midletClass));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        if (stores != null) {
            common.setRecordStoreManager(stores);
        }
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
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

    /** The game's canvas. */
    Object game() {
        return current();
    }

    /** Calls a method of the object (or of a class, for a static one) by name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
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
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    int screen() {
        return (Integer) get(game(), "screen");
    }

    void key(int keyCode) {
        call(current(), "keyPressed", keyCode);
    }

    void tap(int x, int y) {
        call(current(), "pointerPressed", x, y);
        call(current(), "pointerReleased", x, y);
    }

    /** What paint draws on the 320x240 screen, as ARGB pixels. */
    int[] paint() {
        Image image = Image.createImage(320, 240);
        call(current(), "paint", image.getGraphics());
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

    void destroy() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // the run ends anyway
        }
    }
}
