/*
 * Opens the best score screen from the fourth main-menu row, then checks that the left soft key
 * returns to the main menu while gameState stays 3.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static squad.Harness.*;

import org.junit.Test;

public class BestScoreTest {
    @Test
    public void theBestScoreScreenOpensFromItsRowAndBackReturns() {
        start();
        toMainMenu();
        choose(3);
        waitFor("the best score screen", () -> num("Game", "menuState") == 4);
        assertEquals(7, num("Game", "currentMessage"));
        sleep(200);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> num("Game", "menuState") == 0);
        assertEquals(3, state());
    }
}
