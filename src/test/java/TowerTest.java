import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stages reached from the town (one game, as a class runs in one JVM; each test ends in the town). */
class TowerTest extends Town {
    static Phone phone;
    @BeforeAll
    static void town() throws Exception {
        phone = toTown();
    }

    /** The arena's waves: clearing one spawns the next; clearing wave 15 loads the town. */
    @Test
    void theArenasWavesAdvanceAndEndInTheTown() throws Exception {
        // As the arena keeper's 进入竞技场 does: the flag (the countdown's effect clears it), a return scroll, the load job.
        GameScreen.arenaEntered = true;
        enter(6, 11);
        Phone.waitFor("wave 1", 15, () -> GameScreen.dialogStep == 1 && GameScreen.enemies.size() > 0);
        fight("wave 2", 60, () -> GameScreen.dialogStep == 2 && GameScreen.enemies.size() > 0);
        // Waves 3 to 15 skipped: clearing wave 15 ends the stage by exit 0, the town's lower floor.
        GameScreen.dialogStep = 15;
        fight("the town", 60, () -> GameScreen.world.stage == 7);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && !GameHelper.transitionActive);
        assertEquals(18 * 16, GameScreen.player.worldX);
    }

    /** A death in a tower without item 15 costs a return scroll, leaves maxHp / 50 health and ends in the town. */
    @Test
    void aDeathInATowerGoesBackToTheTown() throws Exception {
        enter(3, 12);
        assertFalse(GameScreen.inventory.removeItemType((byte) 15), "no revive item");
        int items = GameScreen.inventory.items.size();
        // As in StageDeathNoReviveTest, health is kept at 1 so the next hit (a type 11 shot, say) kills.
        Play.playUntil(phone, "the death", 90, () -> {
            if (GameScreen.screenState == 30 && GameScreen.player.hp > 1) GameScreen.player.hp = 1;
            return GameScreen.screenState != 30;
        });
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7 && !GameHelper.transitionActive);
        assertEquals(items - 1, GameScreen.inventory.items.size(), "the return scroll is gone");
        assertEquals(Math.max(1, GameScreen.player.maxHp / 50), GameScreen.player.hp);
        assertEquals(29 * 16, GameScreen.player.worldX, "a tower's exit 1: the upper floor, column 29");
        assertTrue(GameScreen.player.worldY < 200);
    }

    /** Task 9's countdown runs out on stage 9: clearing the stage then shows the failure and the task stays in progress. */
    @Test
    void theTimedTaskFailsWhenItsCountdownRunsOut() throws Exception {
        // Task 9 as accepting it at 克洛诺斯 leaves it (refreshLevelList lists it); the town sets its countdown to 2:60.
        GameScreen.taskStates[9] = 2;
        GameScreen.questLog.addElement("9");
        // The tower's level is stood in for by 30, as in ForgeTest: stage 9's first blows can kill a level-1 player
        // before the countdown's last second is out, and the tower death then loads the town.
        GameScreen.player.level = 30;
        GameScreen.player.resetStats();
        enter(1, 9);
        // The countdown's last second: 0:01.
        Phone.setField("timerMinutes", (byte) 0);
        Phone.setField("timerSeconds", (byte) 1);
        Phone.waitFor("the time up", 10, () -> ((Number) Phone.field("timerSeconds")).intValue() < 0);
        // The stage's 18 enemies are taken off rather than fought (fighting is the arena's test): the rule is the timer's.
        GameScreen.enemies.removeAllElements();
        Phone.waitFor("the failure", 5, () -> "任务失败！需要回到城堡后重新挑战。".equals(GameScreen.messageText));
        assertEquals(2, GameScreen.taskStates[9]);
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7 && !GameHelper.transitionActive);
    }

    /** From the town as the teleporter's yes does: a return scroll, then the load job to the exit group; the player at full health, whatever an earlier test left. */
    static void enter(int group, int stage) throws Exception {
        GameScreen.player.hp = GameScreen.player.maxHp;
        GameScreen.inventory.addItem(9, 1);
        GameScreen.setOverlay((byte) group, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("stage " + stage, 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == stage && !GameHelper.transitionActive);
    }

    /** Fights the nearest enemy from close up (the arena's waves stand off) until the state holds; a level-1 player needs minutes per wave, so the health of both sides is set. */
    static void fight(String what, int seconds, BooleanSupplier state) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!state.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out fighting until " + what);
            Enemy near = null;
            for (Object o : GameScreen.enemies) {
                Enemy e = (Enemy) o;
                if (e.worldX > 0 && (near == null || Math.abs(e.worldX - GameScreen.player.worldX) < Math.abs(near.worldX - GameScreen.player.worldX))) near = e;
            }
            GameScreen.player.hp = GameScreen.player.maxHp;
            if (GameScreen.screenState != 30 || near == null) { Thread.sleep(100); continue; }
            near.hp = (short) Math.min(near.hp, 1);
            boolean right = near.worldX > GameScreen.player.worldX;
            Phone.hold(Math.abs(near.worldX - GameScreen.player.worldX) > 16 || right != GameScreen.player.facingRight ? (right ? -4 : -3) : -5, 150);
        }
    }
}
