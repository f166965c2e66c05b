/*
 * Checks enemy behaviour in mission 1.1 with invulnerability on: a soldier walks, a soldier and a
 * rocket soldier moved near the leader fire a bullet and a rocket, and a hut raises a fallen
 * soldier as a new enemy.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static squad.Harness.*;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void soldiersWalkAndShootRocketSoldiersFireAndHutsRaiseTheFallen() {
        start();
        toMainMenu();
        mission(1, 1, true);
        Object leader = leader();
        int lx = x(at(leader));
        int ly = y(at(leader));

        Object walker = units(1).get(2);
        String from = xy(at(walker));
        waitFor("the soldier to walk", () -> !from.equals(xy(at(walker))));

        Object soldier = units(1).get(0);
        place(soldier, lx + 40, ly - 30);
        set("Unit", soldier, "stateTime", 0L);
        waitFor("a bullet", () -> live(0));

        Object rocketeer = units(3).get(0);
        place(rocketeer, lx - 40, ly - 30);
        set("Unit", rocketeer, "stateTime", 0L);
        waitFor("a rocket", () -> live(2));

        // The hut turns the fallen soldier into an enemy once its 20 s have passed.
        Object hut = enemies(7).get(0);
        set("Enemy", hut, "position", point(lx + 30, ly - 30));
        call("Unit", soldier, "takeDamage", 10, 0);
        waitFor("the soldier to fall", () -> num("Unit", soldier, "state") == 5);
        // enemyCount is read once the soldier is down; 300 ms later the soldier must still lie in
        // state 5, because the hut's wait has not yet passed.
        int enemies = num("Unit", "enemyCount");
        sleep(300);
        assertEquals(5, num("Unit", soldier, "state"));
        set("Enemy", hut, "lastSpawnTime", 0L);
        // With lastSpawnTime zeroed the wait is over, so the soldier rises in state 6 at the hut's
        // position, enemyCount goes up by one, and the hut stamps a new lastSpawnTime.
        waitFor("the fallen soldier to rise", () -> num("Unit", soldier, "state") == 6);
        assertEquals(enemies + 1, num("Unit", "enemyCount"));
        assertEquals("" + (lx + 30) + "," + (ly - 30), xy(at(soldier)));
        assertNotEquals(0L, get("Enemy", hut, "lastSpawnTime"));
    }
}
