/*
 * Opens the pause menu during play, once with the right soft key and once through hideNotify, and
 * checks all three of its ways out: resuming to play, aborting to the retry screen and back to the
 * briefing, and ending the game on the end screen.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class PauseMenuTest {
    private static boolean paused() {
        return (Boolean) get("Game", "pauseMenuOpen");
    }

    @Test
    public void pauseMenuResumesAbortsAndEndsTheGame() {
        start();
        toMainMenu();
        choose(0);
        toPlay();

        press(SOFT_RIGHT);
        assertTrue(paused());
        assertEquals(1, num("Game", "menuState"));
        choose(0);
        assertFalse(paused());
        assertEquals(6, state());

        // hideNotify, which runs when the canvas is hidden, opens the pause menu by itself.
        call("Game", game(), "hideNotify");
        waitFor("the pause menu", () -> paused());

        // Abort: the retry screen, the survivors back among the troops, then the briefing.
        choose(1);
        assertEquals(23, num("Game", "currentMessage"));
        // Declining the abort question, message 23, returns to the pause menu.
        choose(0);
        assertEquals(1, num("Game", "menuState"));
        // Abort is chosen again and confirmed this time.
        choose(1);
        choose(1);
        waitFor("the retry screen", () -> state() == 9);
        // The retry screen shows 15 lives with the three survivors folded back in, and the
        // briefing shows 12 again once they are redeployed.
        assertEquals(15, num("Game", "lives"));
        waitFor("the briefing", () -> state() == 4);
        assertEquals(12, num("Game", "lives"));

        toPlay();
        press(SOFT_RIGHT);
        // Entry 2 ends the game; message 22 asks to confirm it, and entry 1 confirms.
        choose(2);
        assertEquals(22, num("Game", "currentMessage"));
        choose(1);
        waitFor("the end screen", () -> state() == 10);
        press(FIRE);
        toMainMenu();
    }
}
