import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests of classes that load or draw pictures, on the emulator's device. */
public abstract class OnDevice {

    static Emulator e;

    /**
     * One emulator serves every test in a subclass and is destroyed after the last of them.
     */
    @BeforeClass
    public static void device() {
        e = new Emulator();
    }

    @AfterClass
    public static void stop() {
        e.destroy();
    }
}
