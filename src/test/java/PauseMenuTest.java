import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PauseMenuTest {

    /**
     * From the title (the cursor on the new-game entry) into the world, free to move: the new game up to
     * the intro story; from there the test runs the load job the end of stage 0's script runs (mode 1,
     * setOverlay(0, LOAD_NEXT_STAGE)), skipping the scripted stage 0, and fire closes stage 1's opening
     * talk. Unlike Play.startToStageOne, which keeps mode 0 and its level-30 player, this runs mode 1:
     * a level-1 player.
     */
    static Phone toWorld(Phone phone) throws Exception {
        Play.newGameToStory(phone);
        GameScreen.mode = 1;
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("the world", 30, () -> GameScreen.screenState == 30 && !GameHelper.transitionActive);
        Phone.waitFor("stage 1's opening talk", 5, () -> GameScreen.awaitingConfirm);
        phone.pressUntil(-5, "stage 1's opening talk to close", () -> !GameScreen.awaitingConfirm);
        return phone;
    }

    @Test
    void rightSoftKeyOpensThePauseMenuWhoseEntriesDoWhatTheySay() throws Exception {
        Phone phone = toWorld(StartTest.startToTitle());
        GameScreen screen = Phone.screen();
        short x = GameScreen.player.worldX;
        phone.press(-7);
        Phone.waitFor("the pause menu", 5, () -> GameScreen.screenState == 80);
        // Continue: back in the world where it was.
        phone.press(-5);
        Phone.waitFor("the world", 5, () -> GameScreen.screenState == 30);
        assertEquals(x, GameScreen.player.worldX);
        assertEquals(1, GameScreen.world.stage);
        // Help (past the sound entry, which SoundTest switches) and about return to the menu.
        phone.press(-7);
        Phone.waitFor("the pause menu", 5, () -> GameScreen.screenState == 80 && screen.pauseMenuIndex == 0);
        phone.press(-2);
        phone.press(-2);
        phone.press(-5);
        Phone.waitFor("help", 5, () -> GameScreen.screenState == 21);
        phone.press(-7);
        Phone.waitFor("the pause menu", 5, () -> GameScreen.screenState == 80);
        phone.press(-2);
        phone.press(-5);
        Phone.waitFor("about", 5, () -> GameScreen.screenState == 22);
        phone.press(-7);
        Phone.waitFor("the pause menu", 5, () -> GameScreen.screenState == 80);
        // Back to the title: the exit job tears the world down.
        phone.press(-2);
        assertEquals(4, screen.pauseMenuIndex);
        phone.press(-5);
        Phone.waitFor("the title", 30, () -> GameScreen.screenState == 20 && !GameHelper.transitionActive);
        assertNull(GameScreen.world);
    }
}
