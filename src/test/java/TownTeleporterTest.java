import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The town's teleporter: refused without the task, then to tower 8 and back with the return scroll. */
class TownTeleporterTest extends Town {
    @Test
    void theTeleporterSendsToTheFirstTowerAndTheReturnScrollBack() throws Exception {
        Phone phone = toTown();
        walkTo(6, 824);
        phone.pressUntil(-5, "the teleporter's menu", () -> is("subMenuOpen"));
        // Tower 8 (row 0 on the lower floor) opens with task 4, not yet given.
        phone.pressUntil(-5, "the refusal", () -> "尚未接到此任务".equals(GameScreen.messageText));
        assertFalse(is("subConfirmOpen"));
        // Task 4 as accepting it at 克洛诺斯 after tasks 0-3 leaves it; the test above covers accepting.
        GameScreen.taskStates[4] = 2;
        phone.pressUntil(-5, "the question", () -> is("subConfirmOpen"));
        // The first yes shows the return-scroll hint (dialogue 17) once.
        phone.pressUntil(-5, "the hint", () -> is("awaitingConfirm"));
        assertEquals(17, GameScreen.dialogueLine);
        phone.pressUntil(-5, "the hint to close", () -> !is("awaitingConfirm"));
        phone.pressUntil(-5, "the load", () -> GameScreen.screenState == 70);
        Phone.waitFor("tower 8", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 8
                && !GameHelper.transitionActive);
        int scroll = -1;
        for (int i = 0; i < GameScreen.inventory.items.size(); i++) {
            if (((Slot) GameScreen.inventory.items.elementAt(i)).kind == 9) {
                scroll = i;
            }
        }
        assertTrue(scroll >= 0, "a return scroll in the bag");
        // The bag: left soft, the bag tab, its slot, use.
        phone.pressUntil(-6, "the panel", () -> GameScreen.screenState == 90);
        phone.pressUntil(-4, "the bag tab", () -> ((Number) Phone.field("panelTab")).intValue() == 1);
        phone.pressUntil(-5, "the bag", () -> is("bagActive"));
        for (int i = 0; i < scroll; i++) {
            int next = i + 1;
            phone.pressUntil(-4, "slot " + next, () -> ((Number) Phone.field("panelBagSlot")).intValue() == next);
        }
        phone.pressUntil(-5, "the item menu", () -> is("itemMenuOpen"));
        phone.pressUntil(-5, "the load", () -> GameScreen.screenState == 70);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7
                && !GameHelper.transitionActive);
        // Back on the lower floor at tower 8's exit 0: column 18.
        assertEquals(18 * 16, GameScreen.player.worldX);
        assertTrue(GameScreen.player.worldY > 200);
    }
}
