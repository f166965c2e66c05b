/*
 * Checks that the level's sound controller is an AudioPlayer with nine non-null players, and that
 * every listed track parses as MIDI with some length. It then checks that playSoundId starts a
 * track only while soundOn is true.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theControllerHoldsAPlayerPerTrackAndPlaysOnlyWithSoundOn() throws Exception {
        start();
        toMainMenu();
        Object sound = get("Level", "sound");
        assertEquals("AudioPlayer", sound.getClass().getName());
        // The array holds one player for each of nine tracks.
        Object[] players = (Object[]) get("AudioPlayer", "players");
        assertEquals(9, players.length);
        for (Object player : players) {
            assertNotNull(player);
        }
        // The tracks the players were made from are Standard MIDI files.
        for (String track : (String[]) get("Level", "soundNames")) {
            byte[] data = (byte[]) call("Level", null, "getBytes", track + ".mid");
            // A sequence with a non-zero tick length shows that javax.sound.midi could read every
            // track's bytes.
            assertTrue(track, MidiSystem.getSequence(new ByteArrayInputStream(data)).getTickLength() > 0);
        }

        set("Game", "soundOn", false);
        set("AudioPlayer", "currentPlayer", null);
        call("Level", null, "playSoundId", 3);
        sleep(300);
        assertNull(get("AudioPlayer", "currentPlayer"));

        set("Game", "soundOn", true);
        call("Level", null, "playSoundId", 3);
        // With sound on, track 3 plays through players[3], the same object the array holds.
        waitFor("track 3 to play", () -> get("AudioPlayer", "currentPlayer") == players[3]);
    }
}
