import java.util.function.BooleanSupplier;

/** Playing helpers for the stage tests: a new game to stage 0 or 1, a simple fighter. */
final class Play {

    /** From the title: new game, its confirmation, the intro story, then the tutorial skipped to stage 1. */
    static Phone startToStageOne() throws Exception {
        Phone phone = StartTest.startToTitle();
        newGameToStageZero(phone);
        // The tutorial walk of stage 0 is the new-game job's: the player is put at its right edge and
        // the next-stage job runs as tryAttack starts it there.
        GameScreen.player.worldX = (short) (GameScreen.world.getPixelWidth() - 16);
        GameScreen.setOverlay((byte) 0, GameScreen.LOAD_NEXT_STAGE);
        Phone.waitFor("stage 1", 20, () -> GameScreen.world.stage == 1 && GameScreen.screenState == 30 && !GameHelper.transitionActive);
        playUntil(phone, "the stage's opening line", 10, () -> !GameScreen.awaitingConfirm && !GameScreen.paused);
        return phone;
    }

    /** From the title (the cursor on the new-game entry): the entry, its question and the load, to the intro story. */
    static void newGameToStory(Phone phone) throws Exception {
        // The title's fade-in starts in the frame that sets screen 20; keys are dropped until it ends.
        Phone.waitFor("the title's fade-in", 5, () -> !GameHelper.transitionActive);
        phone.pressUntil(-5, "the new-game question", () -> GameScreen.paused && GameScreen.tipIndex == 53);
        phone.pressUntil(-5, "the new-game load", () -> GameScreen.screenState != 20);
        Phone.waitFor("the intro story", 30, () -> GameScreen.screenState == 100 && !GameHelper.transitionActive);
    }

    /** From the title through the intro story into stage 0, the tutorial, once its transition is over. */
    static void newGameToStageZero(Phone phone) throws Exception {
        newGameToStory(phone);
        phone.pressUntil(-5, "stage 0", () -> GameScreen.screenState == 30);
        Phone.waitFor("stage 0", 10, () -> !GameHelper.transitionActive);
    }

    /** Plays: confirms dialogue and tips, fights the nearest fighting enemy, else walks right, until the state holds. */
    static void playUntil(Phone phone, String what, int seconds, BooleanSupplier state) throws Exception {
        playUntil(phone, what, seconds, 40, state);
    }

    /** As above, striking once the enemy is within the given pixels. */
    static void playUntil(Phone phone, String what, int seconds, int reach, BooleanSupplier state) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!state.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                phone.save("target/timeout.png");
                throw new AssertionError("timed out playing until " + what + " (stage " + GameScreen.world.stage
                        + ", step " + GameScreen.dialogStep + ", x " + GameScreen.player.worldX + ")");
            }
            if (GameScreen.screenState != 30 || GameHelper.transitionActive) {
                Thread.sleep(100);
            } else if (GameScreen.awaitingConfirm || GameScreen.paused) {
                phone.press(-5);
            } else {
                Enemy near = null;
                int best = 240;
                for (Object o : GameScreen.enemies) {
                    Enemy e = (Enemy) o;
                    int d = Math.abs(e.worldX - GameScreen.player.worldX);
                    if ((e.type == 7 || e.type >= 10) && d < best) {
                        best = d;
                        near = e;
                    }
                }
                if (near == null) {
                    Phone.hold(-4, 400);
                } else {
                    boolean right = near.worldX > GameScreen.player.worldX;
                    if (best > reach) {
                        Phone.hold(right ? -4 : -3, 150);
                    } else {
                        if (right != GameScreen.player.facingRight) {
                            Phone.hold(right ? -4 : -3, 60);
                        }
                        Phone.hold(-5, 300);
                    }
                }
            }
        }
    }
}
