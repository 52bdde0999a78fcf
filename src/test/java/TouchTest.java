import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

class TouchTest {

    @Test
    void tapsActAsTheKeysOfTheirZonesAndHoldingBesideThePlayerWalksIt() throws Exception {
        Phone phone = PauseMenuTest.toWorld(StartTest.startToTitle());
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Held to the right of the player it walks right (short of stage 1's figure to the right); the
        // release ends the key and the walk.
        int x0 = GameScreen.player.worldX;
        display.pointerPressed(GameScreen.player.screenX + 80, GameScreen.player.screenY - 20);
        Thread.sleep(400);
        assertTrue(GameScreen.player.worldX > x0 + 10, "walked from " + x0 + " to " + GameScreen.player.worldX);
        display.pointerReleased(GameScreen.player.screenX + 80, GameScreen.player.screenY - 20);
        Thread.sleep(300);
        assertEquals(GameScreen.KEY_NONE, GameScreen.currentKey);
        // Stands: the walk states (2 and 3) are over (a soldier's hit may still push it).
        assertFalse(GameScreen.player.kind == 2 || GameScreen.player.kind == 3, "kind " + GameScreen.player.kind);
        // The bottom-right corner is the right soft key: the pause menu, whose rows are its entries.
        phone.tap(220, 300);
        Phone.waitFor("the pause menu", 5, () -> GameScreen.screenState == 80);
        phone.tap(120, 110);
        assertFalse(GameHelper.soundEnabled);
        assertEquals(80, GameScreen.screenState);
        phone.tap(120, 60);
        Phone.waitFor("the world", 5, () -> GameScreen.screenState == 30);
    }
}
