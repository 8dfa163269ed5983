package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound: the menu music from /audio, its loop, a shared effect, and sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @BeforeClass
    public static void mainMenu() throws Exception {
        startToMainMenu("src/test/resources/en.jad");
    }

    private static Player player() throws Exception {
        return (Player) get("activePlayer");
    }

    @Test
    public void a_menuMusicLoopsPastItsEnd() throws Exception {
        waitFor("the menu music", () -> player() != null && (Integer) get("playingSound") == 0, 5000);
        Player music = player();
        assertEquals(Player.STARTED, music.getState());
        // The tune lasts about two seconds; a looping player is playing again after its end.
        Thread.sleep(3500);
        assertSame(music, player());
        assertEquals(Player.STARTED, music.getState());
        assertTrue(current() instanceof GameScreen);
    }

    @Test
    public void b_sharedEffectPlaysFromItsSourceData() throws Exception {
        Object[] data = (Object[]) get("soundData");
        assertNotNull(data[1]);
        assertSame(data[1], data[2]);
        call("requestSound", 2);
        waitFor("the effect", () -> (Integer) get("playingSound") == 2 && player() != null, 5000);
        assertTrue(current() instanceof GameScreen);
    }

    @Test
    public void c_soundOffRefusesRequests() throws Exception {
        call("requestSound", 0);
        waitFor("the music again", () -> (Integer) get("playingSound") == 0 && player() != null, 5000);
        call("setSoundOn", false);
        waitFor("the music to stop", () -> player() == null, 5000);
        call("requestSound", 1);
        Thread.sleep(500);
        assertNull(player());
        call("setSoundOn", true);
        call("requestSound", 0);
        waitFor("the music once sound is on", () -> player() != null, 5000);
    }

    @Test
    public void d_oneShotStoppedAsItEndsShowsNoError() throws Exception {
        // The tune, played once, lasts long enough to be stopped while it plays.
        ((byte[]) get("soundFlags"))[0] &= ~2;
        call("stopSound");
        call("requestSound", 0);
        waitFor("the tune", () -> player() != null, 5000);
        // At its end a one-shot's own thread closes the sequencer before it marks the player closed.
        Field sequencer = player().getClass().getDeclaredField("sequencer");
        sequencer.setAccessible(true);
        ((Sequencer) sequencer.get(player())).close();
        call("stopSound");
        Thread.sleep(300);
        assertTrue(current() instanceof GameScreen);
    }
}
