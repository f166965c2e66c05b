/*
 * Loads each mission of each stage in turn, taking the count per stage from stageLevels[stage][1],
 * by setting currentStage and currentLevel and calling resetGame(false) on the game canvas. Each
 * mission must come up with a squad and something to fight, crates wherever there are buildings or
 * a gunner, and a turret wherever there is a post.
 */
package squad;

import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class MissionsTest {
    @Test
    public void everyMissionOfEveryStageLoadsWithASquadAndTheMeansToWin() {
        start();
        toMainMenu();
        byte[][] stages = (byte[][]) get("Game", "stageLevels");
        for (int stage = 0; stage < stages.length; stage++) {
            for (int level = 0; level < stages[stage][1]; level++) {
                String name = stage + "." + level;
                set("Game", "currentStage", (byte) stage);
                set("Game", "currentLevel", (byte) level);
                call("Game", game(), "resetGame", false);
                waitFor(name + " to load", () -> state() == 4 || state() == 5);
                assertTrue(name, num("Unit", "friendlyCount") > 0);
                assertTrue(name, num("Unit", "enemyCount") + num("Unit", "neutralCount") > 0);
                if (!enemies(0).isEmpty() || !units(4).isEmpty()) {
                    assertTrue(name + " has buildings or a gunner, so crates", num("Game", "crateCount") > 0);
                }
                if (!enemies(1).isEmpty()) {
                    assertTrue(name + " has a post, so a turret", !enemies(8).isEmpty());
                }
            }
        }
    }
}
