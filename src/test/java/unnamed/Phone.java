package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import java.awt.Graphics2D;
import java.lang.reflect.Field;


import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's headless device, set up as org.microemu.app.Headless does (RMS in memory, the
 * properties of test.jad), running GameMIDlet as the phone does; keys go to the screen as the phone's do.
 */
public class Phone {
    /**
     * Negative key codes as keyPressed receives them, apart from the positive Canvas.KEY_NUM codes
     * the tests also send.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Built by the first Phone only; every later Phone in the JVM shares it and its in-memory
     * record stores.
     */
    private static Common emulator;
    /**
     * The Phone whose MIDlet started last; start() destroys its MIDlet before starting a new one.
     */
    private static Phone running;

    public GameMIDlet midlet;
    public MIDletAccess access;
    private Recorder recorder;

    /** The screen's Graphics, keeping the strings drawn since the last mark(). */
    static class Recorder extends J2SEDisplayGraphics {
        /**
         * Appended only in the synchronized drawString; read and cleared under the recorder's
         * lock.
         */
        StringBuffer shown = new StringBuffer();

        Recorder(J2SEMutableImage image) {
            super(graphicsOf(image), image);
        }

        private static Graphics2D graphicsOf(J2SEMutableImage image) {
            Graphics2D g = (Graphics2D) image.getImage().getGraphics();
            // The image's Graphics starts with no clip; this gives it the bounds of the whole
            // image.
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            return g;
        }

        /**
         * Keeps every string, even one drawn off the visible area.
         */
        public synchronized void drawString(String text, int x, int y, int anchor) {
            shown.append(text);
            super.drawString(text, x, y, anchor);
        }
    }

    public Phone() throws Exception {
        // The emulator is set up once, so the one-time setup in Common runs only once per JVM.
        if (emulator == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Resources come from the test classpath.
                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                // Platform requests are always refused.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            emulator = new Common(context) {
                {
                    // Runs right after Common's constructor and before initParams, so the JAD
                    // properties are in place when the device starts.
                    jad.read(Phone.class.getResourceAsStream("/test.jad"));
                }
            };
            List params = new ArrayList();
            // Record stores live in memory, not on disk; they outlast a Phone, hence the delete
            // below.
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // a new phone has no saved record
        try {
            // Not-found is a RecordStoreException too, so a store that does not exist yet is
            // ignored.
            RecordStore.deleteRecordStore("LPData");
        } catch (RecordStoreException e) {
        }
    }

    /** A start of the MIDlet, ending the one running: the game's statics as a new run has them. */
    public Phone start() throws Exception {
        if (running != null) {
            // A MIDlet whose loop is still running would keep drawing and reading keys alongside
            // the new one.
            running.access.destroyApp(true);
            // the loop ends after the frame it is in
            Thread.sleep(150);
        }
        running = this;
        // The statics outlast a MIDlet in the same JVM; without this reset a test sees the
        // previous test's stage, menu and records.
        GameData.texts = null;
        GameData.menuShown = false;
        GameData.stage = 0;
        GameData.unlockedStage = 1;
        GameData.musicMode = 1;
        GameData.difficulty = 1;
        GameData.nextScreen = 0;
        GameData.records = null;
        GameData.godMode = false;
        Utils.recordRead = false;
        // A fresh context before the MIDlet is built, so this run does not share the previous
        // one's.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // The recorder draws onto a 176 x 220 image.
        recorder = new Recorder(new J2SEMutableImage(176, 220));
        midlet = new GameMIDlet();
        // Must be set before getMIDletAccess, which looks up the access for this MIDlet.
        MIDletBridge.setCurrentMIDlet(midlet);
        access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        return this;
    }

    public Utils screen() {
        Utils screen = midlet.game.screen;
        // The game swaps in new screen objects, so each new screen is given the recorder here;
        // call this before reading shown().
        if (screen.screenGraphics != recorder) {
            screen.screenGraphics = recorder;
        }
        return screen;
    }

    /** The strings drawn since the last mark(). */
    public String shown() {
        screen();
        synchronized (recorder) {
            return recorder.shown.toString();
        }
    }

    public void mark() {
        screen();
        synchronized (recorder) {
            recorder.shown.setLength(0);
        }
    }

    /** A field of the object, private ones too. */
    public static Object field(Object object, String name) throws Exception {
        // Walks up the superclasses; if no class up to Object declares the name, the
        // NoSuchFieldException is thrown.
        Class type = object.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** The menu's state now (GameCanvas), or MapScene's. */
    public int state() throws Exception {
        // The field is a byte, so its value comes boxed as a Byte.
        return ((Byte) field(screen(), "state")).intValue();
    }

    /** Waits for the state of the screen of the class. */
    public void waitForState(final Class screenClass, final int state, int millis) throws Exception {
        waitFor(screenClass.getName() + " in state " + state, millis, new Condition() {
            public boolean holds() throws Exception {
                // The class is checked first: state() reads whatever screen is current at that
                // moment.
                return screenClass.isInstance(screen()) && state() == state;
            }
        });
    }

    /** From the splash, by OK, through the language menu (the first language) to the main menu. */
    public Phone toMainMenu() throws Exception {
        // State 1 is the splash, 7 the language menu, 2 the main menu.
        waitForState(GameCanvas.class, 1, 2000);
        press(SELECT);
        waitForState(GameCanvas.class, 7, 2000);
        press(SELECT);
        waitForState(GameCanvas.class, 2, 2000);
        return this;
    }

    /** From the main menu, by its first entry and level select, into stage 1, loaded. */
    public void startStageOne() throws Exception {
        while (((Integer) field(screen(), "cursor")).intValue() != 0) {
            // The loop ends only once LEFT brings the cursor to 0.
            press(LEFT);
        }
        press(SELECT);
        // 4 is level select; a MapScene in state 6 is a loaded stage.
        waitForState(GameCanvas.class, 4, 1000);
        press(SELECT);
        waitForState(MapScene.class, 6, 4000);
    }

    /** Waits for the MIDlet to end itself (notifyDestroyed). */
    public void waitForTheEnd(int millis) throws Exception {
        waitFor("the MIDlet to end", millis, new Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) field(midlet, "destroyed")).booleanValue();
            }
        });
    }

    /** Hands over to the stage, as level select and NS do, and waits for it to be loaded. */
    public MapScene play(int stage) throws Exception {
        final Utils current = screen();
        // Under the screen's lock, so code locking the same screen sees the stage, nextScreen and
        // the scene change together.
        synchronized (current) {
            GameData.stage = stage;
            GameData.nextScreen = 1;
            current.changeScene(0);
        }
        waitFor("stage " + stage, 5000, new Condition() {
            public boolean holds() throws Exception {
                // A different object is required: the old MapScene may still report state 6.
                return screen() != current && screen() instanceof MapScene && state() == 6;
            }
        });
        return (MapScene) screen();
    }

    /** Presses and releases a key, once an update has seen it. */
    public void press(int key) throws Exception {
        hold(key, 0);
    }

    public void hold(int key, int millis) throws Exception {
        // With millis 0 this is a press; otherwise the key stays down that long before the wait
        // below.
        screen().keyPressed(key);
        Thread.sleep(millis);
        waitFor("the key to be seen", 3000, new Condition() {
            public boolean holds() throws Exception {
                // keysPressed back at 0 means an update has taken the key; releasing it earlier
                // could lose the press.
                return ((Integer) field(screen(), "keysPressed")).intValue() == 0;
            }
        });
        screen().keyReleased(key);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the time for the condition; fails the test when it does not come. */
    public static void waitFor(String what, int millis, Condition condition) throws Exception {
        // The condition is checked before the clock, so one that already holds returns at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }
}
