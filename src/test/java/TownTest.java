import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The town, stage 7: an NPC's talk. */
class TownTest extends Town {
    @Test
    void theMerchantTalks() throws Exception {
        Phone phone = toTown();
        walkTo(1, 232);
        // 霍姆 has no task yet: his menu is the one without "任务".
        phone.pressUntil(-5, "霍姆's menu", () -> is("npcMenuOpen"));
        assertEquals(6, ((Number) Phone.field("choiceIndex")).intValue());
        phone.pressUntil(-5, "his talk", () -> is("awaitingConfirm"));
        String[] lines = ((String[][]) Phone.field("stageDialogs"))[7];
        assertTrue(lines[GameScreen.dialogueLine].startsWith("商人霍姆"), lines[GameScreen.dialogueLine]);
        phone.pressUntil(-5, "the talk to close", () -> !is("awaitingConfirm"));
        assertFalse(is("npcMenuOpen"));
    }
}
