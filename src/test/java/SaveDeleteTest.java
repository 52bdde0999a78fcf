import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Its own class, so it runs on its own phone (one MIDlet per test JVM). */
class SaveDeleteTest {

    @Test
    void deleteEmptiesTheSlotAndAnEmptySlotIsNotLoaded() throws Exception {
        Phone phone = SaveTest.toPrincess();
        SaveTest.openSaveMenu(phone);
        SaveTest.choose(phone, 0, 0, "保存完毕", () -> GameScreen.paused && GameScreen.tipIndex == 17);
        phone.pressUntil(-5, "the notice to close", () -> !GameScreen.paused);
        SaveTest.choose(phone, 0, 1, "删除完毕", () -> GameScreen.paused && GameScreen.tipIndex == 18);
        phone.pressUntil(-5, "the notice to close", () -> !GameScreen.paused);
        assertFalse(((boolean[]) Phone.field("slotHasSave"))[0]);
        phone.pressUntil(-7, "the menu to close", () -> !SaveTest.menuOpen());
        SaveTest.continueFromTitle(phone);
        assertArrayEquals(new boolean[3], (boolean[]) Phone.field("slotHasSave"));
        // Loading the emptied slot is refused with the code's notice, and the menu stays.
        SaveTest.choose(phone, 0, 0, "没有存档", () -> GameScreen.tipIndex == 20 && "没有存档".equals(Phone.field("messageText")));
        assertTrue(SaveTest.menuOpen());
        assertEquals(20, GameScreen.screenState);
    }
}
