/*
 * Checks four behaviours: where a random teleport lands, which floor a teleport uses when no floor
 * is chosen, that a monster heal reaches a later position of the last row, and the success message
 * after effects 80, 423, 424 and 426 act. Each test casts through TestGame, or runs battle turns
 * through BattleTest.pass, and then reads the model values or the screen.
 */
package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The four slips mended in SpellEffect.
 */
class SlipTest {
	@Test
	void aRandomTeleportLandsOnACheckedSquareWithoutB() throws Exception {
		GameMode gm = TestGame.game();
		PartyModel party = gm.PARTY[0];
		gm.PC[0].setValue("mp", 0, 2, 30);
		for (int i = 0; i < 20; i++) {
			TestGame.spell(gm, 0, 2, 1);									// Blink
			int floor = party.getValue("floor");
			int x = party.getValue("x");
			int y = party.getValue("y");
			assertFalse(TestGame.screen(gm).contains("The spell fizzled."));
			assertTrue(gm.DUNGEON.getCheckedSpace(0, floor, x, y));
			// The limit -1 keeps empty trailing fields in the split, and field 0 is the square's
			// attribute, which must not be b, the attribute that makes Jump fizzle in
			// LocationTest.
			assertNotEquals("b", gm.DUNGEON.getValueStr("space", floor, x, y).split("<>", -1)[0]);
		}
	}

	@Test
	void withoutAFloorChoiceTheTeleportStaysOnTheCurrentFloor() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.spell(gm, 0, 2, 2);										// Step on 1F
		// The map opens on the party's floor: the last field is 1 on 1F here and 0 on B1F below.
		// Escape then closes the map.
		assertTrue(gm.FRAME.MP.getValueStr("mapLocation").endsWith(",1"));
		TestGame.keys(gm, "Escape");
		gm.PARTY[0].setValue("floor", 0);									// on the lowest floor, 2F unvisited
		gm.DUNGEON.warpOut();
		TestGame.spell(gm, 0, 2, 2);
		assertTrue(gm.FRAME.MP.getValueStr("mapLocation").endsWith(",0"));
	}

	@Test
	void aMonsterHealReachesALaterPositionOfTheLastRow() throws Exception {
		GameMode gm = TestGame.game();
		// Monster 0 is at 0 hp and monster 1 is at 1 hp, so after four passed turns a rise to 12
		// shows that the heal reached MONSTER[1].
		gm.BATTLE.start("3*3");
		gm.MONSTER[0].setValue("hp", 0);
		gm.MONSTER[1].setValue("hp", 1);
		BattleTest.pass(gm, 4);
		assertEquals(12, gm.MONSTER[1].getValue("hp"));
	}

	@Test
	void effects80_423_424And426ReportSuccessAfterActing() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.spell(gm, 1, 0, 3);										// Dispel
		assertTrue(TestGame.screen(gm).contains("The spell was cast."));
		TestGame.keys(gm, "Enter", "Escape", "Down", "Down", "Enter", "Enter");	// Hymn
		assertTrue(TestGame.screen(gm).contains("The spell was cast."));
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Anthem
		assertTrue(TestGame.screen(gm).contains("The spell was cast."));
		TestGame.keys(gm, "Enter", "Escape", "Escape", "Escape", "Escape");
		TestGame.item(gm, 2, 0);											// Market scroll
		assertTrue(TestGame.screen(gm).contains("The item was used."));
		// only unpriced and non-stock items: nothing changes
		gm.setData("item.15.effect.0", "426,Market scroll,10,0.1");
		TestGame.keys(gm, "Enter", "Enter");
		// When effect 426 changes nothing, the fizzle message is shown instead of the success
		// message.
		assertTrue(TestGame.screen(gm).contains("The spell fizzled."));
	}
}
