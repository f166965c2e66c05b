/*
 * Boards and leaves a vehicle with FIRE, then boards again and drives it over an enemy. Two
 * rockets are then fired into it: the first leaves the squad aboard, and the second blows the
 * vehicle up and puts the leader out.
 */
package squad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class VehicleTest {
    /**
     * True only when every soldier of the squad is in the vehicle.
     */
    private static boolean aboard() {
        for (Object soldier : units(0)) {
            if (!(Boolean) get("Unit", soldier, "inVehicle")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the vehicle at the cursor position and gives the game thread 100 ms to pick it up.
     */
    private static void vehicleUnderCursor() {
        Object cursor = get("Game", "playerPosition");
        call("Game", null, "placeVehicle", point(x(cursor), y(cursor)));
        sleep(100);
    }

    private static void rocketAtVehicle() {
        Object vehicle = call("Game", null, "getVehiclePosition");
        // Subtraction binds before the shift, so the shot starts 40 pixels left of the vehicle,
        // with both coordinates in 8.8 fixed point.
        call("Projectile", null, "spawn", point(x(vehicle) - 40 << 8, y(vehicle) << 8), 0, 8, 11, (byte) 3, (byte) 2, false);
    }

    @Test
    public void fireBoardsDrivingRunsEnemiesOverShotsBlowItUpAndFireGetsOut() {
        start();
        toMainMenu();
        mission(1, 1, true);
        face(270);
        vehicleUnderCursor();
        // FIRE on the vehicle boards the whole squad, and a second FIRE puts the leader out.
        press(FIRE);
        assertTrue(aboard());
        press(FIRE);
        assertFalse((Boolean) get("Unit", leader(), "inVehicle"));

        face(270);
        vehicleUnderCursor();
        press(FIRE);
        assertTrue(aboard());
        face(270);
        Object from = at(leader());
        Object enemy = units(1).get(0);
        place(enemy, x(from), y(from) - 30);
        // The enemy stands 30 pixels ahead, and holding UP for 1200 ms must carry the leader more
        // than 20 pixels up, over it.
        hold(UP, 1200);
        assertTrue(y(at(leader())) < y(from) - 20);
        // The game thread may move the leader between the two reads, so this waits until they agree.
        waitFor("the vehicle to follow", () -> xy(at(leader())).equals(xy(call("Game", null, "getVehiclePosition"))));
        waitFor("the enemy to be run over", () -> num("Unit", enemy, "state") == 5);

        rocketAtVehicle();
        // The first hit leaves the vehicle at 30 health with the squad still aboard.
        waitFor("the first hit", () -> num("Game", "vehicleHealth") == 30);
        assertTrue(aboard());
        rocketAtVehicle();
        // The second hit blows the vehicle up, vehicleState 2, and the leader is no longer aboard.
        waitFor("the vehicle to blow up", () -> num("Game", "vehicleState") == 2);
        assertFalse((Boolean) get("Unit", leader(), "inVehicle"));
    }
}
