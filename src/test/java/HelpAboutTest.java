/*
 * Drives the title menu by key presses into the help screen (state 21) and the about screen (state
 * 22), checking that help pages turn and stop at their ends and that each screen returns to the
 * title (state 20).
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelpAboutTest {

    @Test
    void helpPagesTurnAndStopAtTheEndsAboutShowsAndBothReturn() throws Exception {
        Phone phone = StartTest.startToTitle();
        Thread.sleep(1000);
        // Three right presses from the title's first entry reach help; one more right, at the next
        // return, reaches about.
        for (int i = 0; i < 3; i++) {
            phone.press(-4);
        }
        phone.press(-5);
        Phone.waitFor("help", 5, () -> GameScreen.screenState == 21);
        // The third right press stays on page 2, the last page.
        for (int page : new int[] {1, 2, 2}) {
            phone.press(-4);
            assertEquals((byte) page, Phone.field("helpPage"));
        }
        phone.press(-3);
        assertEquals((byte) 1, Phone.field("helpPage"));
        phone.press(-7);
        Phone.waitFor("the title", 5, () -> GameScreen.screenState == 20);
        // Leaving help resets the page to 0.
        assertEquals((byte) 0, Phone.field("helpPage"));
        phone.press(-4);
        phone.press(-5);
        Phone.waitFor("about", 5, () -> GameScreen.screenState == 22);
        // Left and right leave the about screen where it is.
        phone.press(-3);
        phone.press(-4);
        assertEquals(22, GameScreen.screenState);
        phone.press(-7);
        Phone.waitFor("the title", 5, () -> GameScreen.screenState == 20);
    }
}
