/*
 * Chooses Continue, the second main-menu row, twice. With no saved record the stage title comes up
 * at stage 0 and hasSave is false. After a record is written into the game's record store, the
 * briefing comes up instead, with hasSave true and the saved stage, mission, kills and losses in
 * place.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedStageMissionAndScores() throws Exception {
        start();
        toMainMenu();

        // No record: the game goes on at the current stage.
        choose(1);
        waitFor("the stage title", () -> state() == 5);
        assertFalse((Boolean) get("Game", "hasSave"));
        assertEquals(0, num("Game", "currentStage"));
        // Plays and then ends the game, so the main menu is back before the record is written and
        // Continue is chosen again.
        toPlay();
        endGame();

        // A record as an earlier session saved it: best 0/0, then stage 2, mission 2, scores 12 and 3.
        RecordStore store = RecordStore.openRecordStore("cfmsave", true);
        byte[] record = ("00" + "0000000000" + "0000000000" + "11" + "0000000012" + "0000000003").getBytes();
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();

        choose(1);
        waitFor("the briefing", () -> state() == 4);
        assertTrue((Boolean) get("Game", "hasSave"));
        assertEquals(1, num("Game", "currentStage"));
        assertEquals(1, num("Game", "currentLevel"));
        assertEquals(12, num("Game", "kills"));
        assertEquals(3, num("Game", "losses"));
    }
}
