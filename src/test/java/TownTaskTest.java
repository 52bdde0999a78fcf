import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The town's first task: accepted from 索斯盖 on the upper floor, turned in at 克洛诺斯 for its reward. */
class TownTaskTest extends Town {
    @Test
    void theFirstTaskIsAcceptedAndTurnedInForItsReward() throws Exception {
        Phone phone = toTown();
        assertEquals(1, GameScreen.taskStates[0]);
        assertTrue(npc(31).exclaimMarked, "the giver 索斯盖 shows \"!\"");
        // Up the steps at the east end and over the clouds to the upper floor, where 索斯盖 stands.
        for (int i = 0; i < 20 && GameScreen.player.worldY > 112; i++) {
            int dir = GameScreen.player.worldY > 290 ? -4 : -3;
            Phone.hold(-1, 250);
            Phone.hold(dir, 450);
            Thread.sleep(400);
        }
        walkTo(0, 456);
        // The first touch of a task's NPC shows the markers' hint (dialogue 18) once.
        phone.pressUntil(-5, "the hint", () -> is("awaitingConfirm") && GameScreen.dialogueLine == 18);
        phone.pressUntil(-5, "the hint to close", () -> !is("awaitingConfirm"));
        choose(phone, "任务", "the task list", () -> is("taskMenuOpen"));
        phone.pressUntil(-5, "the accept question", () -> is("taskConfirmOpen"));
        phone.pressUntil(-5, "the accept dialogue", () -> !is("taskConfirmOpen"));
        phone.pressUntil(-5, "the task accepted", () -> !is("taskMenuOpen"));
        // Task 0 has no condition: accepted (2), it is done (3) at once and 克洛诺斯 shows "?".
        Phone.waitFor("the task done", 2, () -> GameScreen.taskStates[0] == 3);
        assertTrue(npc(33).questionMarked);
        phone.pressUntil(-5, "the notice to close", () -> !GameScreen.paused);
        for (int i = 0; i < 20 && GameScreen.player.worldY < 300; i++) {
            Phone.hold(-3, 150);
        }
        walkTo(2, 360);
        int experience = GameScreen.player.experience;
        choose(phone, "任务", "the task list", () -> is("taskMenuOpen"));
        phone.pressUntil(-5, "the turn-in question", () -> is("taskConfirmOpen"));
        phone.pressUntil(-5, "the turn-in dialogue", () -> !is("taskConfirmOpen"));
        phone.pressUntil(-5, "the task turned in", () -> !is("taskMenuOpen"));
        assertEquals(5, GameScreen.taskStates[0]);
        assertEquals("获得经验值：10", GameScreen.messageText);
        assertEquals(experience + 10, GameScreen.player.experience);
        // The next main task opens at 克洛诺斯.
        assertEquals(1, GameScreen.taskStates[1]);
        assertTrue(npc(33).exclaimMarked);
        assertFalse(npc(33).questionMarked);
    }
}
