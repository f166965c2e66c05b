/*
 * Reads the help text and the version string straight from the game, then opens the credits from
 * the fifth main-menu row and steps through them.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void creditsShowHelpVersionAndScrollingCredits() {
        start();
        toMainMenu();
        String help = (String) call("TextResources", null, "getText", 90);
        assertFalse(help.contains("%"));
        assertTrue(help, help.contains("SO DO 1/3.") && help.contains("7/9 THROWS"));
        assertEquals("1.0.0", get("Game", "versionString"));

        choose(4);
        waitFor("the credits", () -> num("Game", "menuState") == 5);
        assertEquals(0, num("Game", "creditIndex"));
        press(FIRE);
        assertEquals(1, num("Game", "creditIndex"));
        int y = num("Game", "creditsY");
        // creditsY must fall more than 10 below the value read just before, so the credits scroll
        // up without any input.
        waitFor("the credits to scroll", () -> num("Game", "creditsY") < y - 10);
        // The first left soft key only goes back to credit 0 and stays on the credits screen; the
        // second returns to the main menu.
        press(SOFT_LEFT);
        assertEquals(0, num("Game", "creditIndex"));
        assertEquals(5, num("Game", "menuState"));
        press(SOFT_LEFT);
        assertEquals(0, num("Game", "menuState"));
    }
}
