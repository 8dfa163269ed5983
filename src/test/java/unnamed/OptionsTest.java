/*
 * Changes the sound and turning selectors through the options screens and checks the values the
 * game holds and writes to record 1 of swcwgd. Later tests reload those values, delete the store
 * and reset the progress. One game is started and the options screen opened once. Tests run in
 * name order, and each ends back on the options screen except f_, which leaves for a mission.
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

/** Options: sound and turning selectors, settings kept in "swcwgd", progress reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void options() throws Exception {
        startToMainMenu("src/test/resources/en.jad");
        open(38, OPTIONS);
    }

    /**
     * Returns record 1 of the named store; with false, openRecordStore throws if the store is
     * missing.
     */
    private static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_selectorsChangeAndWrap() throws Exception {
        int[] items = {26, 27, 31, 32, 49};
        for (int i = 0; i < 5; i++) {
            assertEquals(items[i], menuItem());
            key(RIGHT);
        }
        // RIGHT past the fifth item wraps to the first and LEFT wraps back to the last; the final
        // RIGHT puts 26 under the highlight for open.
        assertEquals(26, menuItem());
        key(LEFT);
        assertEquals(49, menuItem());
        key(RIGHT);
        open(26, 13);
        assertEquals(1, get("soundChoice"));
        key(RIGHT);
        assertEquals(0, get("soundChoice"));
        // A changed choice takes effect at once, before it is confirmed; with two choices, a
        // second RIGHT wraps back to 1.
        assertFalse((Boolean) call("isSoundOn"));
        key(RIGHT);
        assertEquals(1, get("soundChoice"));
        assertTrue((Boolean) call("isSoundOn"));
        key(LEFT);
        key(SOFT_LEFT);
        waitScreen(OPTIONS);
        open(27, 20);
        assertEquals(0, get("turnModeChoice"));
        key(LEFT);
        // LEFT from choice 0 wraps round to 1.
        assertEquals(1, get("turnModeChoice"));
        key(SOFT_LEFT);
        waitScreen(OPTIONS);
        assertEquals(1, get("turnMode"));
        byte[] gd = record("swcwgd");
        // Byte 0 holds the sound setting and byte 1 the turning mode, as saved on confirm: sound
        // off and turning 1.
        assertEquals(0, gd[0]);
        assertEquals(1, gd[1]);
    }

    @Test
    public void b_backLeavesTheSavedSettings() throws Exception {
        open(26, 13);
        key(RIGHT);
        assertTrue((Boolean) call("isSoundOn"));
        key(SOFT_RIGHT);
        waitScreen(OPTIONS);
        // Leaving with the right soft key drops the change and puts the saved setting, sound off,
        // back in force.
        assertFalse((Boolean) call("isSoundOn"));
        open(27, 20);
        key(LEFT);
        key(SOFT_RIGHT);
        waitScreen(OPTIONS);
        assertEquals(1, get("turnModeChoice"));
    }

    @Test
    public void c_settingsComeBackFromTheStore() throws Exception {
        call("resetState");
        assertTrue((Boolean) call("isSoundOn"));
        assertEquals(0, get("turnModeChoice"));
        // resetState restores the defaults in memory, and loadGameData("gd") reads the saved
        // values back from swcwgd.
        call("loadGameData", "gd");
        assertFalse((Boolean) call("isSoundOn"));
        assertEquals(1, get("turnModeChoice"));
    }

    @Test
    public void d_missingStoreGivesTheDefaults() throws Exception {
        // With the store gone, loading leaves the defaults: sound on and turning 0.
        RecordStore.deleteRecordStore("swcwgd");
        call("loadGameData", "gd");
        assertTrue((Boolean) call("isSoundOn"));
        assertEquals(0, get("turnModeChoice"));
    }

    @Test
    public void e_resetLeavesOnlyTheFirstMissionOpen() throws Exception {
        set("unlockMask", 3);
        // With mask 3, mission 2 already reads as unlocked; confirming on screen 21 clears the
        // mask and byte 6 of the stored progress.
        assertFalse((Boolean) call("isLocked", 2));
        open(32, 21);
        key(SOFT_LEFT);
        waitScreen(OPTIONS);
        assertEquals(0, get("unlockMask"));
        assertFalse((Boolean) call("isLocked", 0));
        assertTrue((Boolean) call("isLocked", 1));
        byte[] progress = record("swcwswcwgf");
        assertEquals(0, progress[6]);
    }

    @Test
    public void f_swappedTurningTurnsTheOtherWay() throws Exception {
        // Swap turning was set on in a_: right turns the squad anticlockwise, from east to north.
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
        open(12, MAP);
        key(SELECT);
        waitScreen(5);
        leave(5);
        waitScreen(MISSION);
        int[] heading = (int[]) get("heading");
        int player = (Integer) get("playerUnit");
        assertEquals(0, heading[player]);
        // From heading 0, an anticlockwise turn wraps to a high value, so the check is for more
        // than 256 rather than for a negative number.
        hold(RIGHT, 300);
        assertTrue("heading " + heading[player], heading[player] > 256);
    }
}
