import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.Test;

/** Stage 6's final branch (mode 2): from the town's last quest to the ending (screen 50), whose key leads to the title. */
class StageSixEndingTest {

    @Test
    void theFinalBranchEndsOnTheEndingScreen() throws Exception {
        // The town's load from stage 6 in mode 1 is the one whose step 60 sets mode 2 up (level 1).
        Phone phone = Town.toTown();
        assertEquals(2, GameScreen.mode);
        // Quest 30 (最后的决战) as accepting it at 克洛诺斯 leaves it; its check in the town opens exit group 7, stage 5.
        GameScreen.taskStates[30] = 2;
        GameScreen.questLog.addElement("30");
        Phone.waitFor("stage 5", 30, () -> GameScreen.world.stage == 5 && GameScreen.screenState == 30 && !GameHelper.transitionActive);
        // The walk through stage 5 is skipped as Play skips stage 0's: at its right edge the next-stage
        // job (exit 0, stage 6) runs as tryAttack starts it there.
        GameScreen.player.worldX = (short) (GameScreen.world.getPixelWidth() - 16);
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("stage 6", 30, () -> GameScreen.world.stage == 6 && GameScreen.screenState == 30 && !GameHelper.transitionActive);
        // The towers' quests between the set-up and quest 30 are skipped too: their levels are stood in
        // for by the new game's level, 30, and the potions drunk in these fights by topping health up.
        GameScreen.player.level = 30;
        GameScreen.player.resetStats();
        // Step 0's soldiers wait ~50 px off, past the camera's bound, so the fighter strikes from 56 px
        // while they stand. After them it strikes from Play's 40 px: a boss with no health left that
        // faces right dies only of a blow that lands, and it no longer walks up to a fighter 56 px off.
        Play.playUntil(phone, "step 0's soldiers", 100, 56, () -> {
            drinkPotions();
            return GameScreen.dialogStep > 0;
        });
        Play.playUntil(phone, "the ending", 300, () -> {
            drinkPotions();
            return GameScreen.screenState == 50;
        });
        assertEquals(8, GameScreen.dialogStep);
        phone.press(-5);
        Phone.waitFor("the title", 30, () -> GameScreen.screenState == 20 && !GameHelper.transitionActive);
    }

    /** Health is topped up (the potions); a boss down to 2000 is left alone until steps 2/4 read it (they do only while it is not reeling). */
    static void drinkPotions() {
        for (int i = 0; i < 100; i++) {
            GameScreen.player.hp = (short) Math.max(GameScreen.player.hp, GameScreen.player.maxHp * 2 / 3);
            if (!bossUnread()) {
                return;
            }
            LockSupport.parkNanos(100_000_000L);
        }
    }

    static boolean bossUnread() {
        for (Object o : GameScreen.enemies) {
            Enemy e = (Enemy) o;
            if (e.type >= 12 && e.type <= 14 && e.hp <= 2000 && GameScreen.rankingScore > 2000
                    && (GameScreen.dialogStep == 2 || GameScreen.dialogStep == 4)) {
                return true;
            }
        }
        return false;
    }
}
