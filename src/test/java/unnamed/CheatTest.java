/*
 * Drives the running game through its cheat input and reads the results from the game's static
 * state, using one game that mainMenu starts for the whole class. Tests run in name order and
 * share that game, so d_ relies on a_ having left cheats off and the main menu showing. A code is
 * sent as key presses: type sends the star key and then each digit, and a separate pound key press
 * ends the code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.awt.Graphics2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The cheat key sequence and the codes typed as *digits#. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    /**
     * Character codes of '*' and '#', sent as key codes in the same way as the digit characters.
     */
    private static final int STAR = 42, POUND = 35;

    @BeforeClass
    public static void mainMenu() throws Exception {
        startToMainMenu("src/test/resources/en.jad");
    }

    private static boolean cheats() throws Exception {
        return (Boolean) get("cheatsEnabled");
    }

    /** Types *digits, without the closing #. */
    private static void type(String digits) throws Exception {
        key(STAR);
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    @Test
    public void a_sequenceSwitchesCheatsOnAndOff() throws Exception {
        keys('1', '6', '8', '1', '6');
        assertTrue(cheats());
        // Key -10 is not seen at all; a wrong key starts the sequence again.
        keys('1', '6', -10, '8', '1', '6');
        assertFalse(cheats());
        keys('1', '6', '7', '8', '1', '6');
        assertFalse(cheats());
    }

    @Test
    public void b_typedCodeTogglesTheDebugBuffer() throws Exception {
        type("878");
        // Each typed digit is kept as one hex digit, so *878 reads as 0x878; the pound key runs
        // the code and resets the value to -1.
        assertEquals(0x878, get("typedCode"));
        key(POUND);
        assertEquals(-1, get("typedCode"));
        assertNotNull(get("dataBlock"));
        // The view shows free memory and the time since it was switched on, long after the start.
        StringBuffer drawn = new StringBuffer();
        // A 208 by 208 image matches the device size given at start, and drawString is overridden
        // so that each drawn text lands in drawn as one line.
        J2SEMutableImage image = new J2SEMutableImage(208, 208);
        Graphics2D canvas = (Graphics2D) image.getImage().getGraphics();
        canvas.setClip(0, 0, 208, 208);
        call("paintFrame", new J2SEDisplayGraphics(canvas, image) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('\n');
            }
        }, 208, 208);
        // Finds a line of the form number/number; the second number must be under 2000, and the
        // matched line is shown if it is not.
        Matcher view = Pattern.compile("(?m)^\\d+/(\\d+)$").matcher(drawn);
        assertTrue(view.find());
        assertTrue(view.group(), Integer.parseInt(view.group(1)) < 2000);
        type("878");
        key(POUND);
        assertNull(get("dataBlock"));
    }

    @Test
    public void c_stringCheckReportsTheTextThatDoesNotFit() throws Exception {
        type("787");
        key(POUND);
        // The report is filled in asynchronously, so it is polled for up to five seconds; a second
        // *787# clears it again.
        waitFor("the report", () -> get("stringCheckReport") != null, 5000);
        assertEquals("13=0:4", get("stringCheckReport"));
        assertEquals("Main menu", call("getString", 0));
        type("787");
        key(POUND);
        assertNull(get("stringCheckReport"));
    }

    @Test
    public void d_cheatInAMissionTakesEveryObjective() throws Exception {
        assertEquals(MAIN_MENU, screen());
        open(12, MAP);
        key(SELECT);
        waitScreen(5);
        leave(5);
        waitScreen(MISSION);
        // The leading 0 is a stray key before the sequence, and cheats still turn on after it.
        keys('0', '1', '6', '8', '1', '6');
        assertTrue(cheats());
        // Each typed code runs its own cheat: *8664# opens every mission, *2667# wins this one.
        type("8664");
        key(POUND);
        assertEquals(0xEFFFFFFF, get("unlockMask"));
        assertEquals(MISSION, screen());
        type("2667");
        key(POUND);
        // Screen 3 is reached without the squad moving, with every objective counted as found.
        waitFor("the mission complete screen", () -> screen() == 3, 5000);
        assertEquals(get("objectiveCount"), get("objectivesFound"));
    }
}
