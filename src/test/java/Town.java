import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Helpers of the town's tests (TownTest, TownTaskTest, TownTeleporterTest: one JVM per class). */
abstract class Town {
    static Object screen;

    /**
     * A new game from the title (new-game entry, its confirmation, the two story pages) to stage 0;
     * then, to skip the walk through stages 0-6 that other tests cover, the load job the end of
     * stage 6's script starts (mode 1, setOverlay(0, LOAD_NEXT_STAGE) from stage 6) brings the
     * player to the town. Stage 0's first dialogue and tip, still open, are closed there.
     */
    static Phone toTown() throws Exception {
        Phone phone = StartTest.startToTitle();
        screen = phone.current();
        pressUntil(phone, -5, "the new-game question", () -> GameScreen.paused && GameScreen.tipIndex == 53);
        pressUntil(phone, -5, "the story", () -> GameScreen.screenState != 20);
        Phone.waitFor("the story", 30, () -> GameScreen.screenState == 100 && !GameHelper.transitionActive);
        pressUntil(phone, -5, "stage 0", () -> GameScreen.screenState == 30);
        Phone.waitFor("stage 0", 10, () -> !GameHelper.transitionActive);
        GameScreen.world.stage = 6;
        GameScreen.mode = 1;
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7
                && !GameHelper.transitionActive);
        pressUntil(phone, -5, "stage 0's dialogue and tip to close", () -> !GameScreen.paused && !is("awaitingConfirm"));
        return phone;
    }

    /** Presses a key, again as a player does when a press was not taken, until the state is reached. */
    static void pressUntil(Phone phone, int key, String what, BooleanSupplier state) throws Exception {
        for (int i = 0; i < 10 && !state.getAsBoolean(); i++) {
            phone.press(key);
            Thread.sleep(300);
        }
        Phone.waitFor(what, 1, state);
    }

    /** Holds a key down for the given time. */
    static void hold(int key, int ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Walks along a floor toward x until the town NPC of the given number is touched. */
    static void walkTo(int npc, int x) throws Exception {
        for (int i = 0; i < 100 && GameScreen.activeTrigger != npc; i++) {
            hold(GameScreen.player.worldX < x ? -4 : -3, Math.abs(GameScreen.player.worldX - x) > 80 ? 300 : 120);
        }
        Phone.waitFor("NPC " + npc, 1, () -> GameScreen.activeTrigger == npc);
    }

    /** A field of GameScreen, static or of the running screen. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean is(String name) {
        return field(name).equals(true);
    }

    static Element npc(int type) {
        for (Object o : GameScreen.enemies) {
            if (((Element) o).type == type) {
                return (Element) o;
            }
        }
        throw new AssertionError("no NPC " + type);
    }
}
