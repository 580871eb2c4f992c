/*
 * Checks the basics of a game built by TestGame.game(): the starting dungeon view, walking and
 * turning with the arrow keys, a save that a new GameMode reads back, formulas over PC and monster
 * values, and small helpers for range lists, dice and item numbers. Each test builds its own game
 * in a new folder, so no state carries over between tests.
 */
package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameTest {
	@Test
	void startShowsTheDungeonViewOfTheActiveParty() throws Exception {
		GameMode gm = TestGame.game();
		assertEquals("Old Mine", gm.FRAME.MP.getValueStr("location"));
		String screen = TestGame.screen(gm);
		assertTrue(screen.contains("1F   X 0   Y 0<br>Facing north"), screen);
		assertTrue(gm.FRAME.MP.getValueStr("partyStatusStr").startsWith("Aldo"));
	}

	@Test
	void walkingMovesTurnsAndMarksSquares() throws Exception {
		GameMode gm = TestGame.game();
		// Square (1,1) of floor 1 in dungeon 0 is unchecked at the start, so the true result after
		// the walk shows that the walk marked it.
		assertFalse(gm.DUNGEON.getCheckedSpace(0, 1, 1, 1));
		// From (0,0) facing north, Up steps to (0,1), Right turns to face east (direction 1), and
		// Up steps to (1,1).
		TestGame.keys(gm, "Up", "Right", "Up");
		PartyModel party = gm.PARTY[0];
		assertEquals(1, party.getValue("x"));
		assertEquals(1, party.getValue("y"));
		assertEquals(1, party.getValue("direction"));
		assertTrue(gm.DUNGEON.getCheckedSpace(0, 1, 1, 1));
		assertTrue(TestGame.screen(gm).contains("1F   X 1   Y 1<br>Facing east"));
		// turn back and walk off the map: the party stays
		TestGame.keys(gm, "Down", "Up", "Up");
		// Down turns east (1) into west (3). The first Up reaches x 0, and the second would reach
		// x -1, so x stays 0.
		assertEquals(0, party.getValue("x"));
		assertEquals(3, party.getValue("direction"));
	}

	@Test
	void aSaveIsReadBackAtTheStart() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.keys(gm, "Up", "Right", "Up");
		// The scenario that TestGame.game wrote sets saveFile inside the temp folder, and a fresh
		// GameMode loaded from that scenario is expected to resume at (1,1) facing east.
		gm.save("test");
		GameMode loaded = new GameMode(GameMode.load(TestGame.Scenario.toString()));
		assertEquals(1, loaded.PARTY[0].getValue("x"));
		// Only the screen text before the first <> is compared.
		assertEquals("1F   X 1   Y 1<br>Facing east", TestGame.screen(loaded).split("<>")[0]);
	}

	@Test
	void formulasReadPcAndMonsterValues() throws Exception {
		GameMode gm = TestGame.game();
		gm.MONSTER[0] = new MonsterModel(gm, 1);
		// The expected value is PC 0's level 5 doubled, plus 10 for the hp of the monster placed
		// in slot 0.
		assertEquals(5 * 2 + 10, gm.pcCalculation("pc.level*2+monster.hp", 0, 0));
		assertEquals(4 - 2, gm.pcCalculation("pc.level-monster.level", 1, 0));
		// no monster given: its values are 0
		assertEquals(5, gm.pcCalculation("pc.level+monster.hp", 0));
		assertEquals(7, (int) gm.strCalculation("(3+4)*2/2"));
	}

	@Test
	void helpersExpandRangesAndRollDice() throws Exception {
		GameMode gm = TestGame.game();
		// Each a-b range expands to every number from a to b, and the single numbers keep their
		// order.
		assertEquals("1,3,4,5", gm.getCmNum("1,3-5"));
		assertEquals("5,8,9", gm.getCmNum("5,8-9"));
		// Three one-sided dice always sum to 3. Fifty rolls of 2d6 must each land between 2 and
		// 12.
		assertEquals(3, gm.dice(3, 1));
		for (int i = 0; i < 50; i++) {
			int d = gm.dice(2, 6);
			assertTrue(d >= 2 && d <= 12);
		}
		assertEquals(0, gm.itemNumCheck(99));
		assertEquals(5, gm.itemNumCheck(5));
	}
}
