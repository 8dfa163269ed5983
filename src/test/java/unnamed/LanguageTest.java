/*
 * Starts the game from the shipped JAD as a first run, so the language menu (screen 2) comes
 * before the main menu and startToMainMenu is not used. The tests run in name order on one game:
 * a_ makes the choice, b_ and c_ check and change it, and d_ writes a bad index into the swcwla
 * store before running the start-up script again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Language: chosen on first start, kept, and changed later, with English and German on offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    @BeforeClass
    public static void firstStart() throws Exception {
        start("src/main/jad/swcw.jad");
        key(SELECT);
    }

    /**
     * Reads byte 0 of record 1 in swcwla, where the chosen language index is kept; with false,
     * openRecordStore throws if the store does not exist yet.
     */
    private static byte storedLanguage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("swcwla", false);
        byte index = store.getRecord(1)[0];
        store.closeRecordStore();
        return index;
    }

    @Test
    public void a_firstStartAsksThenUsesTheChoice() throws Exception {
        waitFor("the language menu", () -> screen() == 2 && !(Boolean) get("busy"), 30000);
        assertEquals(2, get("languageCount"));
        assertEquals(0, get("languageIndex"));
        // Moving the highlight already switches appCode to the German entry, before anything is
        // chosen.
        key(DOWN);
        assertEquals("de", get("appCode"));
        // The right soft key chooses, as drawLanguageMenu labels it.
        key(SOFT_RIGHT);
        waitScreen(MAIN_MENU);
        assertEquals("Hauptmenü", call("getString", 0));
        assertEquals("Spielen", call("getCommandLabel", 12));
        assertEquals(1, storedLanguage());
    }

    @Test
    public void b_storedChoiceIsKept() throws Exception {
        // The start-up check that the next start runs: nothing to ask, German again.
        assertFalse((Boolean) call("checkCondition", 3));
        assertEquals(1, get("languageIndex"));
        assertEquals("de", get("appCode"));
    }

    @Test
    public void c_optionsChangeReloadsTheTexts() throws Exception {
        open(38, OPTIONS);
        open(31, 23);
        assertEquals(1, get("languageChoice"));
        // Slot 5 stays empty while the highlight matches the current language and gains command 8
        // once they differ; the left soft key then applies the change.
        assertEquals(-128, softKey(5));
        key(RIGHT);
        assertEquals(0, get("languageChoice"));
        assertEquals(8, softKey(5));
        key(SOFT_LEFT);
        waitScreen(OPTIONS);
        assertEquals("en", get("appCode"));
        assertEquals("Options", call("getString", 1));
        assertEquals(0, storedLanguage());
    }

    @Test
    public void d_storedIndexOutsideTheOfferAsksAgainWhereLeftSoftKeyQuits() throws Exception {
        RecordStore store = RecordStore.openRecordStore("swcwla", false);
        // Index 5 lies outside the two languages on offer, so the start-up script asks again,
        // starting from index 0.
        store.setRecord(1, new byte[] {5}, 0, 1);
        store.closeRecordStore();
        // The start-up script that thread 1 runs once the splash is over.
        call("performAction", 0x44);
        waitScreen(2);
        assertEquals(0, get("languageIndex"));
        key(SOFT_LEFT);
        waitFor("the quit list", () -> current() instanceof QuitList, 5000);
    }
}
