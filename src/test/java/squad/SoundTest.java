package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static squad.Harness.*;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theControllerHoldsAPlayerPerTrackAndPlaysOnlyWithSoundOn() {
        start();
        toMainMenu();
        Object sound = get("Level", "sound");
        assertEquals("AudioPlayer", sound.getClass().getName());
        Object[] players = (Object[]) get("AudioPlayer", "players");
        assertEquals(9, players.length);
        for (Object player : players) {
            assertNotNull(player);
        }

        set("Game", "soundOn", false);
        set("AudioPlayer", "currentPlayer", null);
        call("Level", null, "playSoundId", 3);
        sleep(300);
        assertNull(get("AudioPlayer", "currentPlayer"));

        set("Game", "soundOn", true);
        call("Level", null, "playSoundId", 3);
        waitFor("track 3 to play", () -> get("AudioPlayer", "currentPlayer") == players[3]);
    }
}
