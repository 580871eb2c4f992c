package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Effects 22-25 and 426 of items used in the camp.
 */
class ItemEffectTest {
	@Test
	void giveItemsFillsThePcThenTheBag() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.item(gm, 0, 2);											// Gift box: two herbs
		assertEquals(5, gm.PC[0].getValue("item", 6));						// the box is gone, a herb in the last slot
		assertEquals(7, gm.PC[0].getItemNum());
		assertEquals("5", gm.getData("party.0.bag.0"));
		// an item number below 0 gives nothing
		gm.setData("item.4.effect.0", "22,Gift box,-1,2");
		gm.PC[0].setValue("item", 0, 4);
		TestGame.keys(gm, "Enter", "Up", "Up", "Enter");
		assertEquals(6, gm.PARTY[0].haveItemNum(5, 2));
		assertTrue(TestGame.screen(gm).contains("The spell fizzled."));
	}

	@Test
	void deleteItemKeepsTheCursorOnTheItemInUse() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.item(gm, 0, 4);											// Eraser, a herb before it
		assertEquals(-1, gm.PC[0].haveItem(5, 2));
		TestGame.keys(gm, "Enter");
		assertEquals(3, gm.DUNGEON.getValue("preSel", 3));
		assertEquals(6, gm.PC[0].getValue("item", 3));
	}

	@Test
	void changeItemToOneToARandomPickOrToNothing() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.item(gm, 0, 5);											// Alchemy stone: herb -> gold leaf
		assertEquals(8, gm.PC[0].getValue("item", 3));
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Lucky coin turns into itself
		int coin = gm.PC[0].getValue("item", 6);
		assertTrue(coin == 5 || coin == 8);
		gm.PC[0].setValue("item", 6, 10);									// Moth: a herb before it goes
		gm.PC[0].setValue("item", 3, 5);
		TestGame.keys(gm, "Enter", "Enter", "Enter");
		assertEquals(6, gm.PC[0].getItemNum());
		assertEquals(5, gm.DUNGEON.getValue("preSel", 3));					// still on the moth
		assertEquals(10, gm.PC[0].getValue("item", 5));
	}

	@Test
	void combineTwoItemsIntoAThird() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.item(gm, 1, 0);											// Red gem (in use) + Blue gem
		assertEquals(13, gm.PC[1].getValue("item", 0));
		assertEquals(-1, gm.PC[1].haveItem(12, 2));
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Mixing bowl: two herbs -> gold leaf
		assertEquals(8, gm.PC[1].getValue("item", 3));
		assertEquals(-1, gm.PC[1].haveItem(5, 2));
		assertEquals("true", gm.getData("itemFlag.8"));					// gold leaf now known
	}

	@Test
	void stockMovesWithinZeroTo120AndSkipsUnpricedAndNonStockItems() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.item(gm, 2, 0);											// Market scroll: +10
		assertEquals(110, gm.ITEM[5].getValue("stock"));
		assertEquals(120, gm.ITEM[8].getValue("stock"));					// 115 + 10 held at 120
		assertEquals(0, gm.ITEM[1].getValue("stock"));
		TestGame.keys(gm, "Enter", "Enter");
		assertEquals(120, gm.ITEM[5].getValue("stock"));
		assertEquals(110, gm.ITEM[8].getValue("stock"));					// 120 counts as 100
		gm.setData("item.15.effect.0", "426,Market scroll,-200,5");
		TestGame.keys(gm, "Enter", "Enter");
		assertEquals(0, gm.ITEM[5].getValue("stock"));
	}
}
