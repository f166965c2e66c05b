/*
 * Turns sound off on the sound screen, leaves it, and checks that the single cfmset record holds
 * "0". It then checks that loadSettings reads sound back off after the field has been forced on.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundSettingTest {
    @Test
    public void theSoundSettingTogglesIsSavedAndReadBack() throws Exception {
        start();
        toMainMenu();
        assertTrue((Boolean) get("Game", "soundOn"));
        choose(2);
        waitFor("the sound screen", () -> num("Game", "menuState") == 3);
        // LEFT turns sound off, and after two RIGHT presses it is off again.
        press(LEFT);
        assertFalse((Boolean) get("Game", "soundOn"));
        press(RIGHT);
        press(RIGHT);
        assertFalse((Boolean) get("Game", "soundOn"));
        // The left soft key leaves the sound screen, and by then the setting has been stored.
        press(SOFT_LEFT);
        waitFor("the main menu", () -> num("Game", "menuState") == 0);

        RecordStore store = RecordStore.openRecordStore("cfmset", false);
        assertEquals("0", new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();

        // What the next start does: loadSettings reads the record back.
        set("Game", "soundOn", true);
        call("Game", null, "loadSettings");
        assertFalse((Boolean) get("Game", "soundOn"));
    }
}
