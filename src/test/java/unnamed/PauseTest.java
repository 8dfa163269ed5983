/*
 * Puts a running mission through the MIDlet's pause and resume calls and through a covering
 * screen. It snapshots unit positions, the mission clock and the animation tick to show that
 * nothing moves while the game is paused. inMission starts one game, enters the first mission past
 * its briefing and walks a little so that any movement would show. a_ and b_ then run in name
 * order on that game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause and resume: the paused screen, the clock and the units held, the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void inMission() throws Exception {
        startToMainMenu("src/test/resources/en.jad");
        key(SOFT_LEFT);
        waitScreen(MAP);
        key(SELECT);
        waitScreen(5);
        leave(5);
        waitScreen(MISSION);
        hold(UP, 400);
    }

    private static int clock() throws Exception {
        return ((Stopwatch) get("timer")).getElapsed();
    }

    private static int[] positions() throws Exception {
        // A copy, so later movement cannot change the snapshot.
        return ((int[]) get("unitX")).clone();
    }

    @Test
    public void a_pauseHoldsTheMissionUntilContinue() throws Exception {
        // Pauses the MIDlet as the platform would, and the game must report itself paused straight
        // away.
        MIDletBridge.getMIDletAccess(seed).pauseApp();
        assertTrue((Boolean) call("isPaused"));
        int[] units = positions();
        int time = clock();
        int tick = (Integer) get("animTick");
        // Keys other than Continue are swallowed and leave the game paused.
        hold(UP, 800);
        key(RIGHT);
        assertTrue((Boolean) call("isPaused"));
        assertArrayEquals(units, positions());
        assertEquals(time, clock());
        // The animation tick must stay still as well, not only the positions and the clock.
        assertEquals(tick, get("animTick"));
        // Back in the foreground the advert shows first, and its key returns to the paused game,
        // also after a second interruption while the advert shows.
        MIDletBridge.getMIDletAccess(seed).startApp();
        waitFor("the advert", () -> current() instanceof AddCanvas, 5000);
        MIDletBridge.getMIDletAccess(seed).pauseApp();
        MIDletBridge.getMIDletAccess(seed).startApp();
        key(SELECT);
        waitFor("the game", () -> current() instanceof GameScreen, 5000);
        assertTrue((Boolean) call("isPaused"));
        assertEquals(MISSION, screen());
        // The left soft key is Continue; the game runs again at once, and its clock and tick must
        // move within half a second.
        key(SOFT_LEFT);
        assertFalse((Boolean) call("isPaused"));
        Thread.sleep(500);
        assertTrue(clock() > time);
        assertTrue((Integer) get("animTick") > tick);
        // Hidden behind another screen, as by a call, the mission pauses as well.
        Displayable game = current();
        // Showing a Form over the game must pause it within five seconds.
        Display.getDisplay(seed).setCurrent(new Form("Call"));
        waitFor("the pause", () -> (Boolean) call("isPaused"), 5000);
        Display.getDisplay(seed).setCurrent(game);
        waitFor("the game", () -> current() == game, 5000);
        key(SOFT_LEFT);
        assertFalse((Boolean) call("isPaused"));
    }

    @Test
    public void b_inGameMenuLeavesAMissionThatContinueResumes() throws Exception {
        key(SOFT_RIGHT);
        waitScreen(1);
        key(SOFT_LEFT);
        waitScreen(MAIN_MENU);
        int[] units = positions();
        // Only the first menuCommandCount entries of menuCommands are copied; item 1 is 29 here,
        // and the RIGHT press then highlights it.
        int count = (Integer) get("menuCommandCount");
        int[] items = Arrays.copyOf((int[]) get("menuCommands"), count);
        assertEquals(29, items[1]);
        key(RIGHT);
        key(SOFT_LEFT);
        waitScreen(MISSION);
        // Continuing puts the squad back exactly where it stood, and it moves again on the next
        // UP.
        assertArrayEquals(units, positions());
        hold(UP, 300);
        assertFalse(Arrays.equals(units, positions()));
    }
}
