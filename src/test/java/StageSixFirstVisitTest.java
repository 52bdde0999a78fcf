import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Stage 6's first visit (mode 0): its script ends in the town, the story's way there (a class runs one game). */
class StageSixFirstVisitTest {

    /** The soldiers, the scene's enemy, boss 12 to half health, then 13's blow; the town (stage 7) in mode 2. */
    @Test
    void theScriptEndsInTheTown() throws Exception {
        Phone phone = Play.startToStageOne();
        // The walks through stages 1-5 are skipped as Play skips stage 0's: at each right edge the
        // next-stage job (exit 0) runs as tryAttack starts it there.
        for (int stage = 2; stage <= 6; stage++) {
            int next = stage;
            GameScreen.player.worldX = (short) (GameScreen.world.getPixelWidth() - 16);
            GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
            Phone.waitFor("stage " + next, 30, () -> GameScreen.world.stage == next && GameScreen.screenState == 30
                    && !GameHelper.transitionActive);
        }
        assertEquals(0, GameScreen.mode);
        // Step 0's soldiers wait ~50 px off, past the camera's bound, so the fighter strikes from 56 px.
        Play.playUntil(phone, "boss 12", 90, 56, () -> GameScreen.dialogStep == 5);
        // The player holds back as the scene wants: swings where it stands (reach 240: no step toward
        // the boss) while 12's blows bring health to half, then walks into 13 without striking (reach -1).
        // A level-30 player takes minutes to wear down: health is kept at 1 there, so 13's next blow kills.
        Play.playUntil(phone, "half health", 60, 240, () -> GameScreen.dialogStep == 7);
        // The script's end drops items 6 to 8 (clearFlags), the one in slot 0 and the one that moves up into it.
        GameScreen.inventory.items.removeAllElements();
        GameScreen.inventory.addItem(6, 1);
        GameScreen.inventory.addItem(7, 1);
        Play.playUntil(phone, "the town", 60, -1, () -> {
            if (GameScreen.dialogStep == 7 && GameScreen.player.hp > 1) GameScreen.player.hp = 1;
            return GameScreen.world.stage == 7 && GameScreen.screenState == 30 && !GameHelper.transitionActive;
        });
        assertEquals(2, GameScreen.mode);
        for (Object slot : GameScreen.inventory.items) {
            assertFalse(((Slot) slot).kind >= 6 && ((Slot) slot).kind <= 8, "item " + ((Slot) slot).kind + " is left");
        }
    }
}
