/*
 * Brings up the quit list in three ways and waits for the MIDlet to end: through the Exit command,
 * by building the list directly, and with its data file moved away. A log appender added once
 * collects every MicroEmulator message, so the tests can tell whether a link request was made. b_
 * and c_ each start a fresh MIDlet, since the previous one has ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/** The quit list of /quitwap.bin, shown when the user quits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {

    /**
     * Shared by all tests; b_ looks only at what was logged after its own start.
     */
    private static final StringBuffer log = new StringBuffer();

    @BeforeClass
    public static void mainMenu() throws Exception {
        Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
        startToMainMenu("src/test/resources/en.jad");
    }

    /** Runs the list's command, as its soft key does. */
    private static void confirm(List list) throws Exception {
        // The list's command is kept in a private field, so it is read by reflection and handed to
        // the display, as a soft key press would do.
        Field field = QuitList.class.getDeclaredField("confirm");
        field.setAccessible(true);
        display().commandAction((Command) field.get(list), list);
    }

    private static void waitForEnd(Seed midlet) throws Exception {
        // The MIDlet counts as ended once MicroEmulator reports a current MIDlet other than the
        // one given.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }

    @Test
    public void a_exitShowsTheListAndItsLinkIsOpened() throws Exception {
        open(44, 4);
        key(SOFT_LEFT);
        waitFor("the quit list", () -> current() instanceof QuitList, 5000);
        List list = (List) current();
        assertEquals("Thank you for playing", list.getTitle());
        assertEquals(2, list.size());
        assertEquals("Exit", list.getString(0));
        assertEquals("More games", list.getString(1));
        // The threads array must exist, and its third entry must be empty while the list shows.
        assertTrue(get("threads") != null && ((Thread[]) get("threads"))[2] == null);
        list.setSelectedIndex(1, true);
        confirm(list);
        waitFor("the request for the link", () -> log.toString().contains("http://localhost/games"), 5000);
        waitForEnd(seed);
    }

    @Test
    public void b_exitEntryEndsWithoutARequest() throws Exception {
        start("src/test/resources/en.jad");
        Seed midlet = seed;
        int before = log.length();
        QuitList list = new QuitList(midlet);
        waitFor("the quit list", () -> current() instanceof QuitList, 5000);
        // A new list starts with entry 0, Exit, selected, and confirming it must make no http
        // request.
        assertEquals(0, list.getSelectedIndex());
        confirm(list);
        waitForEnd(midlet);
        assertFalse(log.substring(before).contains("http://"));
    }

    @Test
    public void c_unreadableListEndsAtOnce() throws Exception {
        start("src/test/resources/en.jad");
        Seed midlet = seed;
        File file = new File("target/classes/quitwap.bin");
        File moved = new File("target/classes/quitwap.bin.moved");
        // Moving quitwap.bin out of target/classes leaves the list unable to read it; the finally
        // block puts the file back even when the constructor throws.
        assertTrue(file.renameTo(moved));
        try {
            new QuitList(midlet);
        } catch (NullPointerException ended) {
            // MicroEmulator has no display for a MIDlet that has already ended, so the list's
            // constructor cannot show itself after initForm ended the MIDlet.
        } finally {
            assertTrue(moved.renameTo(file));
        }
        waitForEnd(midlet);
    }
}
