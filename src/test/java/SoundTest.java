import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class SoundTest {

    /** GameHelper's MIDP player; with no sound device MicroEmulator's has no sequencer and is silent. */
    static Player player() {
        return (Player) Phone.field(GameHelper.class, "player");
    }

    static boolean playing(int sound) {
        Player player = player();
        return GameHelper.currentSound == sound && player != null && player.getState() == Player.STARTED;
    }

    @Test
    void thePromptAndTheMenusSwitchMusicAndEachScreenPicksItsOwn() throws Exception {
        // "Yes" at the sound prompt: the title plays /sound/0.mid.
        Phone phone = StartTest.startToTitle();
        Phone.waitFor("the title music", 10, () -> playing(0));
        Thread.sleep(1000);
        // The title's sound entry switches it off and on again.
        phone.press(-4);
        phone.press(-4);
        phone.press(-5);
        Phone.waitFor("sound off", 5, () -> !GameHelper.soundEnabled && player() == null);
        phone.press(-5);
        Phone.waitFor("the title music", 10, () -> GameHelper.soundEnabled && playing(0));
        // Help has no music; back on the title it starts again.
        phone.press(-4);
        phone.press(-5);
        Phone.waitFor("help, silent", 5, () -> GameScreen.screenState == 21 && player() == null);
        phone.press(-7);
        Phone.waitFor("the title music", 10, () -> GameScreen.screenState == 20 && playing(0));
        // The world plays its stage's music; the pause menu keeps it, and its sound entry switches it.
        for (int i = 0; i < 3; i++) {
            phone.press(-3);
        }
        PauseMenuTest.toWorld(phone);
        Phone.waitFor("stage 1's music", 10, () -> playing(1));
        Player world = player();
        phone.press(-7);
        Phone.waitFor("the pause menu", 5, () -> GameScreen.screenState == 80);
        assertSame(world, player());
        phone.press(-2);
        phone.press(-5);
        Phone.waitFor("sound off", 5, () -> player() == null);
        phone.press(-5);
        Phone.waitFor("stage 1's music", 10, () -> playing(1));
    }
}
