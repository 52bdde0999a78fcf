import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The character panel (screen 90) and its bag: equipping a potion to the quick slot and using items. */
class BagTest {

    /**
     * From the title to the town (stage 7): a new game from the menu and its question, the intro skipped with
     * fire. The tutorial and the walk through stages 1-6 to the town are skipped: as the tutorial's closing step
     * does, clearFlags (the tutorial's weapons leave the bag), mode 1 and the game's own next-stage load job, here
     * from stage 6, whose exit 0 leads into the town.
     */
    static Phone toTown() throws Exception {
        Phone phone = StartTest.startToTitle();
        Thread.sleep(1000);
        phone.press(-5);
        Phone.waitFor("the new-game question", 5, () -> GameScreen.paused && GameScreen.tipIndex == 53);
        Thread.sleep(1000);
        phone.press(-5);
        Phone.waitFor("the intro", 30, () -> GameScreen.screenState == 100 && !GameHelper.transitionActive);
        for (int i = 0; i < 10 && GameScreen.screenState == 100; i++) {
            phone.press(-5);
            Thread.sleep(200);
        }
        Phone.waitFor("the tutorial", 30, () -> GameScreen.screenState == 30 && GameScreen.world != null);
        Thread.sleep(1000);
        Method end = GameScreen.class.getDeclaredMethod("clearFlags");
        end.setAccessible(true);
        end.invoke(null);
        GameScreen.mode = 1;
        GameScreen.world.stage = 6;
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7);
        // The angel's greeting on arrival, closed with fire.
        Phone.waitFor("the greeting", 5, () -> GameScreen.awaitingConfirm);
        for (int i = 0; i < 10 && (GameScreen.paused || GameScreen.awaitingConfirm); i++) {
            phone.press(-5);
            Thread.sleep(300);
        }
        assertFalse(GameScreen.paused || GameScreen.awaitingConfirm);
        return phone;
    }

    /** Holds right until the player stands at the town NPC (0 索斯盖 … 5 布鲁诺). */
    static void walkTo(int npc) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-4);
        try {
            Phone.waitFor("the NPC", 20, () -> GameScreen.activeTrigger == npc);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-4);
        }
        Thread.sleep(300);
    }

    /** Fire at the NPC opens its menu; down to the option, fire. */
    static void choose(Phone phone, String option) throws Exception {
        GameScreen game = (GameScreen) phone.current();
        phone.press(-5);
        Phone.waitFor("the NPC menu", 5, () -> (boolean) field(phone, "npcMenuOpen"));
        String[] options = game.dialogOptions[game.choiceIndex + GameScreen.activeTrigger];
        while (!options[GameScreen.lineIndex].equals(option)) {
            phone.press(-2);
        }
        phone.press(-5);
    }

    /** A private field of the game's canvas, read for the test. */
    static Object field(Phone phone, String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(phone.current());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Slot slot(int i) {
        return (Slot) GameScreen.map.items.elementAt(i);
    }

    static void message(String text) throws InterruptedException {
        Phone.waitFor("the message " + text, 5, () -> text.equals(GameScreen.messageText));
    }

    /**
     * Down from the last cell of a 25-slot bag (cursor 36) in the shop or forge, with the game's error output
     * watched: the cursor stays and nothing is thrown.
     */
    static void downFromTheLastBagCell(Phone phone) throws Exception {
        Phone.waitFor("the last bag cell", 5, () -> (byte) field(phone, "shopCursor") == 36);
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
        assertEquals(36, (byte) field(phone, "shopCursor"));
    }

    @Test
    void equipsAPotionToTheQuickSlotAndUsesItems() throws Exception {
        Phone phone = toTown();
        Player2 player = GameScreen.player;
        // The new game's bag after the tutorial: 2 small HP potions, 5 medium MP potions; and the sword, given as
        // quest 2's reward gives it (Inventory.addItem).
        assertEquals(2, GameScreen.map.items.size());
        assertEquals(0, slot(0).kind);
        assertEquals(2, slot(0).count);
        assertEquals(4, slot(1).kind);
        assertEquals(-1, player.lastSkill);
        assertTrue(GameScreen.map.addItem(6, 1));

        // Left soft: the panel on its stats page; right to the bag page, fire into the bag.
        phone.press(-6);
        Phone.waitFor("the panel", 5, () -> GameScreen.screenState == 90);
        phone.save("target/issue11-stats.png");
        phone.press(-4);
        phone.press(-5);
        assertTrue((boolean) field(phone, "bagActive"));

        // Slot 0, option 0: the two HP potions go to the quick slot; the hint that follows closes with fire.
        phone.press(-5);
        assertTrue((boolean) field(phone, "itemMenuOpen"));
        phone.press(-5);
        assertEquals(0, player.lastSkill);
        assertEquals(2, player.lastAction);
        assertEquals(4, slot(0).kind);
        Phone.waitFor("the equip hint", 5, () -> GameScreen.paused && GameScreen.tipIndex == 16);
        phone.save("target/issue11-equip.png");
        phone.press(-5);
        Phone.waitFor("the hint to close", 5, () -> !GameScreen.paused);

        // Option 1 uses one MP potion as Inventory.useItem says.
        int mp = player.scaleNum;
        phone.press(-5);
        phone.press(-2);
        phone.press(-5);
        message("增加:400魔法");
        assertEquals(4, slot(0).count);
        assertEquals(Math.min(mp + 400, player.baseHeight), player.scaleNum);

        // Equipping another kind sends the equipped HP potions back to the bag.
        phone.press(-5);
        phone.press(-5);
        assertEquals(4, player.lastSkill);
        assertEquals(4, player.lastAction);
        assertEquals(0, slot(0).kind);
        assertEquals(2, slot(0).count);

        // One more MP potion, given to the bag as a pickup does (Inventory.addItem), stacks on the quick slot.
        assertTrue(GameScreen.map.addItem(4, 1));
        assertEquals(4, slot(1).kind);
        phone.press(-4);
        phone.press(-5);
        phone.press(-5);
        assertEquals(5, player.lastAction);
        assertEquals(6, slot(1).kind);

        // A weapon can't be used here.
        phone.press(-4);
        assertEquals(1, (byte) field(phone, "panelBagSlot"));
        phone.press(-5);
        message("无法使用");
        assertFalse((boolean) field(phone, "itemMenuOpen"));

        // Back to the world; '#' drinks from the quick slot.
        phone.press(-7);
        phone.press(-7);
        Phone.waitFor("the world", 5, () -> GameScreen.screenState == 30);
        GameScreen.messageText = null;
        phone.press(35);
        message("增加:400魔法");
        assertEquals(4, player.lastAction);
        assertEquals(4, player.lastSkill);
    }
}
