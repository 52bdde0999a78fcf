import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator in the test's JVM with no window: the 240x320 phone the game runs on, as Headless sets it up. */
final class Phone {
    static final String DEVICE = "device/240x320.xml";

    final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    final Common common;

    Phone() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DEVICE, J2SEDevice.class));
    }

    /** Starts WMIDlet the way the phone does. */
    void start() {
        common.initParams(new ArrayList<>(List.of("--appclassloader", "system", "WMIDlet")),
                new DeviceEntry("240x320", null, DEVICE, true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** The game's canvas: the display's current screen. */
    static GameScreen screen() {
        return (GameScreen) display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key down for a few frames, as a thumb does, then lets it go. */
    void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(250);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Holds a key down for the given time, then lets it go; the press and the release each last two of
     * the game's frames at least, so that a frame sees them.
     */
    static void hold(int key, int ms) throws InterruptedException {
        int pressed = GameScreen.animFrame;
        display().keyPressed(key);
        Thread.sleep(ms);
        waitFor("a frame to see the key", 2, () -> framesSince(pressed) >= 2);
        int released = GameScreen.animFrame;
        display().keyReleased(key);
        waitFor("a frame to see the release", 2, () -> framesSince(released) >= 2);
    }

    /** Frames the game has run since its frame counter (which wraps after 10000) showed the given one. */
    private static int framesSince(int frame) {
        return Math.floorMod(GameScreen.animFrame - frame, 10001);
    }

    /**
     * Presses a key until the game shows the state, again if a press was not taken: a busy machine
     * paints slower than a thumb, and a transition drops the keys pressed during it.
     */
    void pressUntil(int key, String what, BooleanSupplier state) throws InterruptedException {
        for (int i = 0; i < 10 && !state.getAsBoolean(); i++) {
            press(key);
            reaches(state, 2000);
        }
        waitFor(what, 1, state);
    }

    /** Taps the screen at (x, y) for a few frames. */
    void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(250);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** Waits up to the given seconds for the game to reach a state. */
    static void waitFor(String what, int seconds, BooleanSupplier state) throws InterruptedException {
        if (!reaches(state, seconds * 1000L)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Whether the game reaches the state within the given milliseconds. */
    private static boolean reaches(BooleanSupplier state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!state.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** A field of GameScreen, private ones too: static, or of the running screen. */
    static Object field(String name) {
        return field(GameScreen.class, name);
    }

    /** A field of a game class, private ones too: static, or of the running screen. */
    static Object field(Class<?> type, String name) {
        try {
            Field f = declared(type, name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : screen());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of the running screen, for a state its keys don't reach. */
    static void setField(String name, Object value) {
        try {
            declared(GameScreen.class, name).set(screen(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Saves the phone's screen as a PNG, to look at. */
    void save(String path) throws java.io.IOException {
        javax.imageio.ImageIO.write((java.awt.image.BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(),
                "png", new java.io.File(path));
    }

    /** The colour of a pixel of the phone's screen. */
    int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }
}
