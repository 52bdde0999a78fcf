import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class NewGameTest {
    Phone phone;

    /**
     * Presses a key until the game reaches the state it leads to. A press made while a frame is
     * slow to paint can be released before the game has read it, so it is pressed again then.
     */
    void key(int keyCode, String what, BooleanSupplier state) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            phone.press(keyCode);
            try {
                Phone.waitFor(what, 3, state);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    /** Holds a key down until the game reaches a state. */
    void hold(int keyCode, String what, BooleanSupplier state) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        try {
            Phone.waitFor(what, 10, state);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            Thread.sleep(100);
        }
    }

    static boolean step(int step) {
        return GameScreen.dialogStep == step && GameScreen.paused;
    }

    @Test
    void newGameThroughTheIntroAndTheTutorialIntoStageOne() throws Exception {
        phone = StartTest.startToTitle();
        // New game asks first; "no" closes the question and stays on the title.
        key(-5, "the new-game question", () -> GameScreen.paused && GameScreen.tipIndex == 53);
        key(-7, "the question to close", () -> !GameScreen.paused);
        assertEquals(20, GameScreen.screenState);
        key(-5, "the new-game question", () -> GameScreen.paused && GameScreen.tipIndex == 53);
        key(-5, "the loading screen", () -> GameScreen.screenState == 70);
        // The intro story: page 0 has its image at the left, page 1 across the top.
        Phone.waitFor("the intro story", 30, () -> GameScreen.screenState == 100 && !GameHelper.transitionActive);
        assertEquals(0, GameScreen.world.stage);
        Phone.waitFor("page 0", 5, () -> phone.pixel(30, 40) != 0 && phone.pixel(150, 40) == 0);
        key(-5, "page 1", () -> phone.pixel(150, 40) != 0);
        key(-5, "the tutorial stage", () -> GameScreen.screenState == 30);

        // Stage 0: the first line of dialogue, then each hint waits for its key.
        Phone.waitFor("the first line", 10, () -> GameScreen.awaitingConfirm && GameScreen.busy);
        key(-5, "the first hint", () -> !GameScreen.awaitingConfirm && step(0) && GameScreen.tipIndex == 0);
        key(-4, "step 1", () -> step(1));
        key(-3, "step 2", () -> step(2));
        key(-1, "step 3", () -> step(3));
        key(51, "step 4", () -> step(4));
        key(49, "step 5", () -> step(5) && GameScreen.tipIndex == 12);
        key(-5, "free walking", () -> !GameScreen.paused);
        hold(-4, "step 6 below the branch", () -> GameScreen.dialogStep == 6 && GameScreen.player.worldX >= 220);

        // Step 6 has no case of its own: a double jump up to the chest, a hit breaks out its drop,
        // and touching the drop moves the script on (ItemPickup).
        Phone.waitFor("the player to stand", 5, () -> GameScreen.player.kind <= 1);
        key(-1, "a jump", () -> GameScreen.player.kind == 11);
        key(-1, "the double jump up to the chest", () -> GameScreen.player.worldY == 144 && GameScreen.player.kind <= 1);
        for (int i = 0; i < 3 && GameScreen.player.worldX > 212; i++) {
            phone.press(-3);
        }
        key(-5, "the drop touched", () -> step(7) && GameScreen.tipIndex == 11);
        key(-2, "the drop picked up", () -> GameScreen.dialogStep == 8 && GameScreen.messageText != null
                && GameScreen.messageText.startsWith("\u83b7\u5f97"));
        assertTrue(GameScreen.pickups.isEmpty());

        // On to the scarecrow: a line, then the script walks the player up to it.
        hold(-4, "the scarecrow line", () -> GameScreen.awaitingConfirm && GameScreen.dialogueLine == 1);
        key(-5, "step 10", () -> step(10));
        Element scarecrow = (Element) GameScreen.enemies.lastElement();
        assertEquals(0, scarecrow.type);
        key(-5, "the scarecrow hit", () -> scarecrow.kind == 20 || scarecrow.kind == 21);
        // Three rounds of attack and skills, one per weapon; '*' switches the weapon, and the
        // round's line must take fire afterwards (the switch turns keys off until its animation,
        // drawn with the HUD, has played).
        for (int round = 0; round < 3; round++) {
            int first = 10 + round * 5;
            if (round > 0) {
                key(-5, "attack " + round, () -> step(first + 1));
            } else {
                Phone.waitFor("attack", 5, () -> step(first + 1));
            }
            key(48, "skill 3", () -> step(first + 2));
            key(55, "skill 1", () -> step(first + 3));
            key(57, "skill 2", () -> step(first + 4));
            if (round < 2) {
                int weapon = round + 1;
                key(42, "weapon " + weapon, () -> GameScreen.player.type == weapon
                        && GameScreen.awaitingConfirm && GameScreen.dialogueLine == 1 + weapon);
                key(-5, "round " + (round + 2), () -> step(first + 5) && GameScreen.tipIndex == 5);
            }
        }
        // Step 24 ends the third round at once with the quick-slot hint.
        Phone.waitFor("the quick-slot hint", 3, () -> step(25) && GameScreen.tipIndex == 10);
        key(35, "the quick-slot line", () -> GameScreen.awaitingConfirm && GameScreen.dialogueLine == 4);
        key(-5, "the task hint", () -> step(26) && GameScreen.tipIndex == 13);
        key(-5, "the end of the tutorial", () -> !GameScreen.busy && !GameScreen.paused);

        // The right edge of stage 0 loads stage 1.
        hold(-4, "the loading of stage 1", () -> GameScreen.screenState == 70);
        Phone.waitFor("stage 1", 30, () -> GameScreen.screenState == 30 && !GameHelper.transitionActive);
        assertEquals(1, GameScreen.world.stage);
        Phone.waitFor("stage 1's first line", 10, () -> GameScreen.awaitingConfirm);
    }
}
