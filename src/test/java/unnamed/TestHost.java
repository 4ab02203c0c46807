package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game in MicroEmulator's headless device, in this JVM. start() runs what Main.run does up to
 * the first screen, and frame() is one turn of Main's loop, so a test steps the game itself.
 * The tests' /settings (src/test/resources) is the shipped one without the server URLs and the
 * online switch, so the offline jobs meet no sign-in; AccountTest puts them in the record store.
 */
final class TestHost {

    static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    /** App properties: the game.jad that the README's start command hands to MicroEmulator. */
    static final Properties PROPS = new Properties();
    /** Every URL the game handed to platformRequest. */
    static final Vector REQUESTS = new Vector();
    static RecordStoreManager rms = new MemoryRecordStoreManager();

    private TestHost() {
    }

    /** The emulated device and record stores, without the game. */
    static void device() throws Exception {
        try (InputStream jad = new FileInputStream("game.jad")) {
            PROPS.load(jad);
        }
        EmulatorContext context = new EmulatorContext() {
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return DISPLAY;
            }

            public InputMethod getDeviceInputMethod() {
                return im;
            }

            public DeviceDisplay getDeviceDisplay() {
                return dd;
            }

            public FontManager getDeviceFontManager() {
                return fm;
            }

            public InputStream getResourceAsStream(String name) {
                return TestHost.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                REQUESTS.addElement(url);
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, TestHost.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return rms;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return PROPS.getProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return TestHost.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext c) {
            }

            public void destroyMIDletContext(MIDletContext c) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                REQUESTS.addElement(url);
                return false;
            }
        });
    }

    /** The MIDlet and its canvas made current, then GameController.initGame() as Main.run does. */
    static void start() throws Exception {
        device();
        Main midlet = new Main();
        MIDletBridge.setCurrentMIDlet(midlet);
        Main.gameCanvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(Main.gameCanvas);
        GameController.initGame();
        frame();
    }

    /** One turn of Main's game loop. */
    static void frame() {
        GameController.update();
        Main.gameCanvas.redraw();
        GameController.flushFrameAndResume();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    /** Waits until MicroEmulator's event thread has delivered the input posted so far. */
    static void sync() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            Display.getDisplay(Main.instance).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            while (!ran[0]) {
                done.wait(5000);
            }
        }
    }

    /** A key press and release, each delivered and then seen by one frame. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        sync();
        frame();
        display().keyReleased(code);
        sync();
        frame();
    }

    /** A tap at canvas coordinates, each half delivered and then seen by one frame. */
    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        sync();
        frame();
        display().pointerReleased(x, y);
        sync();
        frame();
    }

    /** Keys as the game reads them (GameController.pendingInput), then three frames. */
    static void input(int keys) {
        GameController.pendingInput = keys;
        frames(3);
    }
}
