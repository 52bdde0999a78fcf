import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StageScriptTest {

    /** Stage 1's script: opening line, three locked waves at scroll 225, 520 and 700, then the right-edge exit to stage 2;
     *  then stage 3's first lock. */
    @Test
    void stageOneRunsItsWavesToTheExit() throws Exception {
        Phone phone = Play.startToStageOne();
        Play.playUntil(phone, "the first wave's lock", 60, () -> LevelScene.cameraLocked && GameScreen.dialogStep == 1);
        int locked = GameScreen.world.scrollX;
        Play.playUntil(phone, "the script's end", 150, () -> GameScreen.dialogStep == 0 && GameScreen.world.scrollX >= 700
                && !LevelScene.cameraLocked);
        assertTrue(locked >= 225);
        Play.playUntil(phone, "stage 2", 30, () -> GameScreen.world.stage == 2);
        Phone.waitFor("stage 2 loaded", 20, () -> GameScreen.screenState == 30 && !GameHelper.transitionActive);
        // Stage 3's first arena locks the camera at scroll 190, where it comes to rest 100 px behind a
        // player standing at 290 facing right (stage 2's walk skipped by its right-edge job).
        GameScreen.player.worldX = (short) (GameScreen.world.getPixelWidth() - 16);
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("stage 3", 30, () -> GameScreen.world.stage == 3 && GameScreen.screenState == 30 && !GameHelper.transitionActive);
        GameScreen.player.hp = GameScreen.player.maxHp;
        GameScreen.player.worldX = 290;
        Phone.waitFor("the arena's lock", 10, () -> LevelScene.cameraLocked);
        assertEquals(190, GameScreen.world.scrollX);
        phone.pressUntil(-5, "the arena's line", () -> !GameScreen.awaitingConfirm);
        int frame = GameScreen.animFrame;
        Phone.waitFor("20 frames", 10, () -> Math.floorMod(GameScreen.animFrame - frame, 10001) >= 20);
        // The lock is no fall: the player is not put back at the stage's start (48) and the arena holds.
        assertTrue(LevelScene.cameraLocked && GameScreen.player.worldX > 100, "x " + GameScreen.player.worldX);
    }
}
