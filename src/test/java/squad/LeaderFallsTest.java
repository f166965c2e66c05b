/*
 * Brings down the leader in mission 1.0 with the second squad soldier moved 60 pixels off in x and
 * y. Checks that this soldier takes the lead, that a camera pan starts and hides the aim cursor,
 * and that the pan ends with the new leader's screen point within 48 pixels of 64,80.
 */
package squad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static squad.Harness.*;

import java.util.List;

import org.junit.Test;

public class LeaderFallsTest {
    @Test
    public void theNextSoldierLeadsAndTheCameraPansToIt() {
        start();
        toMainMenu();
        mission(1, 0, false);
        List<Object> squad = units(0);
        Object first = leader();
        place(squad.get(1), x(at(first)) + 60, y(at(first)) - 60);
        call("Unit", first, "takeDamage", 10, 0);
        waitFor("a new leader", () -> leader() != first);
        assertSame(squad.get(1), leader());
        assertNotNull(get("Game", "panOffset"));
        waitFor("the pan, which hides the aim cursor", () -> !(Boolean) get("Game", "cursorVisible"));
        waitFor("the camera to reach the new leader", () -> get("Game", "panOffset") == null);
        Object view = call("Level", null, "toScreen", at(leader()));
        assertSame(true, Math.abs(x(view) - 64) < 48 && Math.abs(y(view) - 80) < 48);
    }
}
