/*
 * Plays the first two missions with key presses and checks the state the game keeps: the stage
 * cursor on the map, objectives, ammunition, unit positions, group states and the saved progress.
 * One game is started for the class, and the tests run in name order on it. Most tests end on the
 * main menu, but d_ and e_ leave a running mission for the next test to pick up. Movement comes
 * from keys held for fixed times, and positions are compared in whole or quarter tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions: level select, playing a mission, winning and losing it, progress kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /**
     * Width of one map tile in unitX coordinates, as the distance checks below use it.
     */
    private static final int TILE = 49152;

    @BeforeClass
    public static void mainMenu() throws Exception {
        startToMainMenu("src/test/resources/en.jad");
    }

    /** Opens the map from the main menu and starts the mission under the cursor. */
    private static void startMission(int mission) throws Exception {
        key(SOFT_LEFT);
        waitScreen(MAP);
        // Presses RIGHT at most three times until the stage cursor reaches the mission; the result
        // is not asserted here.
        for (int i = 0; i < 3 && (Integer) get("stageIndex") != mission; i++) {
            key(RIGHT);
        }
        key(SELECT);
        waitScreen(MISSION);
    }

    private static int player() throws Exception {
        return (Integer) get("playerUnit");
    }

    private static int playerX() throws Exception {
        return ((int[]) get("unitX"))[player()];
    }

    @Test
    public void a_lockedMissionDoesNotStart() throws Exception {
        key(SOFT_LEFT);
        waitScreen(MAP);
        key(RIGHT);
        assertEquals(1, get("stageIndex"));
        key(SELECT);
        // A locked mission ignores SELECT, so the map must still be showing after half a second.
        Thread.sleep(500);
        assertEquals(MAP, screen());
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void b_missionIsWonByTakingItsObjectiveAndUnlocksTheNext() throws Exception {
        assertTrue((Boolean) call("isLocked", 1));
        startMission(0);
        // The first mission opens with its briefing.
        waitScreen(5);
        leave(5);
        waitScreen(MISSION);
        assertEquals(1, get("objectiveCount"));
        assertEquals(0, get("objectivesFound"));
        assertEquals(3, get("ammo"));
        int startX = playerX();
        // Two and a half seconds of walking forward, eastward from the start, reach the objective;
        // the squad must end more than two tiles east of where it began.
        hold(UP, 2500);
        waitFor("the mission complete screen", () -> screen() == 3, 5000);
        assertEquals(1, get("objectivesFound"));
        assertEquals(0, ((Number) call("getObject", 5, 2)).intValue());
        assertTrue(playerX() > startX + 2 * TILE);
        key(SOFT_LEFT);
        waitScreen(MAP);
        assertFalse((Boolean) call("isLocked", 1));
        assertTrue((Boolean) call("isUnlocked", 0));
        RecordStore store = RecordStore.openRecordStore("swcwswcwgf", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // Bit 0 of byte 6 in record 1 of swcwswcwgf is set once mission 0 is won, matching
        // isLocked(1) turning false.
        assertEquals(1, saved[6] & 1);
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void c_grenadeIsThrownAndACrateRefillsIt() throws Exception {
        startMission(0);
        waitScreen(5);
        // The key that closes the briefing throws nothing in the mission.
        for (int i = 0; i < 10 && screen() == 5; i++) {
            // Short holds of 5 are repeated until the briefing closes; ammo still at 3 afterwards
            // shows that none of them threw a grenade.
            hold('5', 300);
        }
        waitScreen(MISSION);
        Thread.sleep(500);
        assertEquals(3, get("ammo"));
        key(SELECT);
        waitFor("the throw", () -> (Integer) get("ammo") == 2, 5000);
        // Right turns clockwise, from east to south, where a crate lies two tiles down.
        int[] heading = (int[]) get("heading");
        // Turns in at most twenty short steps until the heading reaches 112; the check against 150
        // catches a turn that went past south.
        for (int i = 0; i < 20 && heading[player()] < 112; i++) {
            hold(RIGHT, 150);
        }
        assertTrue("heading " + heading[player()], heading[player()] < 150);
        hold(UP, 2000);
        assertEquals(3, get("ammo"));
        // The right soft key opens the in-game menu, screen 1, and its left soft key goes on to
        // the main menu.
        key(SOFT_RIGHT);
        waitScreen(1);
        key(SOFT_LEFT);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void d_wallStopsTheSquad() throws Exception {
        startMission(0);
        waitScreen(5);
        leave(5);
        waitScreen(MISSION);
        int startX = playerX();
        // Walking backwards goes west, into the wall on column 0.
        hold(DOWN, 3000);
        int x = playerX();
        assertTrue(x < startX);
        // Column 0 is wall, so x must not drop below one tile, and the second hold must move the
        // squad less than a quarter tile.
        assertTrue("stopped inside the map: " + x, x >= TILE);
        hold(DOWN, 1000);
        assertTrue(Math.abs(playerX() - x) < TILE / 4);
        assertTrue(playerX() >= TILE);
        assertEquals(MISSION, screen());
    }

    @Test
    public void e_groupJustOffScreenStaysAwake() throws Exception {
        // d_ left its mission running, so that mission is left through the in-game menu before
        // mission 1, which b_ unlocked, starts.
        key(SOFT_RIGHT);
        waitScreen(1);
        key(SOFT_LEFT);
        waitScreen(MAIN_MENU);
        startMission(1);
        // Mission 2's one enemy group has the slot below the squad's.
        byte[] states = (byte[]) get("groupStates");
        waitFor("the enemy group to wake", () -> states[14] == 2, 10000);
        // Holding the game's lock keeps the game thread from moving units between these writes and
        // the single updateGame call. The leader is placed a quarter tile to the right of the
        // view, halfway down it, and its group must still be awake after the update.
        synchronized (get("lock")) {
            int leader = ((byte[]) get("groupLeaders"))[14];
            ((int[]) get("unitX"))[leader] = (Integer) get("viewRight") + TILE / 4;
            ((int[]) get("unitY"))[leader] = ((Integer) get("viewTop") + (Integer) get("viewBottom")) / 2;
            call("updateGame");
            assertEquals(2, states[14]);
        }
    }

    @Test
    public void f_lostSquadEndsTheMission() throws Exception {
        // Walks towards them until they engage.
        hold(UP, 2000);
        // f_ carries on in e_'s mission and allows up to 90 seconds for the squad to be lost;
        // after that the mission cannot be resumed and slot 5 holds command 0.
        waitFor("the squad lost screen", () -> screen() == 72, 90000);
        assertFalse((Boolean) call("canResume"));
        assertEquals(0, softKey(5));
        key(SOFT_LEFT);
        waitScreen(MAP);
    }
}
