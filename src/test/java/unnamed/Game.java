package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts unnamed.Seed in MicroEmulator, headless and in this JVM, sends keys to the current screen
 * and reads the game's static state.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int MAIN_MENU = 36, OPTIONS = 16, MAP = 42, MISSION = 40;

    static Seed seed;

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with the given JAD (under src/test/resources or src/main/jad). */
    static void start(String jad) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system",
                "unnamed.Seed", "--propertiesjad", jad});
        seed = (Seed) MIDletBridge.getCurrentMIDlet();
        waitFor("the advert", () -> current() instanceof AddCanvas, 5000);
    }

    /** Starts the game and passes the advert and the splash; the first screen must be the main menu. */
    static void startToMainMenu(String jad) throws Exception {
        start(jad);
        key(SELECT);
        waitFor("the main menu", () -> screen() == MAIN_MENU && !(Boolean) get("busy"), 30000);
    }

    static Displayable current() {
        return Display.getDisplay(seed).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(seed).getDisplayAccess();
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(300);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int code, long millis) throws Exception {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    static int screen() throws Exception {
        return (Integer) get("screenId");
    }

    /** Opens a screen through the menus' own keys and waits until it has loaded. */
    static void waitScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> screen() == screen && !(Boolean) get("busy"), 10000);
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static Object get(String name) throws Exception {
        Field f = AppTHQswcw.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = AppTHQswcw.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static or instance method of the game by name, under the game's lock. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : AppTHQswcw.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (get("lock")) {
                    return m.invoke(seed, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Moves right through the current menu to the command and runs it with the left soft key. */
    static void open(int command, int screen) throws Exception {
        for (int i = 0; i < 10 && menuItem() != command; i++) {
            key(RIGHT);
        }
        assertEquals("highlighted item", command, menuItem());
        key(SOFT_LEFT);
        waitScreen(screen);
    }

    /** Presses the left soft key until the screen is left, at most ten times. */
    static void leave(int screen) throws Exception {
        for (int i = 0; i < 10 && screen() == screen; i++) {
            key(SOFT_LEFT);
        }
    }

    /** The command in a soft key slot, or -128. */
    static int softKey(int slot) throws Exception {
        return ((int[]) get("softKeys"))[slot];
    }

    /** The highlighted item of the current menu. */
    static int menuItem() throws Exception {
        int[] selected = (int[]) get("menuSelections");
        return ((int[]) get("menuCommands"))[selected[screen()]];
    }

    private Game() {
    }
}
