/*
 * Drives a new game from the main menu through the stage title and briefing into play, checking
 * the first mission's troops and lives. It then saves, ends the game, and checks that a new game
 * with a save present first asks whether to start over.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static squad.Harness.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsTheFirstMissionAndAsksFirstOverASave() {
        start();
        toMainMenu();
        choose(0);
        waitFor("the stage title", () -> state() == 5);
        assertEquals(0, num("Game", "currentStage"));
        assertEquals(0, num("Game", "currentLevel"));
        press(FIRE);
        waitFor("the briefing", () -> state() == 4);
        press(FIRE);
        waitFor("play", () -> state() == 6);
        assertEquals(3, num("Unit", "friendlyCount"));
        assertEquals(12, num("Game", "lives"));

        // End this game from the pause menu, with a save of stage 3 present.
        set("Game", "currentStage", (byte) 2);
        call("Game", null, "saveProgress");
        endGame();

        // With a save present, the first main-menu entry raises message 19 instead of the stage
        // title.
        choose(0);
        waitFor("the start-over question", () -> num("Game", "menuState") == 2);
        assertEquals(19, num("Game", "currentMessage"));
        // Entry 0 backs out of the question to the main menu.
        choose(0);
        waitFor("the main menu again", () -> num("Game", "menuState") == 0);
        assertEquals(3, state());

        // The first entry asks again, and entry 1 starts over at stage 0 rather than at the saved
        // stage.
        choose(0);
        choose(1);
        waitFor("the first stage's title", () -> state() == 5);
        assertEquals(0, num("Game", "currentStage"));
    }
}
