import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StageFightTest {

    /** Walks, jumps onto two platforms, breaks the crate there and crouches on its drop; kills a soldier for experience. */
    @Test
    void movesFightsKillsAndPicksUp() throws Exception {
        Phone phone = Play.startToStageOne();
        Enemy soldier = (Enemy) GameScreen.enemies.elementAt(0);
        assertEquals(10, soldier.type);
        int hp = soldier.hp, exp = GameScreen.player.experience;
        Play.playUntil(phone, "the soldier's death", 60, () -> !GameScreen.enemies.contains(soldier));
        assertTrue(hp > 0 && GameScreen.player.experience > exp || GameScreen.player.level > 30, "experience from the kill");
        // Walking: up to the lower platform's foot; jumping: onto it (y 192), then onto the upper one (y 144).
        for (int i = 0; i < 50 && GameScreen.player.worldX < 296; i++) Phone.hold(-4, 100);
        for (int i = 0; i < 50 && GameScreen.player.worldX > 300; i++) Phone.hold(-3, 100);
        Phone.hold(-1, 700);
        Phone.waitFor("the lower platform", 3, () -> GameScreen.player.worldY == 192 && GameScreen.player.kind <= 1);
        Phone.hold(-4, 300);
        Phone.hold(-1, 700);
        Phone.waitFor("the upper platform", 3, () -> GameScreen.player.worldY == 144 && GameScreen.player.kind <= 1);
        if (!GameScreen.player.facingRight) Phone.hold(-4, 60);
        int held = GameScreen.inventory.items.stream().mapToInt(o -> ((Slot) o).count).sum();
        for (int i = 0; i < 4 && GameScreen.pickups.isEmpty(); i++) Phone.hold(-5, 400);
        assertEquals(1, GameScreen.pickups.size(), "the crate's drop");
        // Crouching (down) over the drop picks it up.
        ItemPickup drop = (ItemPickup) GameScreen.pickups.elementAt(0);
        Phone.waitFor("the drop to land", 5, () -> drop.worldY >= 140);
        for (int i = 0; i < 50 && GameScreen.player.worldX < drop.worldX - 4; i++) Phone.hold(-4, 60);
        assertTrue(GameScreen.player.worldX >= drop.worldX - 4, "at the drop: x " + GameScreen.player.worldX + ", the drop's " + drop.worldX);
        Phone.hold(-2, 300);
        Phone.waitFor("the pick-up", 5, () -> GameScreen.pickups.isEmpty());
        assertEquals(held + 1, GameScreen.inventory.items.stream().mapToInt(o -> ((Slot) o).count).sum(), "the drop in the bag");
    }
}
