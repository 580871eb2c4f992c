/*
 * Casts PC 1's party spells from the camp one after another and checks the PartyModel values they
 * set and the music table DUNGEON_NEW_MUSIC. After each cast, Enter, Down and Enter move to the
 * next spell on the same level line, so every check depends on the spell order in the shipped
 * scenario.
 */
package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Effects 80, 100-106, 423 and 424 cast in the camp.
 */
class PartyEffectTest {
	@Test
	void lightFlyingAndTheirClearing() throws Exception {
		GameMode gm = TestGame.game();
		PartyModel party = gm.PARTY[0];
		// tmpHp is set first so that Dispel's clearing of it can be seen.
		party.setValue("tmpHp", 5);
		TestGame.spell(gm, 1, 0, 1);										// Light
		assertEquals(3, party.getValue("vision"));
		assertTrue(party.getValueBoolean("light"));
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Float
		assertEquals(1, party.getValue("flying"));
		assertEquals("levitate", party.getValueStr("flyingEffect"));
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Dispel "056" and tmpHp
		assertEquals(-1002, party.getValue("vision"));						// the floor is lit
		assertFalse(party.getValueBoolean("light"));
		assertEquals(0, party.getValue("flying"));
		assertEquals(0, party.getValue("tmpHp"));
	}

	@Test
	void countedEffectsTakeTheirRateFromAFormula() throws Exception {
		GameMode gm = TestGame.game();
		PartyModel party = gm.PARTY[0];
		gm.PC[1].setValue("mp", 1, 1, 9);
		TestGame.spell(gm, 1, 1, 1);										// Sense my.level*5
		for (int i = 0; i < 4; i++) TestGame.keys(gm, "Enter", "Down", "Enter");	// Ambush, Search, Unlock, Lure
		assertEquals(3, party.getValue("identifyCount"));
		// identify is 20 because PC 1's level is 4 (see GameTest) and my.level*5 gives 4 * 5.
		assertEquals(20, party.getValue("identify"));
		assertEquals(20, party.getValue("preemptive"));
		assertEquals(3, party.getValue("secretDoorRate"));
		assertEquals(30, party.getValue("secretDoor"));
		assertEquals(24, party.getValue("lockedDoor"));
		assertEquals(4, party.getValue("encounterRate"));
		assertEquals(10, party.getValue("encounterPlus"));					// the floor's rate 5 * 2
	}

	@Test
	void musicForThePartyAndForDungeonsAndFloors() throws Exception {
		GameMode gm = TestGame.game();
		gm.PC[1].setValue("mp", 1, 2, 20);
		TestGame.spell(gm, 1, 2, 0);										// Hymn
		assertEquals("0,hymn", gm.PARTY[0].getValueStr("dungeonMusic"));
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Anthem: all dungeons
		assertEquals("anthem", gm.DUNGEON_NEW_MUSIC[1][2]);
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Chorus: this dungeon
		assertEquals("chorus", gm.DUNGEON_NEW_MUSIC[0][2]);
		// Chorus fills dungeon 0 only, so dungeon 1 keeps anthem.
		assertEquals("anthem", gm.DUNGEON_NEW_MUSIC[1][0]);
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Canon: this floor
		assertEquals("canon", gm.DUNGEON_NEW_MUSIC[0][1]);
		assertEquals("chorus", gm.DUNGEON_NEW_MUSIC[0][0]);
		TestGame.keys(gm, "Enter", "Down", "Enter");						// Carol: dungeon 1, floor 2
		assertEquals("carol", gm.DUNGEON_NEW_MUSIC[1][2]);
		assertEquals("carol", gm.getData("dungeon.1.newMusic.2"));
		// the resets: 7 the given floor, 6 this floor, 5 this dungeon, 4 all
		String[] reset = {"7,,1,2", "6,,,", "5,,,", "4,,,"};
		// Each pair holds the dungeon and floor indexes that the matching reset must empty.
		String[][] cleared = {{"1", "2"}, {"0", "1"}, {"0", "0"}, {"1", "0"}};
		for (int i = 0; i < reset.length; i++) {
			// Enter clears the previous result. The cursor stays on the spell that was last cast,
			// so only the first pass needs one Down to reach Requiem.
			TestGame.keys(gm, "Enter");
			// Requiem's effect is rewritten before each cast so that one spell slot runs all four
			// kinds of reset.
			gm.setData("spell.1.2.5.effect.0", "424,Requiem," + reset[i]);
			TestGame.repeat(gm, "Down", i == 0 ? 1 : 0);					// on Requiem
			TestGame.keys(gm, "Enter");
			assertEquals("", gm.DUNGEON_NEW_MUSIC[Integer.parseInt(cleared[i][0])][Integer.parseInt(cleared[i][1])], reset[i]);
		}
		// The reset for all dungeons in the last pass also empties dungeon 0, floor 2.
		assertEquals("", gm.DUNGEON_NEW_MUSIC[0][2]);
	}
}
