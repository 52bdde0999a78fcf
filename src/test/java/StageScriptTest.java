import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StageScriptTest {

    /** Stage 1's script: opening line, three locked waves at scroll 225, 520 and 700, then the right-edge exit to stage 2. */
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
    }
}
