/*
 * Checks the leader's controls in mission 1.0 with invulnerability on. Holding up walks toward the
 * cursor, moves the view and brings the rest of the squad past the start point. A down press stops
 * the walk. Left and right turn the facing, left by a multiple of 5 degrees.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class MovingTest {
    @Test
    public void upWalksTowardTheCursorDownStopsLeftAndRightTurn() {
        start();
        toMainMenu();
        mission(1, 0, true);
        Object leader = leader();
        face(270);
        Object from = at(leader);
        String view = xy(call("Level", null, "getViewOffset"));
        hold(UP, 1500);
        Object to = at(leader);
        // Facing 270 walks toward smaller y: in 1.5 s the leader must move more than 20 pixels up
        // while drifting less than 4 sideways.
        assertTrue(xy(from) + " to " + xy(to), y(from) - y(to) > 20);
        assertTrue(Math.abs(x(from) - x(to)) < 4);
        assertNotEquals(view, xy(call("Level", null, "getViewOffset")));
        for (Object soldier : units(0)) {
            if (soldier != leader) {
                assertTrue(y(at(soldier)) < y(from));
            }
        }

        hold(UP, 300);
        press(DOWN);
        assertEquals(0, num("Unit", leader, "state"));
        Object stopped = at(leader);
        sleep(300);
        assertEquals(xy(stopped), xy(at(leader)));

        hold(LEFT, 200);
        int left = num("Unit", leader, "facing");
        assertTrue(left < 270 && (270 - left) % 5 == 0);
        hold(RIGHT, 400);
        assertTrue(num("Unit", leader, "facing") > left);
    }
}
