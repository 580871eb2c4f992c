package classFile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Location view (effect 3), teleport (effect 4) and space check (effect 6) in the field.
 */
class LocationTest {
	@Test
	void theMapShowsThePartyAndBrowsesTheCheckedFloors() throws Exception {
		GameMode gm = TestGame.game();
		MainPanel MP = gm.FRAME.MP;
		TestGame.spell(gm, 0, 0, 0);										// Locate
		assertEquals("map", MP.getValueStr("bg"));
		assertEquals("0,0,0,-1,2,1", MP.getValueStr("mapLocation"));
		TestGame.keys(gm, "Up");											// 2F has no checked square
		assertEquals("0,0,0,-1,2,1", MP.getValueStr("mapLocation"));
		// Up leaves mapLocation unchanged because no square on 2F is checked. Down moves to the
		// floor below, where the last field drops from 1 to 0 and the party's fields become -1.
		TestGame.keys(gm, "Down");
		assertEquals("-1,-1,-1,-1,2,0", MP.getValueStr("mapLocation"));
		// The first Enter closes the map and reports the cast. The next Enter returns to the spell
		// list.
		TestGame.keys(gm, "Enter");
		assertTrue(TestGame.screen(gm).contains("The spell was cast."));
		TestGame.keys(gm, "Enter");
		assertEquals("selectSpell", MP.getValueStr("mode"));
	}

	@Test
	void withoutMapViewTheLocationIsText() throws Exception {
		GameMode gm = TestGame.game();
		// With mapView off, Locate prints the dungeon name, facing, offsets and floor as text.
		gm.setData("setting.mapView", "false");
		TestGame.spell(gm, 0, 0, 0);
		assertTrue(TestGame.screen(gm).contains("[Old Mine]<br>Facing north                          <br>0 east, 0 north<br>Floor 1F"));
	}

	@Test
	void teleportOnTheMapLandsOrFizzles() throws Exception {
		GameMode gm = TestGame.game();
		PartyModel party = gm.PARTY[0];
		// Marking 2F (0,0) as checked makes it selectable, so its fizzle comes from notWarp and
		// not from an unchecked square.
		gm.setData("dungeon.0.checked.2.0.0", "true");
		gm.PC[0].setValue("mp", 0, 2, 9);
		TestGame.spell(gm, 0, 2, 0);										// Jump
		assertTrue(TestGame.screen(gm).contains("select floorSelect:   2F|  1F| B1F"));
		// The floor list opens on the party's floor, 1F, and the map cursor opens on the party's
		// square (0,0), so one Right aims at (1,0).
		TestGame.keys(gm, "Enter", "Right", "Enter");						// 1F (1,0): not checked
		assertTrue(TestGame.screen(gm).contains("The spell fizzled."));
		TestGame.keys(gm, "Enter", "Enter", "Up", "Enter", "Enter");		// 2F (0,0): notWarp
		assertTrue(TestGame.screen(gm).contains("The spell fizzled."));
		TestGame.keys(gm, "Enter", "Enter", "Enter");						// 1F (3,3): attribute b
		// Three Up and three Right presses move the cursor from (0,0) to (3,3).
		TestGame.repeat(gm, "Up", 3);
		TestGame.repeat(gm, "Right", 3);
		TestGame.keys(gm, "Enter");
		assertTrue(TestGame.screen(gm).contains("The spell fizzled."));
		TestGame.keys(gm, "Enter", "Enter", "Enter", "Up", "Escape");
		assertTrue(TestGame.screen(gm).contains("select floorSelect"));		// Escape: back to the floors
		TestGame.keys(gm, "Enter", "Up", "Up", "Right", "Enter");			// 1F (1,2)
		// A successful jump moves the party to the chosen square on the chosen floor.
		assertEquals(1, party.getValue("x"));
		assertEquals(2, party.getValue("y"));
		assertTrue(TestGame.screen(gm).contains("1F   X 1   Y 2"));
		TestGame.spell(gm, 0, 2, 0);
		// From the party's new square (1,2), one Left and two Down presses put the cursor on
		// (0,0).
		TestGame.keys(gm, "Down", "Enter", "Left", "Down", "Down", "Enter");	// B1F (0,0)
		// The landing changes more than the position: the music, flag 2, the dungeon image and the
		// save file written to setting.saveFile are all checked.
		assertEquals(0, party.getValue("floor"));
		assertEquals("deep", gm.SOUND.getValueStr("bgmNow"));
		assertEquals("1", gm.getData("flag.2"));
		assertEquals("cave", gm.FRAME.MP.getValueStr("dungeonImage"));
		assertTrue(new File(gm.getData("setting.saveFile")).isFile());
		// Escape in the floor list: back to the spells
		TestGame.spell(gm, 0, 2, 0);
		TestGame.keys(gm, "Escape");
		assertEquals("selectSpell", gm.FRAME.MP.getValueStr("mode"));
	}

	@Test
	void teleportByOffsetsLandsFizzlesOrLeavesTheMap() throws Exception {
		GameMode gm = TestGame.game();
		PartyModel party = gm.PARTY[0];
		gm.setData("setting.mapView", "false");
		gm.PC[0].setValue("mp", 0, 2, 9);
		// With mapView off, Jump asks for offsets instead of showing the map.
		TestGame.spell(gm, 0, 2, 0);
		assertTrue(TestGame.screen(gm).contains("Where does the party go?"));
		TestGame.keys(gm, "Right", "Enter");								// (1,0): not checked
		assertTrue(TestGame.screen(gm).contains("The spell fizzled."));
		TestGame.keys(gm, "Enter", "Enter", "Right", "Down", "Right", "Right", "Enter");
		assertEquals(1, party.getValue("x"));
		assertEquals(2, party.getValue("y"));
		TestGame.spell(gm, 0, 2, 0);
		TestGame.repeat(gm, "Left", 2);										// x -2: off the map
		TestGame.keys(gm, "Enter");
		// Leaving the map sends the party to floor 0 (B1F) at x 0.
		assertEquals(0, party.getValue("floor"));
		assertEquals(0, party.getValue("x"));
		// The same space lookup at (0,0,0) gives a here and mid-air after the 2F case below, so
		// the result of leaving the map depends on the floor the party left from.
		assertEquals("a", gm.DUNGEON.getValueStr("space", 0, 0, 0));
		party.setValue("floor", 2);											// from 2F off the map: mid-air
		// warpOut runs after the floor is set directly, as stepOnto in EventTest does, before the
		// next cast.
		gm.DUNGEON.warpOut();
		TestGame.spell(gm, 0, 2, 0);
		TestGame.keys(gm, "Left", "Enter");
		assertEquals("mid-air", gm.DUNGEON.getValueStr("space", 0, 0, 0));
	}

	@Test
	void findWhomTellsWhereEachPcIs() throws Exception {
		GameMode gm = TestGame.game();
		gm.PC[0].setValue("mp", 0, 1, 9);
		TestGame.spell(gm, 0, 1, 0);										// Seek
		assertTrue(TestGame.screen(gm).contains("select findWhom: Aldo"));
		String[] answer = {"Aldo is in this party.", "Eon is not in a dungeon.", "Gil is in Tower.", "Dana is on B1F, 3 east, 3 north."};
		// These are the Down counts from the top of the findWhom list for each PC asked about,
		// matched by index to answer.
		int[] pc = {0, 4, 6, 3};
		for (int i = 0; i < pc.length; i++) {
			if (i == 3) gm.setData("setting.mapView", "false");
			// After each answer, three Enter presses bring the findWhom list back.
			if (i > 0) TestGame.keys(gm, "Enter", "Enter", "Enter");
			TestGame.repeat(gm, "Down", pc[i]);
			TestGame.keys(gm, "Enter");
			assertTrue(TestGame.screen(gm).contains(answer[i]), answer[i]);
		}
		// with map view, the other party's place on the map
		gm.setData("setting.mapView", "true");
		// Three Down presses pick Dana again, and mapLocation starts with her 3 east, 3 north on
		// B1F.
		TestGame.keys(gm, "Enter", "Enter", "Enter", "Down", "Down", "Down", "Enter");
		assertEquals("3,3,-1,-1,2,0", gm.FRAME.MP.getValueStr("mapLocation"));
		TestGame.keys(gm, "Enter");
		assertTrue(TestGame.screen(gm).contains("The spell was cast."));
	}

	@Test
	void fieldTeleportAndSpaceCheck() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.spell(gm, 0, 0, 1);										// Probe, facing north
		assertTrue(TestGame.screen(gm).contains("There is a space ahead."));
		// The Escapes return to the dungeon view, and Left turns the party west toward the map
		// edge, so the same probe finds no space.
		TestGame.keys(gm, "Enter", "Escape", "Escape", "Escape", "Escape", "Left");
		TestGame.spell(gm, 0, 0, 1);
		assertTrue(TestGame.screen(gm).contains("There is no space ahead."));
		TestGame.keys(gm, "Enter", "Escape", "Escape", "Escape", "Escape");
		TestGame.spell(gm, 0, 2, 3);										// Gate: B1F (1,0)
		assertEquals(0, gm.PARTY[0].getValue("floor"));
		assertTrue(TestGame.screen(gm).contains("B1F   X 1   Y 0"));
		// The spell mode is off after Gate has moved the party.
		assertFalse(gm.SE.getSpellMode());
	}
}
