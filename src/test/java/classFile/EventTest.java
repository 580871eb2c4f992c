package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Square events: casts with castKind 4, the item prompt with castKind 5, and eventOut.
 */
class EventTest {
	// the party one square south of (x, y) of 1F, facing north, then a step onto it
	static void stepOnto(GameMode gm, int x, int y) {
		gm.PARTY[0].setValue("x", x);
		gm.PARTY[0].setValue("y", y - 1);
		gm.PARTY[0].setValue("direction", 0);
		gm.DUNGEON.warpOut();
		gm.EH.keyPress("Up");
	}

	@Test
	void musicEventsChangeWhatPlays() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.keys(gm, "Up", "Up");										// (0,2): this floor's music
		assertEquals("echo", gm.SOUND.getValueStr("bgmNow"));
		TestGame.keys(gm, "Up");											// (0,3): reset, the dungeon's music
		assertEquals("mine", gm.SOUND.getValueStr("bgmNow"));
		TestGame.keys(gm, "Up");											// (0,4): the party's music
		assertEquals("ballad", gm.SOUND.getValueStr("bgmNow"));
		assertTrue(TestGame.screen(gm).contains("1F   X 0   Y 4"));
	}

	@Test
	void eventTeleportReturnAndAlarm() throws Exception {
		GameMode gm = TestGame.game();
		stepOnto(gm, 4, 5);													// trap door to B1F (3,3)
		assertEquals(0, gm.PARTY[0].getValue("floor"));
		assertTrue(TestGame.screen(gm).contains("B1F   X 3   Y 3"));
		gm.PARTY[0].setValue("floor", 1);
		stepOnto(gm, 5, 5);													// exit rune: the start square
		assertTrue(TestGame.screen(gm).contains("1F   X 0   Y 0"));
		stepOnto(gm, 3, 5);													// alarm
		assertTrue(gm.BATTLE.getValueBoolean("battle"));
		assertTrue(TestGame.screen(gm).contains("1) Conjurer        1/1<br>2) Wisp            1/1"));
	}

	@Test
	void findWhomAndMapEventsEndWithTheNextKey() throws Exception {
		GameMode gm = TestGame.game();
		stepOnto(gm, 1, 5);													// oracle
		assertTrue(TestGame.screen(gm).contains("select findWhom"));
		TestGame.keys(gm, "Enter");
		assertTrue(TestGame.screen(gm).contains("Aldo is in this party."));
		TestGame.keys(gm, "Enter");
		assertTrue(TestGame.screen(gm).contains("1F   X 1   Y 5"));
		assertEquals("", gm.DUNGEON.getValueStr("mode"));
		stepOnto(gm, 0, 5);													// wall map
		assertEquals("0,5,0,-1,2,1", gm.FRAME.MP.getValueStr("mapLocation"));
		assertTrue(gm.EH.getFlag("loop"));
		TestGame.keys(gm, "Enter");
		assertFalse(gm.EH.getFlag("loop"));
		assertTrue(TestGame.screen(gm).contains("1F   X 0   Y 5"));
	}

	@Test
	void theItemPromptUsesThePickedItem() throws Exception {
		GameMode gm = TestGame.game();
		stepOnto(gm, 2, 5);
		assertTrue(TestGame.screen(gm).contains("select eventItem:  Potion"));
		TestGame.keys(gm, "Down", "Down", "Enter");							// Gift box
		assertTrue(TestGame.screen(gm).contains("Gift box: The item was used."));
		assertEquals(5, gm.PC[0].getValue("item", 6));
		TestGame.keys(gm, "Enter");
		assertTrue(TestGame.screen(gm).contains("1F   X 2   Y 5"));
	}
}
