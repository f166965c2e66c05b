/*
 * Checks three ways a mission is lost. Losing the squad with lives left shows the retry screen,
 * and fire leads back to the briefing and a fresh mission with 4 soldiers and 7 lives. With lives
 * set to 0 the same loss shows the end screen with roundWon false. In mission 1.1, blowing up
 * every crate while a building still stands sets outOfExplosives and shows the retry screen.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class LossTest {
    private static void loseSquad() {
        for (Object soldier : units(0)) {
            call("Unit", soldier, "takeDamage", 10, 0);
        }
    }

    @Test
    public void losingTheSquadRetriesUntilNoTroopsAreLeftAndNoExplosivesRetries() {
        start();
        toMainMenu();
        mission(1, 0, false);
        loseSquad();
        waitFor("the retry screen", () -> state() == 9);
        assertFalse((Boolean) get("Game", "outOfExplosives"));
        press(FIRE);
        waitFor("the briefing again", () -> state() == 4);
        toPlay();
        assertEquals(4, num("Unit", "friendlyCount"));
        assertEquals(7, num("Game", "lives"));

        set("Game", "lives", 0);
        loseSquad();
        waitFor("the end screen", () -> state() == 10);
        assertFalse((Boolean) get("Game", "roundWon"));
        press(FIRE);
        toMainMenu();

        // Buildings left, no explosives and no crates: the mission is retried.
        mission(1, 1, true);
        // Spawns a projectile at each crate's position, converted by toFixed, that blows the crate
        // up, as the following wait on crateCount shows.
        for (Object crate : enemies(4)) {
            call("Projectile", null, "spawn", call("Point", get("Enemy", crate, "position"), "toFixed"), 0, 0, 0, (byte) 0, (byte) 4, false);
        }
        for (Object crate : enemies(5)) {
            call("Projectile", null, "spawn", call("Point", get("Enemy", crate, "position"), "toFixed"), 0, 0, 0, (byte) 0, (byte) 4, false);
        }
        waitFor("the crates to blow up", () -> num("Game", "crateCount") == 0);
        waitFor("the retry screen", () -> state() == 9);
        assertTrue((Boolean) get("Game", "outOfExplosives"));
        assertEquals(1, num("Game", "buildingCount"));
    }
}
