import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The shop of 霍姆 in the town: buying and selling, and the refusals the shop checks. */
class ShopTest {

    @Test
    void buysAndSellsWithTheShopsRefusals() throws Exception {
        Phone phone = Town.toTown();
        Player2 player = GameScreen.player;
        assertEquals(3000, player.gold);
        Town.walkTo(1);
        Town.choose(phone, "交易", "the shop", () -> (boolean) Phone.field("shopOpen"));

        // Cell 5, a large MP potion (kind 5, 800), into a bag of kinds 0 and 4 only: a new slot at the bag's end.
        phone.press(-4);
        phone.press(-4);
        phone.press(-2);
        phone.press(-5);
        phone.press(-5);
        BagTest.message("购买:大魔法药剂");
        assertEquals(2200, player.gold);
        assertEquals(3, GameScreen.inventory.items.size());
        assertEquals(5, BagTest.slot(2).kind);
        assertEquals(1, BagTest.slot(2).count);
        player.gold += 800; // given back, so that the feather's price checks below fall as they did

        // The sword as quest 2's reward gives it, and two phoenix feathers (kind 15, sold for 2000, bought for
        // 5000) as pickups are given (Inventory.addItem): the bag is 0, 4, 5, 6, 15, 15.
        assertTrue(GameScreen.inventory.addItem(6, 1));
        assertTrue(GameScreen.inventory.addItem(15, 1));
        assertTrue(GameScreen.inventory.addItem(15, 1));

        // Down four rows into the bag (cursor 12 is bag slot 0), to slot 5, a feather: sold.
        for (int i = 0; i < 4; i++) {
            phone.press(-2);
        }
        assertEquals(17, (byte) Phone.field("shopCursor"));
        phone.press(-5);
        assertTrue((boolean) Phone.field("shopConfirmOpen"));
        phone.press(-5);
        BagTest.message("获得金币:2000");
        assertEquals(5000, player.gold);
        assertEquals(5, GameScreen.inventory.items.size());

        // The sword (bag slot 3) can't be sold.
        phone.press(-3);
        phone.press(-3);
        phone.press(-5);
        BagTest.message("无法出售");
        assertFalse((boolean) Phone.field("shopConfirmOpen"));

        // Up, left and up to shop cell 8, the feather: one is still held, so none more, though the gold would do.
        phone.press(-1);
        phone.press(-3);
        phone.press(-1);
        assertEquals(8, (byte) Phone.field("shopCursor"));
        phone.press(-5);
        BagTest.message("只能购买一个凤凰的尾羽");
        assertFalse((boolean) Phone.field("shopConfirmOpen"));

        // Cell 0, a small HP potion for 100: bought, it stacks on the two in the bag.
        phone.press(-1);
        phone.press(-1);
        phone.press(-3);
        phone.press(-3);
        phone.press(-5);
        phone.press(-5);
        BagTest.message("购买:小生命药剂");
        assertEquals(4900, player.gold);
        assertEquals(3, BagTest.slot(0).count);

        // Back to the feather: 4900 gold is short of 5000.
        phone.press(-4);
        phone.press(-4);
        phone.press(-2);
        phone.press(-2);
        phone.press(-5);
        BagTest.message("金钱不足");

        // A full bag (ten slots, filled up with blood essences) takes no more: the bag-full notice, nothing bought.
        for (int i = 0; i < 5; i++) {
            assertTrue(GameScreen.inventory.addItem(12, 1));
        }
        phone.press(-1);
        phone.press(-1);
        phone.press(-3);
        phone.press(-3);
        phone.press(-5);
        Phone.waitFor("the bag-full notice", 5, () -> GameScreen.noticeActive && GameScreen.tipIndex == 1);
        assertFalse((boolean) Phone.field("shopConfirmOpen"));
        assertEquals(4900, player.gold);
        assertEquals(3, BagTest.slot(0).count);

        phone.press(-7);
        assertFalse((boolean) Phone.field("shopOpen"));

        // The bag as three bag rewards leave it (completeTask's maxSlots += 5), 25 slots: down to its last cell and on.
        GameScreen.inventory.maxSlots = 25;
        Town.choose(phone, "交易", "the shop", () -> (boolean) Phone.field("shopOpen"));
        for (int i = 0; i < 12; i++) {
            phone.press(-2);
        }
        BagTest.downFromTheLastBagCell(phone);
    }
}
