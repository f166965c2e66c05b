/*
 * Puts the enemy turret and its gunner 40 pixels above the squad and waits for a shell. It kills
 * the gunner with a grenade, mounts the turret with FIRE, destroys an enemy post with two shells,
 * and dismounts with FIRE again.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class TurretTest {
    @Test
    public void theGunnerFiresThenTheSquadMountsShellsThePostAndDismounts() {
        start();
        toMainMenu();
        mission(2, 0, true);
        face(270);
        Object leader = leader();
        int lx = x(at(leader));
        int ly = y(at(leader));

        // The gunner on its turret turns to the squad and fires a shell.
        Object turret = enemies(8).get(0);
        Object gunner = units(4).get(0);
        set("Enemy", turret, "position", point(lx, ly - 40));
        place(gunner, lx, ly - 40);
        set("Unit", gunner, "stateTime", 0L);
        waitFor("a shell", () -> live(3));
        // After firing, the gunner faces 90 and the turret faces 0.
        assertEquals(90, num("Unit", gunner, "facing"));
        assertEquals(0, num("Enemy", turret, "facing"));

        // Shots don't hurt the gunner; a grenade's blast does.
        set("Game", "bombs", 1);
        press('7');
        // The grenade from key 7 brings the gunner to state 5.
        waitFor("the gunner to fall", () -> num("Unit", gunner, "state") == 5);

        // Standing 20 pixels below the turret, the leader mounts it with FIRE and takes the
        // turret's position.
        place(leader, lx, ly - 20);
        sleep(200);
        press(FIRE);
        assertTrue((Boolean) get("Unit", leader, "onTurret"));
        assertEquals(xy(get("Enemy", turret, "position")), xy(at(leader)));

        // Two shells bring the post down.
        Object post = enemies(1).get(0);
        int targets = num("Unit", "neutralCount");
        set("Enemy", post, "position", point(lx - 18, ly - 40 - 20 - 60 - 18));
        press('7');
        // The pause lets the first shell land before the second is fired.
        sleep(400);
        press('7');
        waitFor("the post to fall", () -> num("Enemy", post, "kind") == 9);
        assertEquals(targets - 1, num("Unit", "neutralCount"));

        // A second FIRE dismounts the leader.
        press(FIRE);
        assertFalse((Boolean) get("Unit", leader, "onTurret"));
    }
}
