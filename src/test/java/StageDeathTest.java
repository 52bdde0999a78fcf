import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StageDeathTest {

    /** A death with a revive item (15) uses it up and revives the player in place. */
    @Test
    void aDeathWithAReviveItemUsesItUp() throws Exception {
        Phone phone = Play.startToStageOne();
        // A level-30 player takes minutes to wear down: the test gives the item and keeps health
        // at 1 while fighting, so a soldier's next hit kills.
        int items = GameScreen.inventory.items.size();
        GameScreen.inventory.addItem((byte) 15, 1);
        Play.playUntil(phone, "the revive", 90, () -> {
            if (GameScreen.player.hp > 1 && GameScreen.inventory.items.size() > items) GameScreen.player.hp = 1;
            return GameScreen.inventory.items.size() == items;
        });
        assertFalse(GameScreen.inventory.removeItemType((byte) 15), "the revive item is used up");
        assertEquals(1, GameScreen.world.stage);
        assertEquals(30, GameScreen.screenState);
        Phone.waitFor("the full health", 3, () -> GameScreen.player.hp == GameScreen.player.maxHp);
    }
}
