import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class SaveTest {

    /**
     * Presses a key until the game shows it took it: a busy machine paints slower than a thumb, and a
     * transition drops the keys pressed during it.
     */
    static void press(Phone phone, int keyCode, String what, BooleanSupplier state) throws InterruptedException {
        for (int i = 0; i < 10 && !state.getAsBoolean(); i++) {
            phone.press(keyCode);
            try {
                Phone.waitFor(what, 2, state);
            } catch (AssertionError again) {
            }
        }
        Phone.waitFor(what, 1, state);
    }

    /** Holds a key down until the game reaches a state (walking), pressing it again if it was dropped. */
    static void hold(int keyCode, String what, BooleanSupplier state) throws InterruptedException {
        for (int i = 0; i < 30 && !state.getAsBoolean(); i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
            try {
                Phone.waitFor(what, 1, state);
            } catch (AssertionError again) {
            } finally {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            }
        }
        Phone.waitFor(what, 1, state);
    }

    /** A private field of the game's screen. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean menuOpen() {
        return (Boolean) field("saveMenuOpen");
    }

    static boolean popupOpen() {
        return (Boolean) field("saveConfirmOpen");
    }

    /** From the title: a new game, then the town, standing at 露莎公主 (town person 4). */
    static Phone toTown() throws Exception {
        Phone phone = StartTest.startToTitle();
        press(phone, -5, "the new-game question", () -> GameScreen.paused && GameScreen.tipIndex == 53);
        press(phone, -5, "the new game", () -> !GameScreen.paused);
        Phone.waitFor("the intro story", 30, () -> GameScreen.screenState == 100 && !GameHelper.transitionActive);
        // Skips the tutorial and the stages 1-6 that other tests walk: the tutorial's closing step (mode 1)
        // with the game's own next-stage job from stage 6, whose exit 0 is the town (stage 7).
        GameScreen.world.stage = 6;
        GameScreen.mode = 1;
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7
                && !GameHelper.transitionActive);
        hold(-4, "露莎公主", () -> GameScreen.activeTrigger == 4 && GameScreen.triggerFlags[4]);
        return phone;
    }

    /** 露莎公主's menu: fire, down to "保存", fire. */
    static void openSaveMenu(Phone phone) throws Exception {
        press(phone, -5, "露莎公主's menu", () -> (Boolean) field("npcMenuOpen"));
        GameScreen screen = (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        while (!screen.dialogOptions[screen.choiceIndex + GameScreen.activeTrigger][GameScreen.lineIndex].equals("保存")) {
            int line = GameScreen.lineIndex;
            press(phone, -2, "the next option", () -> GameScreen.lineIndex == line + 1);
        }
        press(phone, -5, "the save menu", SaveTest::menuOpen);
    }

    /** In the save menu on slot 0: down to the slot, fire for its popup, down to the choice, fire. */
    static void choose(Phone phone, int slot, int choice, String what, BooleanSupplier state) throws Exception {
        for (int i = 1; i <= slot; i++) {
            byte s = (byte) i;
            press(phone, -2, "slot " + i, () -> (Byte) field("saveSlot") == s);
        }
        press(phone, -5, "the slot's popup", SaveTest::popupOpen);
        for (int i = 1; i <= choice; i++) {
            byte c = (byte) i;
            press(phone, -2, "choice " + i, () -> (Byte) field("saveConfirmChoice") == c);
        }
        press(phone, -5, what, state);
    }

    /** From the world to the title through the pause menu's last entry, then continue. */
    static void continueFromTitle(Phone phone) throws Exception {
        press(phone, -7, "the pause menu", () -> GameScreen.screenState == 80);
        for (int i = 1; i <= 4; i++) {
            int entry = i;
            press(phone, -2, "pause entry " + i, () -> ((GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess()
                    .getCurrent()).pauseMenuIndex == entry);
        }
        press(phone, -5, "the exit job", () -> GameScreen.screenState == 70);
        Phone.waitFor("the title", 30, () -> GameScreen.screenState == 20 && !GameHelper.transitionActive);
        press(phone, -4, "continue", () -> (Byte) field("titleIndex") == 1);
        press(phone, -5, "the menu in load mode", () -> menuOpen() && !(Boolean) field("saveMode"));
    }

    @Test
    void savesInTownAndLoadsFromTheTitle() throws Exception {
        Phone phone = toTown();
        Player2 p = GameScreen.player;
        // A potion in the quick slot, as the bag's equip puts it there (kind and count are saved apart from
        // the level), and a level other than a new player's.
        p.lastSkill = 1;
        p.lastAction = 3;
        p.level = 5;
        openSaveMenu(phone);
        choose(phone, 1, 0, "保存完毕", () -> GameScreen.paused && GameScreen.tipIndex == 17);
        int x = p.worldX, y = p.worldY, gold = p.zeroCounter, items = GameScreen.map.items.size();
        byte[] tasks = GameScreen.taskStates.clone();
        press(phone, -5, "the notice to close", () -> !GameScreen.paused);
        assertTrue(((boolean[]) field("slotHasSave"))[1]);
        press(phone, -7, "the menu to close", () -> !menuOpen());
        continueFromTitle(phone);
        assertNull(GameScreen.player);
        assertArrayEquals(new boolean[] { false, true, false }, (boolean[]) field("slotHasSave"));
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
        assertEquals(gold, p.zeroCounter);
        assertEquals(1, p.lastSkill);
        assertEquals(3, p.lastAction);
        assertEquals(items, GameScreen.map.items.size());
        assertArrayEquals(tasks, GameScreen.taskStates);
    }
}
