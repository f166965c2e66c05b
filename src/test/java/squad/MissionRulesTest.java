/*
 * Checks mission rules by calling the game's own methods directly, after one start at the main
 * menu. The tests cover the battle status drawn from unit, building, ammo and crate counts;
 * splitting, swapping and rejoining the squad and choosing a new leader; the pool of 8
 * projectiles; damage to buildings and posts; and the vehicle's hit box and wear.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the missions rest on, through the game's own methods, with the game on its menu. */
public class MissionRulesTest {
    @BeforeClass
    public static void startGame() {
        start();
        toMainMenu();
    }

    /**
     * Resets the unit table with initUnits, then adds count type-0 soldiers in a row at x 0, 20,
     * 40 and so on, all at y 50, and selects only the first.
     */
    private static Object[] squad(int count) {
        call("Unit", null, "initUnits", count);
        Object[] squad = new Object[count];
        for (int i = 0; i < count; i++) {
            try {
                squad[i] = type("Unit").getConstructor(type("Point"), byte.class).newInstance(point(20 * i, 50), (byte) 0);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            call("Unit", squad[i], "setSelected", i == 0);
            call("Unit", null, "addUnit", squad[i]);
        }
        return squad;
    }

    /**
     * Joins each soldier's deferred flag in order, so a four-soldier squad whose last two are
     * deferred reads 0011.
     */
    private static String deferred(Object[] squad) {
        String s = "";
        for (Object soldier : squad) {
            s += num("Unit", soldier, "deferred");
        }
        return s;
    }

    /**
     * Sets the friendly, enemy, neutral, building, bomb and crate counts, with missiles held at 0
     * so ammo means bombs alone, and returns getBattleStatus.
     */
    private static int status(int friendly, int enemies, int structures, int towers, int ammo, int crates) {
        set("Unit", "friendlyCount", friendly);
        set("Unit", "enemyCount", enemies);
        set("Unit", "neutralCount", structures);
        set("Game", "buildingCount", towers);
        set("Game", "bombs", ammo);
        set("Game", "missiles", 0);
        set("Game", "crateCount", crates);
        return (Integer) call("Unit", null, "getBattleStatus");
    }

    @Test
    public void battleStatusAnswersGoOnWonLostAndOutOfExplosives() {
        // Taken as 0 go on, 1 won, 2 lost, 3 out of explosives. Enemies left means go on, and none
        // left with no structures is a win. No squad is a loss even with enemies left. A standing
        // building with no bombs and no crates gives 3, but one bomb or one crate keeps it at 0.
        assertEquals(0, status(2, 1, 0, 0, 0, 0));
        assertEquals(1, status(1, 0, 0, 0, 0, 0));
        assertEquals(2, status(0, 0, 0, 0, 0, 0));
        assertEquals(2, status(0, 3, 1, 1, 0, 0));
        assertEquals(3, status(2, 0, 1, 1, 0, 0));
        assertEquals(0, status(2, 0, 1, 1, 1, 0));
        assertEquals(0, status(2, 0, 1, 1, 0, 1));
    }

    @Test
    public void splittingSwappingRejoiningAndANewLeader() {
        Object[] two = squad(2);
        call("Unit", null, "splitSquad");
        assertEquals("01", deferred(two));

        Object[] four = squad(4);
        call("Unit", null, "splitSquad");
        assertEquals("0011", deferred(four));
        // Four soldiers split in halves, and the first soldier of the deferred half is put in
        // state 9.
        assertEquals(9, num("Unit", four[2], "state"));
        call("Unit", null, "swapGroups");
        assertEquals("1100", deferred(four));
        // swapGroups flips every flag and gives the lead to four[2], the first soldier of the
        // other group.
        assertSame(four[2], leader());
        call("Unit", null, "joinGroups");
        assertEquals("0000", deferred(four));

        // While the leader four[2] still stands, promoteNewLeader answers false.
        assertFalse((Boolean) call("Unit", null, "promoteNewLeader"));
        set("Unit", four[1], "deferred", (byte) 1);
        call("Unit", four[2], "takeDamage", 10, 0);
        assertTrue((Boolean) call("Unit", null, "promoteNewLeader"));
        // With four[2] down and four[1] moved to the other group, four[0], from the fallen
        // leader's group, takes over.
        assertSame(four[0], leader());

        // With every other soldier in the other group, that group is brought back in.
        Object[] three = squad(3);
        set("Unit", three[1], "deferred", (byte) 1);
        set("Unit", three[2], "deferred", (byte) 1);
        call("Unit", three[0], "takeDamage", 10, 0);
        assertTrue((Boolean) call("Unit", null, "promoteNewLeader"));
        assertSame(three[1], leader());
        assertEquals("000", deferred(three));
    }

    @Test
    public void aFullPoolDropsNewShotsUntilOneHasFinished() {
        call("Projectile", null, "clearAll");
        // Fills all 8 slots, each shot carrying its slot index as its direction, so the slots can
        // be told apart afterwards.
        for (int i = 0; i < 8; i++) {
            call("Projectile", null, "spawn", point(0, 0), i, 8, 8, (byte) 0, (byte) 0, false);
        }
        Object[] pool = ((Object[]) get("Projectile", "pool")).clone();
        call("Projectile", null, "spawn", point(0, 0), 99, 8, 8, (byte) 1, (byte) 0, false);
        // The ninth spawn, with direction 99, changes no slot and leaves busy false, so a full
        // pool drops the shot.
        assertEquals(8, num("Projectile", "poolSize"));
        for (int i = 0; i < 8; i++) {
            assertEquals(i, num("Projectile", pool[i], "direction"));
        }
        assertFalse((Boolean) get("Projectile", "busy"));

        set("Projectile", pool[5], "frame", -1);
        call("Projectile", null, "spawn", point(0, 0), 99, 8, 8, (byte) 1, (byte) 0, false);
        // With slot 5's frame at -1, which live() reads as finished, the spawn reuses that same
        // object, writes direction 99 and sets busy.
        assertSame(pool[5], ((Object[]) get("Projectile", "pool"))[5]);
        assertEquals(99, num("Projectile", pool[5], "direction"));
        assertTrue((Boolean) get("Projectile", "busy"));
    }

    private static Object enemy(int kind) {
        try {
            return type("Enemy").getConstructor(type("Point"), byte.class).newInstance(point(0, 0), (byte) kind);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean flag(Object enemy, String name) {
        return (Boolean) get("Enemy", enemy, name);
    }

    @Test
    public void structuresFallAtZeroHitPointsOrArmorAndPostsOnlyToShells() {
        Object building = enemy(0);
        // Two 50-point hits, the second with argument 2, leave the building standing. A third with
        // argument 0 sets dying but not upperFalling; only a later 100-point hit with argument 1
        // sets that.
        call("Enemy", building, "damage", 50, 0);
        call("Enemy", building, "damage", 50, 2);
        assertFalse(flag(building, "dying"));
        call("Enemy", building, "damage", 50, 0);
        assertTrue(flag(building, "dying"));
        assertFalse(flag(building, "upperFalling"));
        call("Enemy", building, "damage", 100, 1);
        assertTrue(flag(building, "upperFalling"));

        Object post = enemy(1);
        call("Enemy", post, "damageByType", 150, (byte) 0, (byte) 1, (byte) 2);
        // 150 damage with last byte 2 takes the post to 0 hit points yet leaves dying false. 50
        // more with last byte 3, a shell in Harness's projectile list, sets dying.
        assertEquals(0, num("Enemy", post, "hitPoints"));
        assertFalse(flag(post, "dying"));
        call("Enemy", post, "damageByType", 50, (byte) 0, (byte) 1, (byte) 3);
        assertTrue(flag(post, "dying"));
    }

    @Test
    public void theVehicleTakesHitsInItsBoxAndBlowsUpWhenWornDown() {
        Object[] squad = squad(1);
        set("Unit", squad[0], "inVehicle", true);
        Object sprite;
        try {
            sprite = type("Sprite").getConstructor(byte.class).newInstance((byte) 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        call("Sprite", sprite, "loadSingle", "v.png");
        set("Game", "vehicleSprite", sprite);
        call("Game", null, "placeVehicle", point(100, 100));
        // Points up to 9 pixels off the centre on both axes are inside, while 10 off on a single
        // axis is outside, so the box runs from 91 to 109 each way.
        for (int[] p : new int[][] {{100, 100}, {91, 91}, {109, 109}}) {
            assertTrue((Boolean) call("Game", null, "isAtVehicle", point(p[0], p[1])));
        }
        for (int[] p : new int[][] {{90, 100}, {110, 100}, {100, 90}, {100, 110}}) {
            assertFalse((Boolean) call("Game", null, "isAtVehicle", point(p[0], p[1])));
        }

        // 50 damage leaves vehicleState 0 with the soldier aboard. 30 more, 80 in all, sets state
        // 2, puts the soldier out, and stops isAtVehicle answering true even at the centre.
        call("Game", null, "damageVehicle", 50, (byte) 0);
        assertEquals(0, num("Game", "vehicleState"));
        assertTrue((Boolean) get("Unit", squad[0], "inVehicle"));
        call("Game", null, "damageVehicle", 30, (byte) 0);
        assertEquals(2, num("Game", "vehicleState"));
        assertFalse((Boolean) get("Unit", squad[0], "inVehicle"));
        assertFalse((Boolean) call("Game", null, "isAtVehicle", point(100, 100)));
        call("Game", null, "clearVehicle");
    }
}
