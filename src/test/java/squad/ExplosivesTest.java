package squad;

import static org.junit.Assert.assertEquals;
import static squad.Harness.*;

import org.junit.Test;

public class ExplosivesTest {
    /**
     * Sets position, lowerPos and upperPos alike, so every point the test relies on is at the
     * spot.
     */
    private static void putEnemy(Object enemy, int x, int y) {
        set("Enemy", enemy, "position", point(x, y));
        set("Enemy", enemy, "lowerPos", point(x, y));
        set("Enemy", enemy, "upperPos", point(x, y));
    }

    @Test
    public void cratesGiveAmmoAndExplosionsKillBlowUpCratesAndBringDownBuildings() {
        start();
        toMainMenu();
        mission(7, 2, true);
        // 270 degrees faces up the screen, toward smaller y.
        face(270);
        Object leader = leader();
        int lx = x(at(leader));
        int ly = y(at(leader));
        int crates = num("Game", "crateCount");

        // Walking over a crate gives four grenades or four rockets.
        putEnemy(enemies(4).get(0), lx - 4, ly - 4);
        // Kind 4 gives the grenades. Each crate taken lowers crateCount by one.
        waitFor("the grenades", () -> num("Game", "bombs") == 4);
        putEnemy(enemies(5).get(0), lx - 4, ly - 4);
        waitFor("the rockets", () -> num("Game", "missiles") == 4);
        assertEquals(crates - 2, num("Game", "crateCount"));

        // A grenade ends on the enemy in its way, and the blast kills it.
        Object enemy = units(1).get(0);
        place(enemy, lx, ly - 40);
        // Key 7 throws a grenade and uses one of the four.
        press('7');
        assertEquals(3, num("Game", "bombs"));
        waitFor("the enemy to fall", () -> num("Unit", enemy, "state") == 5);

        // A rocket blows up where its flight ends, and takes the crate there with it.
        Object crate = enemies(5).get(0);
        // Put 88 pixels straight ahead, where the rocket's flight ends.
        putEnemy(crate, lx, ly - 88);
        sleep(500);
        press('0');
        assertEquals(3, num("Game", "missiles"));
        waitFor("the crate to go", () -> num("Enemy", crate, "kind") == 9);
        assertEquals(crates - 3, num("Game", "crateCount"));
        // Blowing up the rocket crate gives no rockets back.
        assertEquals(3, num("Game", "missiles"));

        // A grenade's blast brings the building down.
        int towers = num("Game", "buildingCount");
        Object building = enemies(0).get(0);
        putEnemy(building, lx - 16, ly - 84);
        sleep(500);
        press('7');
        waitFor("the building to fall", () -> num("Game", "buildingCount") == towers - 1);
        assertEquals(true, get("Enemy", building, "dead"));

        // Without ammo the keys throw nothing.
        set("Game", "bombs", 0);
        set("Game", "missiles", 0);
        // A second's pause lets earlier shots finish, so live() sees only what these keys would
        // throw.
        sleep(1000);
        press('7');
        press('0');
        sleep(100);
        assertEquals(false, live(1) || live(2));
    }
}
