import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the built game (target/GloftQPUC.jad, made by mvn package) in MicroEmulator's Headless host
 * inside the test JVM, on a device with the game's own 128x160 screen. The game's classes live only
 * in the MIDlet class loader MicroEmulator makes for the jar, so tests reach them by name through
 * {@link #get}, {@link #set}, {@link #call}.
 * Record stores are files (--rms file) under user.home/.microemulator/suite-NAME/, with user.home
 * set by pom.xml to target/emu-home: {@link #start()} deletes the "QPUC" store, {@link #restart()}
 * keeps it. Keys go through the emulator's display, as the window's keys do.
 */
public final class GameHarness {
    /** MIDP key codes (GameConfig's raw codes; digits are '0'..'9'). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, STAR = 42, POUND = 35;
    public static final String MIDLET_CLASS = "GloftQPUC", STORE = "QPUC";
    public static final long TIMEOUT_MS = 20000;

    private static MIDlet midlet;

    private GameHarness() {
    }

    /** Starts the game once per JVM, on a clean record store; later calls leave it running. */
    public static synchronized MIDlet ensureStarted() {
        return running() ? midlet : start();
    }

    /** Stops any running game, deletes the "QPUC" record store, starts the game afresh. */
    public static synchronized MIDlet start() {
        stop();
        clearStore();
        return launch();
    }

    /** Stops the game and starts it again keeping the record store (to check a save is read back). */
    public static synchronized MIDlet restart() {
        stop();
        return launch();
    }

    /** True while the game's MIDlet is MicroEmulator's current MIDlet (it has not exited). */
    public static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Destroys the running game (destroyApp(true)) and waits until MicroEmulator dropped it. */
    public static synchronized void stop() {
        if (midlet == null) {
            return;
        }
        final MIDlet old = midlet;
        midlet = null;
        if (MIDletBridge.getCurrentMIDlet() == old) {
            try {
                MIDletBridge.getMIDletAccess(old).destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            waitUntil("the game to exit", () -> MIDletBridge.getCurrentMIDlet() != old);
        }
        sleep(200);
    }

    /** The folder MicroEmulator keeps its config and record stores in. */
    public static File emulatorHome() {
        return new File(System.getProperty("user.home"), ".microemulator");
    }

    /** Deletes the game's record store files (every suite-* folder's QPUC.rs). */
    public static void clearStore() {
        File[] suites = emulatorHome().listFiles((d, n) -> n.startsWith("suite-"));
        for (int i = 0; suites != null && i < suites.length; i++) {
            File f = new File(suites[i], STORE + ".rs");
            if (f.exists() && !f.delete()) {
                throw new IllegalStateException("cannot delete " + f);
            }
        }
    }

    private static MIDlet launch() {
        final String jad = new File(System.getProperty("jad.file", "target/" + MIDLET_CLASS + ".jad"))
                .getAbsoluteFile().toURI().toString();
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread t = new Thread(() -> Headless.main(new String[] { "--quiet", "--rms", "file",
                "--resizableDevice", "128", "160", jad }), "microemu-headless");
        t.setDaemon(true);
        t.start();
        waitUntil("the game to start from " + jad, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals(MIDLET_CLASS);
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        final int seen = frames();
        waitUntil("the game's frames to run", () -> frames() > seen + 3);
        return midlet;
    }

    /** The running game's MIDlet (its class loader holds the game's classes and statics). */
    public static MIDlet midlet() {
        if (midlet == null) {
            throw new IllegalStateException("game not started");
        }
        return midlet;
    }

    public static ClassLoader loader() {
        return midlet().getClass().getClassLoader();
    }

    /** A game class by name, as loaded by the MIDlet class loader. */
    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, false, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name);
    }

    /** Static field "Class.field" of the game, e.g. get("GameCanvas", "runState"). */
    public static Object get(String className, String fieldName) {
        return get(cls(className), null, fieldName);
    }

    /** Instance field of a game object. */
    public static Object get(Object target, String fieldName) {
        return get(target.getClass(), target, fieldName);
    }

    private static Object get(Class<?> c, Object target, String fieldName) {
        try {
            return field(c, fieldName).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String className, String fieldName) {
        return ((Number) get(className, fieldName)).intValue();
    }

    /** Sets a static field of the game (boxed values are unboxed as the field needs). */
    public static void set(String className, String fieldName, Object value) {
        try {
            field(cls(className), fieldName).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a static method of the game by name and argument count (first match, superclasses
     * included); primitive parameters take boxed values. Runs on the calling thread.
     */
    public static Object call(String className, String methodName, Object... args) {
        return invoke(cls(className), null, methodName, args);
    }

    /** Calls an instance method of a game object. */
    public static Object callOn(Object target, String methodName, Object... args) {
        return invoke(target.getClass(), target, methodName, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name + "/" + args.length);
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet());
        return access.getDisplayAccess();
    }

    /** What the game shows now (its GameCanvas once started). */
    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** The emulator's screen image (the headless host's display component). */
    public static Image screen() {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            Field f = display.getClass().getDeclaredField("context");
            f.setAccessible(true);
            Object component = ((EmulatorContext) f.get(display)).getDisplayComponent();
            return (Image) component.getClass().getMethod("getDisplayImage").invoke(component);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen's pixels (0xAARRGGBB) in the rectangle x, y, w, h, row by row. */
    public static int[] pixels(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        screen().getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    /** GameCanvas.frameCount: frames painted so far. */
    public static int frames() {
        return getInt("GameCanvas", "frameCount");
    }

    /** Waits until n more frames were painted. */
    public static void waitFrames(int n) {
        final int target = frames() + n;
        waitUntil(n + " frames", () -> frames() >= target);
    }

    /** Key down, as the phone's keypad sends it (keyPressed on the current Canvas). */
    public static void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Key up (keyReleased on the current Canvas). */
    public static void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A whole key press: down, two frames, up, two frames. */
    public static void press(int keyCode) {
        keyDown(keyCode);
        waitFrames(2);
        keyUp(keyCode);
        waitFrames(2);
    }

    /** Presses each key in turn; digits and * # may be given as chars, e.g. press('1', FIRE). */
    public static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /**
     * Starts the game on a clean record store and plays through the splash screens (state 2 to 5),
     * the sound prompt (6: fire keeps sound off) and the title (7: key 5) to the main menu (8).
     */
    public static void toMainMenu() {
        start();
        waitUntil("the sound prompt", 40000, () -> getInt("GameCanvas", "runState") == 6);
        press(FIRE);
        waitState(7);
        press('5');
        waitState(8);
        waitFrames(2);
    }

    /**
     * Waits (up to 40 s) until runState is rs and, unless state is negative, the round's substate
     * GameController.state is state, then lets the frame that got there finish.
     */
    public static void waitRun(int rs, int state) {
        waitUntil("runState " + rs + " state " + state, 40000, () -> getInt("GameCanvas", "runState") == rs
                && (state < 0 || getInt("GameController", "state") == state));
        waitFrames(1);
    }

    /** Waits until GameCanvas.runState == state. */
    public static void waitState(final int state) {
        waitUntil("runState == " + state, () -> getInt("GameCanvas", "runState") == state);
    }

    /** Waits up to TIMEOUT_MS for the condition; fails with the description. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, TIMEOUT_MS, condition);
    }

    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
