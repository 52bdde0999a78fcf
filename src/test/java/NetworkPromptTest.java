import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class NetworkPromptTest {

    @Test
    void yesAsksThePhoneToOpenTheAddressARefusalKeepsThePromptNoReturns() throws Exception {
        Phone phone = StartTest.startToTitle();
        Thread.sleep(1000);
        // The title's left/right skip entry 5, so the test puts the cursor on it; fire is the game's.
        Phone.setField("titleIndex", (byte) 5);
        phone.press(-5);
        Phone.waitFor("the network prompt", 5, () -> GameScreen.screenState == 23);
        phone.save("target/network-prompt.png");
        // "Yes": MicroEmulator's MIDlet.platformRequest hands the address to the host, which (like
        // MicroEmulator's Main and Headless) answers false with no exception; the prompt stays.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            phone.press(-6);
            Thread.sleep(300);
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString("UTF-8").contains("联网失败"));
        assertEquals(23, GameScreen.screenState);
        phone.press(-7);
        Phone.waitFor("the title", 5, () -> GameScreen.screenState == 20);
    }
}
