import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StageDeathNoReviveTest {

    /** A death with no revive item before stage 7 opens the exit job, which ends on the title. */
    @Test
    void aDeathWithoutAReviveItemGoesBackToTheTitle() throws Exception {
        Phone phone = Play.startToStageOne();
        assertFalse(GameScreen.inventory.removeItemType((byte) 15), "a new game holds no revive item");
        // As in StageDeathTest, health is kept at 1 while fighting stage 1's waves (the death check
        // runs only while the stage's script is unfinished), so a soldier's next hit kills.
        Play.playUntil(phone, "the death", 90, () -> {
            if (GameScreen.screenState == 30 && GameScreen.player.hp > 1) GameScreen.player.hp = 1;
            return GameScreen.screenState != 30;
        });
        assertEquals(70, GameScreen.screenState, "the loading screen of the exit job");
        Phone.waitFor("the title", 20, () -> GameScreen.screenState == 20);
        assertNull(GameScreen.world, "the game's session is torn down");
    }
}
