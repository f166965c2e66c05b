/*
 * Plays winning missions through to their screens. A won mission moves to the next level and adds
 * four lives. A won last mission of a stage adds five lives plus the surviving troops, moves to
 * the next stage and writes the save record. A won last stage ends on the won end screen with a
 * better best score.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OutcomesTest {
    @Test
    public void winsLeadToTheNextMissionTheNextStageAndTheWonEndScreen() throws Exception {
        start();
        toMainMenu();
        mission(1, 0, true);
        int lives = num("Game", "lives");
        defeatEnemies();
        waitFor("mission won", () -> state() == 7);
        assertEquals(1, num("Game", "currentLevel"));
        assertEquals(lives + 4, num("Game", "lives"));
        press(FIRE);
        waitFor("the next briefing", () -> state() == 4);

        // The stage's last mission: the stage screen, five more troops and a save.
        toPlay();
        // Surviving troops count toward the stage bonus, so they are summed with the lives before
        // the win.
        int before = num("Game", "lives") + num("Unit", "friendlyCount");
        defeatEnemies();
        waitFor("stage won", () -> state() == 8);
        assertEquals(before + 5, num("Game", "lives"));
        press(FIRE);
        waitFor("the next stage's title", () -> state() == 5);
        assertEquals(2, num("Game", "currentStage"));
        // Opening with false only opens an existing store, so this also requires that the stage
        // win wrote a save.
        RecordStore store = RecordStore.openRecordStore("cfmsave", false);
        String record = new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();
        // After moving to stage 2, the two characters at offsets 22 and 23 of the record read
        // "20".
        assertEquals("20", record.substring(22, 24));

        toPlay();
        endGame();

        // The last stage: the end screen, won, with a better best score saved.
        mission(9, 1, true);
        defeatEnemies();
        waitFor("stage won", () -> state() == 8);
        press(FIRE);
        waitFor("the end screen", () -> state() == 10);
        assertTrue((Boolean) get("Game", "roundWon"));
        assertTrue((Boolean) get("Game", "hasHighScore"));
        assertEquals(9, num("Game", "bestStage"));
        assertTrue(num("Game", "bestKills") > 0);

        // The end screen: fire returns to the main menu.
        press(FIRE);
        toMainMenu();
    }
}
