import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class StartTest {

    /** From the phone's start through the logo, the sound prompt and loading to the title menu. */
    static Phone startToTitle() throws Exception {
        Phone phone = new Phone();
        phone.start();
        Phone.waitFor("the logo splash", 10, () -> GameScreen.screenState == 0 && GameScreen.animFrame > 2);
        Phone.waitFor("the sound prompt", 20, () -> GameScreen.screenState == 10);
        phone.press(-6);
        Phone.waitFor("the title menu", 30, () -> GameScreen.screenState == 20 && !GameHelper.transitionActive);
        // The title's fade can start a frame after the screen changes: keys pressed in it are lost.
        Thread.sleep(500);
        Phone.waitFor("the title's fade", 10, () -> !GameHelper.transitionActive);
        return phone;
    }

    @Test
    void startsToTheTitleMenuPausesAndExits() throws Exception {
        Phone phone = startToTitle();
        assertTrue(GameHelper.soundEnabled);
        // A pause shows the continue screen until fire.
        Thread.sleep(1000);
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the continue screen", 5, () -> phone.pixel(120, 70) == 0);
        phone.press(-5);
        Phone.waitFor("the title again", 5, () -> phone.pixel(120, 70) != 0);
        assertEquals(20, GameScreen.screenState);
        // Left from the first entry wraps to exit, which asks first; "no" closes the question.
        phone.press(-3);
        phone.press(-5);
        Phone.waitFor("the exit question", 5, () -> GameScreen.paused && GameScreen.tipIndex == 52);
        phone.press(-7);
        Phone.waitFor("the question to close", 5, () -> !GameScreen.paused);
        assertEquals(20, GameScreen.screenState);
        phone.press(-5);
        Phone.waitFor("the exit question", 5, () -> GameScreen.paused && GameScreen.tipIndex == 52);
        phone.press(-5);
        Phone.waitFor("the MIDlet to end", 5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof WMIDlet));
    }
}
