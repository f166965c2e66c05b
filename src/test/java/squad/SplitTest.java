/*
 * Splits the four-man squad with the left soft key, swaps control between the two halves, and
 * walks the leader onto the other half so the groups join up again.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import java.util.List;

import org.junit.Test;

public class SplitTest {
    /**
     * Joins each soldier's deferred value, in squad order, into a string such as "0011".
     */
    private static String deferred(List<Object> squad) {
        String s = "";
        for (Object soldier : squad) {
            s += num("Unit", soldier, "deferred");
        }
        return s;
    }

    @Test
    public void theLeftSoftKeySplitsSwapsAndTheLeaderJoinsTheGroupsUp() {
        start();
        toMainMenu();
        mission(1, 0, true);
        face(270);
        List<Object> squad = units(0);
        assertFalse((Boolean) get("Game", "squadSplit"));

        // The first press splits the squad: the back two are deferred and the last one is put in
        // state 9.
        press(SOFT_LEFT);
        assertTrue((Boolean) get("Game", "squadSplit"));
        assertTrue((Boolean) get("Game", "canSwapGroups"));
        assertEquals("0011", deferred(squad));
        assertEquals(9, num("Unit", squad.get(3), "state"));

        // A second press swaps the groups: the front two are deferred, soldier 2 leads, and
        // soldier 0 is in state 9.
        press(SOFT_LEFT);
        assertEquals("1100", deferred(squad));
        assertSame(squad.get(2), leader());
        assertEquals(9, num("Unit", squad.get(0), "state"));

        Object other = at(squad.get(0));
        // Moving the leader onto the other group's position joins them, and every soldier's
        // deferred value returns to 0.
        place(squad.get(2), x(other), y(other));
        waitFor("the groups to join", () -> !(Boolean) get("Game", "squadSplit"));
        assertEquals("0000", deferred(squad));
    }
}
