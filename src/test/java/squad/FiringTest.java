/*
 * Starts mission 1.0 with invulnerability off. Checks that fire hits an enemy soldier placed 35
 * pixels ahead of the leader and counts a kill, and that a squad soldier brought down counts as a
 * loss and lowers friendlyCount.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class FiringTest {
    @Test
    public void fireShootsTheEnemyInFrontAndFallsCountAsKillsAndLosses() {
        start();
        toMainMenu();
        mission(1, 0, false);
        face(270);
        Object leader = leader();
        Object enemy = units(1).get(0);
        place(enemy, x(at(leader)), y(at(leader)) - 35);
        int kills = num("Game", "kills");
        press(FIRE);
        // fireStartTime must be under 600 ms old, so the fire press itself started the shot.
        assertTrue(System.currentTimeMillis() - ((Number) get("Game", "fireStartTime")).longValue() < 600);
        waitFor("the enemy to fall", () -> num("Unit", enemy, "state") == 5);
        assertEquals(kills + 1, num("Game", "kills"));

        Object soldier = units(0).get(1);
        int friendly = num("Unit", "friendlyCount");
        call("Unit", soldier, "takeDamage", 10, 90 << 8);
        waitFor("the soldier to fall", () -> num("Unit", soldier, "state") == 5);
        assertEquals(1, num("Game", "losses"));
        assertEquals(friendly - 1, num("Unit", "friendlyCount"));
    }
}
