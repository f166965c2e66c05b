/*
 * Chooses the sixth main-menu row, which opens the exit question. The first answer goes back to
 * the main menu with exitCommanded still false; the second sets exitCommanded, after which the
 * host holds a different current MIDlet.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static squad.Harness.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstThenDestroysTheMidlet() {
        start();
        toMainMenu();
        Object midlet = midlet();
        choose(5);
        waitFor("the exit question", () -> num("Game", "menuState") == 2);
        assertEquals(6, num("Game", "currentMessage"));
        choose(0);
        assertEquals(0, num("Game", "menuState"));
        assertFalse((Boolean) get("CannonFodder", midlet, "exitCommanded"));

        choose(5);
        choose(1);
        waitFor("the MIDlet to be destroyed", () -> (Boolean) get("CannonFodder", midlet, "exitCommanded"));
        waitFor("the host to take back the screen", () -> midlet() != midlet);
    }
}
