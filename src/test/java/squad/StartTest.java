/*
 * Checks that the game passes the intro and splash screens by itself and reaches the main menu,
 * state 3, on its first page.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static squad.Harness.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introAndSplashLeadToTheMainMenu() {
        start();
        waitFor("the main menu", () -> state() == 3);
        assertEquals(0, num("Game", "menuState"));
    }
}
