/*
 * Feeds each microedition.platform value to PlatformDetector.initialize on the game canvas of the
 * emulator that OnDevice starts for the class. It then checks the platform name left in a static
 * field and the soft-key codes reported.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** PlatformDetector: the platform found and the soft keys it falls back to. */
public class PlatformDetectorTest extends OnDevice {

    @AfterClass
    public static void clearPlatform() {
        System.clearProperty("microedition.platform");
    }

    /**
     * Null clears the property instead of setting it, which is how the no-platform case is tested;
     * initialize runs again on every call.
     */
    private static String detect(String platformProperty) {
        if (platformProperty == null) {
            System.clearProperty("microedition.platform");
        } else {
            System.setProperty("microedition.platform", platformProperty);
        }
        PlatformDetector.initialize((Canvas) e.game());
        return PlatformDetector.platform;
    }

    @Test
    public void unknownPhonesAndTheNamedVendorsFallBackToTheCommonSoftKeys() {
        Canvas canvas = (Canvas) e.game();
        for (String property : new String[] { null, "Nokia6300", "SonyEricssonK800i" }) {
            String platform = detect(property);
            assertEquals(property == null ? "NA" : property.startsWith("Nokia") ? "nokia" : "SE", platform);
            assertEquals(platform, -6, PlatformDetector.getLeftSoftKeyCode(canvas));
            assertEquals(platform, -7, PlatformDetector.getRightSoftKeyCode(canvas));
        }
    }
}
