import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The character panel (screen 90) and its bag: equipping a potion to the quick slot and using items. */
class BagTest {

    static Slot slot(int i) {
        return (Slot) GameScreen.inventory.items.elementAt(i);
    }

    static void message(String text) throws InterruptedException {
        Phone.waitFor("the message " + text, 5, () -> text.equals(GameScreen.messageText));
    }

    /**
     * Down from the last cell of a 25-slot bag (cursor 36) in the shop or forge, with the game's error output
     * watched: the cursor stays and nothing is thrown.
     */
    static void downFromTheLastBagCell(Phone phone) throws Exception {
        Phone.waitFor("the last bag cell", 5, () -> (byte) Phone.field("shopCursor") == 36);
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(seen, true));
        try {
            phone.press(-2);
            Thread.sleep(300);
        } finally {
            System.setErr(err);
        }
        assertFalse(seen.toString().contains("Exception"), seen.toString());
        assertEquals(36, (byte) Phone.field("shopCursor"));
    }

    @Test
    void equipsAPotionToTheQuickSlotAndUsesItems() throws Exception {
        Phone phone = Town.toTown();
        Player2 player = GameScreen.player;
        // The new game's bag after the tutorial: 2 small HP potions, 5 medium MP potions; and the sword, given as
        // quest 2's reward gives it (Inventory.addItem).
        assertEquals(2, GameScreen.inventory.items.size());
        assertEquals(0, slot(0).kind);
        assertEquals(2, slot(0).count);
        assertEquals(4, slot(1).kind);
        assertEquals(-1, player.quickItemKind);
        assertTrue(GameScreen.inventory.addItem(6, 1));

        // Left soft: the panel on its stats page; right to the bag page, fire into the bag.
        phone.press(-6);
        Phone.waitFor("the panel", 5, () -> GameScreen.screenState == 90);
        phone.press(-4);
        phone.press(-5);
        assertTrue((boolean) Phone.field("bagActive"));

        // Slot 0, option 0: the two HP potions go to the quick slot; the hint that follows closes with fire.
        phone.press(-5);
        assertTrue((boolean) Phone.field("itemMenuOpen"));
        phone.press(-5);
        assertEquals(0, player.quickItemKind);
        assertEquals(2, player.quickItemCount);
        assertEquals(4, slot(0).kind);
        Phone.waitFor("the equip hint", 5, () -> GameScreen.paused && GameScreen.tipIndex == 16);
        phone.press(-5);
        Phone.waitFor("the hint to close", 5, () -> !GameScreen.paused);

        // Option 1 uses one MP potion as Inventory.useItem says.
        int mp = player.mp;
        phone.press(-5);
        phone.press(-2);
        phone.press(-5);
        message("增加:400魔法");
        assertEquals(4, slot(0).count);
        assertEquals(Math.min(mp + 400, player.maxMp), player.mp);

        // Equipping another kind sends the equipped HP potions back to the bag.
        phone.press(-5);
        phone.press(-5);
        assertEquals(4, player.quickItemKind);
        assertEquals(4, player.quickItemCount);
        assertEquals(0, slot(0).kind);
        assertEquals(2, slot(0).count);

        // One more MP potion, given to the bag as a pickup does (Inventory.addItem), stacks on the quick slot.
        assertTrue(GameScreen.inventory.addItem(4, 1));
        assertEquals(4, slot(1).kind);
        phone.press(-4);
        phone.press(-5);
        phone.press(-5);
        assertEquals(5, player.quickItemCount);
        assertEquals(6, slot(1).kind);

        // A weapon can't be used here.
        phone.press(-4);
        assertEquals(1, (byte) Phone.field("panelBagSlot"));
        phone.press(-5);
        message("无法使用");
        assertFalse((boolean) Phone.field("itemMenuOpen"));

        // Back to the world; '#' drinks from the quick slot.
        phone.press(-7);
        phone.press(-7);
        Phone.waitFor("the world", 5, () -> GameScreen.screenState == 30);
        GameScreen.messageText = null;
        phone.press(35);
        message("增加:400魔法");
        assertEquals(4, player.quickItemCount);
        assertEquals(4, player.quickItemKind);
    }
}
