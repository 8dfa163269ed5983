package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start: advert, splash, start-up loading and the first menu, with one language on offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void advert() throws Exception {
        start("src/test/resources/en.jad");
    }

    @Test
    public void a_keyOnAdvertShowsSplashThenMainMenu() throws Exception {
        key(SELECT);
        waitFor("the game screen", () -> current() instanceof GameScreen, 5000);
        assertTrue(((Object[]) get("splashImages"))[0] != null);
        assertEquals(39, screen());
        waitFor("the main menu", () -> screen() == MAIN_MENU && !(Boolean) get("busy"), 30000);
        // One language on offer: it is used at once, with no language menu.
        assertEquals(1, get("languageCount"));
        assertEquals(39, ((int[]) get("parentScreens"))[MAIN_MENU]);
        assertEquals("en", get("appCode"));
        assertEquals("Main menu", call("getString", 0));
        int count = (Integer) get("menuCommandCount");
        // Play, Help, Options, About, Exit: Continue needs a mission and More the free content link.
        assertArrayEquals(new int[] {12, 30, 38, 39, 44}, Arrays.copyOf((int[]) get("menuCommands"), count));
        assertEquals(8, softKey(5));
        assertEquals(-128, softKey(1));
        assertTrue(current() instanceof GameScreen);
        assertFalse((Boolean) get("splashShowing"));
    }
}
