import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Helpers of the town's tests: the way there, walking to its NPCs and choosing from their menus. */
abstract class Town {

    /**
     * A new game from the title to stage 0; then, to skip the way through stages 0-6 (NewGameTest walks
     * stage 0, StageScriptTest plays stage 1's script, StageSixFirstVisitTest stage 6's into the town;
     * stages 2-5 are skipped there by their right-edge loads), what the closing step of stage 6's script
     * does: clearFlags (the tutorial's weapons leave the bag), mode 1 and the next-stage load job, here
     * from stage 6, whose exit 0 is the town (stage 7). Stage 0's first dialogue and tip, still open,
     * are closed there.
     */
    static Phone toTown() throws Exception {
        Phone phone = StartTest.startToTitle();
        Play.newGameToStageZero(phone);
        Method clearFlags = GameScreen.class.getDeclaredMethod("clearFlags");
        clearFlags.setAccessible(true);
        clearFlags.invoke(null);
        GameScreen.world.stage = 6;
        GameScreen.mode = 1;
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("the town", 30, () -> GameScreen.screenState == 30 && GameScreen.world.stage == 7
                && !GameHelper.transitionActive);
        phone.pressUntil(-5, "stage 0's dialogue and tip to close", () -> !GameScreen.paused && !is("awaitingConfirm"));
        return phone;
    }

    /** Walks along a floor toward x until the player stands at the town NPC of the given number. */
    static void walkTo(int npc, int x) throws Exception {
        BooleanSupplier there = () -> GameScreen.activeTrigger == npc && GameScreen.triggerFlags[npc];
        for (int i = 0; i < 100 && !there.getAsBoolean(); i++) {
            Phone.hold(GameScreen.player.worldX < x ? -4 : -3, Math.abs(GameScreen.player.worldX - x) > 80 ? 300 : 120);
        }
        Phone.waitFor("NPC " + npc, 1, there);
    }

    /** Walks to the town NPC of the given number (0 索斯盖 … 5 布鲁诺, 6 the teleporter) where it stands. */
    static void walkTo(int npc) throws Exception {
        walkTo(npc, npc(31 + npc).worldX);
    }

    /** At a town NPC: fire opens its menu, down to the option, fire until what it opens shows. */
    static void choose(Phone phone, String option, String what, BooleanSupplier opened) throws Exception {
        phone.pressUntil(-5, "the NPC's menu", () -> is("npcMenuOpen"));
        GameScreen screen = Phone.screen();
        while (!screen.dialogOptions[screen.choiceIndex + GameScreen.activeTrigger][GameScreen.lineIndex].equals(option)) {
            int line = GameScreen.lineIndex;
            phone.pressUntil(-2, "the next option", () -> GameScreen.lineIndex == line + 1);
        }
        phone.pressUntil(-5, what, opened);
    }

    static boolean is(String name) {
        return Phone.field(name).equals(true);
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
