import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The forge of 布鲁诺 in the town: repairing the weapon and inlaying an item, with the forge's refusals. */
class ForgeTest {

    @Test
    void repairsAndInlaysWithTheForgesRefusals() throws Exception {
        Phone phone = Town.toTown();
        Player2 player = GameScreen.player;
        // A steel (kind 17, an inlay item) given as a pickup is (Inventory.addItem): the bag is 0, 4, 17.
        assertTrue(GameScreen.inventory.addItem(17, 1));
        // The bag as three bag rewards leave it (completeTask's maxSlots += 5), 25 slots.
        GameScreen.inventory.maxSlots = 25;
        GameScreen.inventory.setCapacity(GameScreen.inventory.maxSlots);
        // The sword worn down, as fights wear it; the towers' levels stood in for by 30, so that the inlay's
        // percent shows in the attack (level * 5).
        player.roleEnergy0 = 20;
        player.level = 30;
        player.resetStats();
        Town.walkTo(5);
        Town.choose(phone, "强化", "the forge", () -> (boolean) Phone.field("craftOpen"));

        // The weapon slot, fire: repair mode; with no second weapon, right keeps the sword. Fire, fire: repaired.
        phone.press(-5);
        assertEquals(1, (byte) Phone.field("craftMode"));
        phone.press(-4);
        assertEquals(0, player.type);
        phone.press(-5);
        assertTrue((boolean) Phone.field("craftActionOpen"));
        phone.press(-5);
        BagTest.message("耐久恢复");
        assertEquals(2000, player.gold);
        assertEquals(player.maxEnergy, player.roleEnergy0);
        // Two more repairs spend the rest; the fourth is refused.
        for (int i = 0; i < 2; i++) {
            phone.press(-5);
            phone.press(-5);
        }
        assertEquals(0, player.gold);
        phone.press(-5);
        phone.press(-5);
        BagTest.message("金钱不足");
        assertEquals(0, player.gold);

        // Back, down to the first socket, fire: the bag. A potion is no inlay item.
        phone.press(-7);
        phone.press(-2);
        phone.press(-5);
        assertEquals(2, (byte) Phone.field("craftMode"));
        phone.press(-5);
        BagTest.message("不是镶嵌物品");
        assertFalse((boolean) Phone.field("craftActionOpen"));

        // The bag's last cell, and down from it.
        for (int i = 0; i < 8; i++) {
            phone.press(-2);
        }
        BagTest.downFromTheLastBagCell(phone);
        for (int i = 0; i < 8; i++) {
            phone.press(-1);
        }

        // Right to bag slot 2, the steel: inlaid into the first socket with a bonus of 1 to 10, and used up.
        phone.press(-4);
        phone.press(-4);
        assertEquals(14, (byte) Phone.field("shopCursor"));
        phone.press(-5);
        phone.press(-5);
        BagTest.message("镶嵌:锻钢");
        assertEquals(17, player.skillTypes[1]);
        assertTrue(player.skillValues[1] >= 1 && player.skillValues[1] <= 10);
        assertEquals(2, GameScreen.inventory.items.size());
        assertEquals(0, (byte) Phone.field("craftMode"));

        // Leaving the forge recomputes the stats: the attack gains the inlay's percent.
        assertEquals(150, player.strength);
        phone.press(-7);
        assertFalse((boolean) Phone.field("craftOpen"));
        assertEquals(150 + player.skillValues[1] * 150 / 100, player.strength);
    }
}
