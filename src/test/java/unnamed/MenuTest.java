/*
 * Walks the menus of a game started from link.jad with key presses and checks the screen ids,
 * highlighted commands and soft key slots that the game's state holds. All tests share one game
 * and run in name order, each starting and ending on the main menu. Soft key slots hold -128 when
 * empty; slot 5 carries the left command and slot 1 the right one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;

/** Menus: the screen switch, commands, selector lists, soft keys, text boxes and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void mainMenu() throws Exception {
        startToMainMenu("src/test/resources/link.jad");
    }

    @Test
    public void a_itemsOpenTheirScreensAndBackReturns() throws Exception {
        // Play, Options, About, More (the free content link), Exit; Help is paged below.
        int[] commands = {12, 38, 39, 42, 44};
        int[] screens = {MAP, OPTIONS, 12, 15, 4};
        for (int i = 0; i < screens.length; i++) {
            open(commands[i], screens[i]);
            // Every screen opened from the main menu records it as its parent, which is where the
            // right soft key returns.
            assertEquals(MAIN_MENU, ((int[]) get("parentScreens"))[screens[i]]);
            key(SOFT_RIGHT);
            waitScreen(MAIN_MENU);
            // The main menu keeps its highlighted item.
            assertEquals(commands[i], menuItem());
        }
    }

    @Test
    public void b_listWrapsBothWays() throws Exception {
        open(12, MAP);
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
        // a_ left Exit (44) highlighted, so open had to wrap right to Play; LEFT from Play now
        // wraps back to the last item.
        key(LEFT);
        assertEquals(44, menuItem());
        key(RIGHT);
        assertEquals(12, menuItem());
        key(DOWN);
        assertEquals(30, menuItem());
        key(UP);
        assertEquals(12, menuItem());
    }

    @Test
    public void c_backOnTheRootMenuStaysThere() throws Exception {
        // The root menu has no right command, so the key has nothing to run; the sleep lets a
        // frame pass before the screen is read.
        assertEquals(-128, softKey(1));
        key(SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(MAIN_MENU, screen());
    }

    @Test
    public void d_textScreenPagesThroughItsText() throws Exception {
        open(30, 10);
        assertTrue(ScrollText.hasMoreText());
        assertEquals(15, softKey(5));
        assertEquals(-128, softKey(1));
        int pages = 0;
        // Each left press shows the next page; the loop stops at ten presses so that a text that
        // never ends cannot hang the test.
        while (ScrollText.hasMoreText() && pages < 10) {
            key(SOFT_LEFT);
            pages++;
        }
        assertTrue("the help takes more than one page", pages > 1);
        assertFalse(ScrollText.hasMoreText());
        // At the end the text's More gives way to the screen's own Back.
        assertEquals(-128, softKey(5));
        assertEquals(11, softKey(1));
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
        // A line that ends at a space with a second one after it breaks before the next word.
        int fit = 0;
        for (char c : "Go ".toCharArray()) {
            fit += (Integer) call("getCharWidth", 0, c);
        }
        // In "Go  on" the word "on" starts at index 4, past both spaces, so a width that just fits
        // "Go " yields 4.
        assertEquals(4, call("findBreak", 0, fit, "Go  on", 0));
    }

    @Test
    public void e_commandHiddenUntilItsConditionHolds() throws Exception {
        open(38, OPTIONS);
        key(SOFT_LEFT);
        waitScreen(13);
        assertEquals("On", call("getString", 22 + (Integer) get("soundChoice")));
        // The confirm command in slot 5 appears only while the selector differs from the stored
        // setting, and it goes again once LEFT brings the selector back.
        assertEquals(-128, softKey(5));
        key(RIGHT);
        assertEquals("Off", call("getString", 22 + (Integer) get("soundChoice")));
        assertEquals(8, softKey(5));
        key(LEFT);
        assertEquals(-128, softKey(5));
        key(SOFT_RIGHT);
        waitScreen(OPTIONS);
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void f_freeContentLinkOpensItsUrl() throws Exception {
        open(42, 15);
        assertEquals(63, menuItem());
        assertEquals(8, softKey(5));
        assertEquals("Free games", call("getCommandLabel", 63));
        StringBuffer log = new StringBuffer();
        // The link's URL shows up among MicroEmulator's log messages, so an appender collects them
        // and the test waits for the URL.
        Logger.addAppender(event -> log.append(event.getMessage()));
        key(SOFT_LEFT);
        waitFor("the request for the link", () -> log.toString().contains("http://localhost/free"), 5000);
    }
}
