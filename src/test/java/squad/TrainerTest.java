/*
 * Enters the trainer by typing a code on the main menu, picks stage 3, mission 1 and both options,
 * and checks in play that the leader takes no harm and that grenades are not used up.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import org.junit.Test;

public class TrainerTest {
    @Test
    public void theTrainerCodePicksAMissionAndItsOptions() {
        start();
        toMainMenu();
        // Typing the digits 7, 8, 6, 1 opens the trainer, menuState 6.
        for (int key : new int[] {'7', '8', '6', '1'}) {
            press(key);
        }
        waitFor("the trainer", () -> num("Game", "menuState") == 6);
        // LEFT from stage 0 wraps to stage 9, and four RIGHT presses wrap forward through 0 to 3.
        press(LEFT);
        assertEquals(9, num("Game", "currentStage"));
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, num("Game", "currentStage"));
        press(DOWN);
        // On the level row, LEFT wraps to level 2, and two RIGHT presses go through 0 to 1, so
        // stage 3 has three levels.
        press(LEFT);
        assertEquals(2, num("Game", "currentLevel"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, num("Game", "currentLevel"));
        // The next two rows turn on option A with RIGHT and option B with LEFT.
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        assertTrue((Boolean) get("Game", "invulnerable"));
        assertTrue((Boolean) get("Game", "unlimitedExplosives"));
        press(FIRE);
        toPlay();
        assertEquals(3, num("Game", "currentStage"));
        assertEquals(1, num("Game", "currentLevel"));

        // Option A: the squad takes no harm; option B: grenades don't run down.
        Object leader = get("Unit", "leader");
        // The leader's health is still 10 after a 50-point hit.
        call("Unit", leader, "takeDamage", 50, 0);
        assertEquals(10, num("Unit", leader, "health"));
        set("Game", "bombs", 2);
        // Key 7 throws a grenade, yet the count stays at 2.
        press('7');
        waitFor("a grenade", () -> live(1));
        assertEquals(2, num("Game", "bombs"));
    }
}
