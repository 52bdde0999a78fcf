import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class SaveTest {

    static boolean menuOpen() {
        return (Boolean) Phone.field("saveMenuOpen");
    }

    static boolean popupOpen() {
        return (Boolean) Phone.field("saveConfirmOpen");
    }

    /** From the title: a new game, then the town, standing at 露莎公主 (town person 4). */
    static Phone toPrincess() throws Exception {
        Phone phone = Town.toTown();
        Town.walkTo(4);
        return phone;
    }

    /** 露莎公主's menu: fire, down to "保存", fire. */
    static void openSaveMenu(Phone phone) throws Exception {
        Town.choose(phone, "保存", "the save menu", SaveTest::menuOpen);
    }

    /** In the save menu on slot 0: down to the slot, fire for its popup, down to the choice, fire. */
    static void choose(Phone phone, int slot, int choice, String what, BooleanSupplier state) throws Exception {
        for (int i = 1; i <= slot; i++) {
            byte s = (byte) i;
            phone.pressUntil(-2, "slot " + i, () -> (Byte) Phone.field("saveSlot") == s);
        }
        phone.pressUntil(-5, "the slot's popup", SaveTest::popupOpen);
        for (int i = 1; i <= choice; i++) {
            byte c = (byte) i;
            phone.pressUntil(-2, "choice " + i, () -> (Byte) Phone.field("saveConfirmChoice") == c);
        }
        phone.pressUntil(-5, what, state);
    }

    /** From the world to the title through the pause menu's last entry, then continue. */
    static void continueFromTitle(Phone phone) throws Exception {
        phone.pressUntil(-7, "the pause menu", () -> GameScreen.screenState == 80);
        for (int i = 1; i <= 4; i++) {
            int entry = i;
            phone.pressUntil(-2, "pause entry " + i, () -> Phone.screen().pauseMenuIndex == entry);
        }
        phone.pressUntil(-5, "the exit job", () -> GameScreen.screenState == 70);
        Phone.waitFor("the title", 30, () -> GameScreen.screenState == 20 && !GameHelper.transitionActive);
        phone.pressUntil(-4, "continue", () -> (Byte) Phone.field("titleIndex") == 1);
        phone.pressUntil(-5, "the menu in load mode", () -> menuOpen() && !(Boolean) Phone.field("saveMode"));
    }

    @Test
    void savesInTownAndLoadsFromTheTitle() throws Exception {
        Phone phone = toPrincess();
        Player2 p = GameScreen.player;
        // A potion in the quick slot, as the bag's equip puts it there (kind and count are saved apart from
        // the level), and a level other than a new player's.
        p.quickItemKind = 1;
        p.quickItemCount = 3;
        p.level = 5;
        openSaveMenu(phone);
        choose(phone, 1, 0, "保存完毕", () -> GameScreen.paused && GameScreen.tipIndex == 17);
        int x = p.worldX, y = p.worldY, gold = p.gold, items = GameScreen.inventory.items.size();
        byte[] tasks = GameScreen.taskStates.clone();
        phone.pressUntil(-5, "the notice to close", () -> !GameScreen.paused);
        assertTrue(((boolean[]) Phone.field("slotHasSave"))[1]);
        phone.pressUntil(-7, "the menu to close", () -> !menuOpen());
        continueFromTitle(phone);
        assertNull(GameScreen.player);
        assertArrayEquals(new boolean[] { false, true, false }, (boolean[]) Phone.field("slotHasSave"));
        assertEquals(5, GameScreen.slotAmounts[1]);
        choose(phone, 1, 0, "the load job", () -> GameScreen.screenState == 70);
        Phone.waitFor("the saved game", 30, () -> GameScreen.screenState == 30 && !GameHelper.transitionActive);
        assertFalse(menuOpen());
        p = GameScreen.player;
        assertEquals(7, GameScreen.world.stage);
        assertEquals(x, p.worldX);
        assertEquals(y, p.worldY);
        assertEquals(5, p.level);
        assertEquals(3000, gold);
        assertEquals(gold, p.gold);
        assertEquals(1, p.quickItemKind);
        assertEquals(3, p.quickItemCount);
        assertEquals(items, GameScreen.inventory.items.size());
        assertArrayEquals(tasks, GameScreen.taskStates);
    }
}
