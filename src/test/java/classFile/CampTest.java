package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Spells and items from the camp, and the menus they return to.
 */
class CampTest {
	@Test
	void aCastShowsCastDoneUsesMpAndTheNextKeyReturns() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.spell(gm, 1, 0, 1);										// Bera: Light
		assertTrue(TestGame.screen(gm).contains("The spell was cast."));
		assertEquals(3, gm.PC[1].getValue("mp", 1, 0));
		TestGame.keys(gm, "Enter");
		assertEquals("selectSpell", gm.FRAME.MP.getValueStr("mode"));
		// the last MP of the level: back to the level list
		gm.PC[1].setValue("mp", 1, 0, 1);
		TestGame.keys(gm, "Enter", "Enter");
		assertEquals(0, gm.PC[1].getValue("mp", 1, 0));
		assertEquals("selectSpellLv", gm.FRAME.MP.getValueStr("mode"));
		// a caster whose state is above 0: back to the camp menu
		gm.PC[1].setValue("mp", 1, 0, 4);
		gm.PC[1].setValue("state", 1);
		TestGame.keys(gm, "Enter", "Down", "Enter", "Enter");
		assertTrue(TestGame.screen(gm).endsWith("select campInspect: Spell|Item"));
	}

	@Test
	void aOnePcHealShowsHpBeforeAndAfterAndAsksAgainWhileMpLasts() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.spell(gm, 1, 0, 0);										// Bera: Heal
		assertEquals("selectSpellPcSel", gm.FRAME.MP.getValueStr("mode"));
		TestGame.keys(gm, "Down", "Enter");								// on Bera 18/26
		assertEquals(26, gm.PC[1].getValue("hp"));
		assertTrue(TestGame.screen(gm).contains("Bera                     18  ->     26/   26"), TestGame.screen(gm));
		TestGame.keys(gm, "Enter");
		assertEquals("selectSpellPcSel", gm.FRAME.MP.getValueStr("mode"));
		gm.PC[1].setValue("mp", 1, 0, 1);
		TestGame.keys(gm, "Enter", "Enter");
		assertEquals("selectSpellLv", gm.FRAME.MP.getValueStr("mode"));
	}

	@Test
	void escapeGoesBackOneStepToTheDungeonView() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.keys(gm, "Enter", "Enter", "Enter", "Enter");				// Aldo's Mage1 spells
		assertEquals("selectSpell", gm.FRAME.MP.getValueStr("mode"));
		TestGame.keys(gm, "Escape");
		assertEquals("selectSpellLv", gm.FRAME.MP.getValueStr("mode"));
		TestGame.keys(gm, "Escape", "Escape", "Escape");
		assertTrue(TestGame.screen(gm).contains("1F   X 0   Y 0"));
		assertEquals("", gm.DUNGEON.getValueStr("mode"));
	}

	@Test
	void aBrokenItemTurnsIntoItsBrokenFormOrLeavesTheBag() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.item(gm, 0, 1);											// Glass lamp
		assertEquals(3, gm.PC[0].getValue("item", 1));
		assertTrue(TestGame.screen(gm).contains("The item was used."));
		// a Potion in the last slot leaves it, the cursor stays on the list
		gm.PC[0].setValue("item", 6, 1);
		TestGame.keys(gm, "Enter");
		TestGame.repeat(gm, "Down", 5);
		TestGame.keys(gm, "Enter", "Enter");								// on Aldo
		assertEquals(6, gm.PC[0].getItemNum());
		assertTrue(TestGame.screen(gm).contains("<>130<>2<>5"));
		TestGame.keys(gm, "Enter");
		assertEquals("itemUse", gm.FRAME.MP.getValueStr("mode"));
		assertEquals(5, gm.DUNGEON.getValue("preSel", 3));
	}
}
