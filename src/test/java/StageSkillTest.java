/*
 * Holds each skill key in turn on stage 1 and checks the mana it takes. Each round starts and ends
 * with the player standing (kind 0 or 1), so one skill's run never overlaps the next.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StageSkillTest {

    /** Keys 7, 9 and 0 start the three skills (states 72, 73, 74), each paid for from mana. */
    @Test
    void theThreeSkillsStartAndCostMana() throws Exception {
        Play.startToStageOne();
        int[] keys = { 55, 57, 48 };
        for (int s = 0; s < 3; s++) {
            byte state = (byte) (72 + s);
            int mana = GameScreen.player.mp;
            Phone.waitFor("the player to stand", 5, () -> GameScreen.player.kind <= 1);
            Phone.hold(keys[s], 150);
            Phone.waitFor("skill " + (s + 1), 3, () -> GameScreen.player.kind == state || GameScreen.player.mp < mana);
            // Column 2 of the skill's skillTable row is the cost. With 100 mana and a cost of 20,
            // mp must read 80.
            assertEquals(mana - GameScreen.player.skillTable[s][2], GameScreen.player.mp);
            Phone.waitFor("skill " + (s + 1) + " to end", 10, () -> GameScreen.player.kind <= 1);
        }
    }
}
