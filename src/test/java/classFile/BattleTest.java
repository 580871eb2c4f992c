/*
 * Plays battles through TestGame: key presses choose commands and spells, and assertions check the
 * screen text, monster HP and battle state. Other tests call BATTLE.start directly, or call
 * SE.spellEffect with useSituation 2 and compare its result strings. Each test resets SE.SpellNum
 * or MonsterSpell before a direct call, and several tests change the data table or game flags
 * first to force a case.
 */
package classFile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Battles: PC and monster spells through SpellEffect with useSituation 2.
 */
class BattleTest {
	// the rest of the party passes
	static void pass(GameMode gm, int members) {
		// Down then Enter picks the second command for each remaining member, which passes that
		// member's turn.
		for (int i = 0; i < members; i++) TestGame.keys(gm, "Down", "Enter");
	}

	@Test
	void pcSpellsHitOneMonsterARowOrAllAndHealAPc() throws Exception {
		GameMode gm = TestGame.game();
		TestGame.keys(gm, "Right", "Up");									// the encounter square: 2 goblins, a healer
		assertTrue(gm.BATTLE.getValueBoolean("battle"));
		assertTrue(TestGame.screen(gm).contains("1) Goblin          2/2<br>2) Healer          1/1"));
		TestGame.keys(gm, "Enter", "Enter", "Enter");						// Aldo: Flame on row 1
		TestGame.keys(gm, "Enter", "Enter", "Down", "Down", "Down", "Enter");	// Bera: Heal on Fay
		// PC 5's HP is lowered after the commands are chosen, so the heal of 13 has room to show.
		gm.PC[5].setValue("hp", 3);
		// Two passes complete the four members after the two who cast, and the turn then runs.
		pass(gm, 2);
		String screen = TestGame.screen(gm);
		assertTrue(screen.contains("Aldo casts Flame.<br>Goblin takes 14 damage.<br>Bera casts Heal.<br>Fay is healed by 13."), screen);
		// Checked with <= 0, since damage can take HP below zero.
		assertTrue(gm.MONSTER[0].getValue("hp") <= 0);
		TestGame.keys(gm, "Enter", "Enter", "Down", "Enter", "Down", "Enter");	// Aldo: Blaze on row 2
		pass(gm, 3);
		assertTrue(TestGame.screen(gm).contains("Aldo casts Blaze.<br>Healer takes 10 damage."));
		// The third monster's HP is set so that Storm's 8 damage brings every monster down.
		gm.MONSTER[2].setValue("hp", 8);
		TestGame.keys(gm, "Enter", "Enter", "Down", "Down", "Enter");		// Aldo: Storm on all
		pass(gm, 3);
		screen = TestGame.screen(gm);
		assertTrue(screen.contains("Goblin takes 8 damage."), screen);
		assertTrue(screen.contains("Healer takes 8 damage."), screen);
		// all down: the next key ends the battle, the square is won
		TestGame.keys(gm, "Enter");
		assertFalse(gm.BATTLE.getValueBoolean("battle"));
		// Moving back onto the won square must not start another battle.
		TestGame.keys(gm, "Down", "Up", "Down", "Up");
		assertFalse(gm.BATTLE.getValueBoolean("battle"));
	}

	static int count(String s, String part) {
		// The -1 limit keeps trailing pieces: "a takes b takes" splits into 3 pieces, giving 2.
		// part is used as a regex.
		return s.split(part, -1).length - 1;
	}

	@Test
	void monsterSpellsAimAtARowTheWholePartyOrOnePc() throws Exception {
		GameMode gm = TestGame.game();
		gm.BATTLE.start("1*1");											// a conjurer: Blaze on a row
		pass(gm, 4);
		String screen = TestGame.screen(gm);
		// != on two booleans is an exclusive or, so exactly one row must have been hit.
		assertTrue(screen.contains("Aldo takes 7 damage.<br>Bera takes 7 damage.<br>Cid takes 7 damage.") != screen.contains("Fay takes 7 damage."), screen);
		for (int i = 0; i < 3; i++) gm.PC[i].setValue("state", 4);		// the front row is down: the back row
		TestGame.keys(gm, "Enter");
		pass(gm, 1);
		assertEquals(1, count(TestGame.screen(gm), "takes"));
		assertTrue(TestGame.screen(gm).contains("Fay takes 7 damage."));

		gm = TestGame.game();
		// With the flag set, the row spell hits all four members.
		gm.GROUP_SPELL_OF_MONSTER_AIMS_AT_ALL = true;
		gm.BATTLE.start("1*1");
		pass(gm, 4);
		assertEquals(4, count(TestGame.screen(gm), "takes 7 damage"));

		gm = TestGame.game();
		gm.BATTLE.start("0*1");											// a goblin: Flame on one PC
		pass(gm, 4);
		assertEquals(1, count(TestGame.screen(gm), "takes 6 damage"));
	}

	@Test
	void aMonsterHealsItsOwnSide() throws Exception {
		GameMode gm = TestGame.game();
		gm.BATTLE.start("3*2");
		gm.MONSTER[0].setValue("hp", 1);
		pass(gm, 4);
		assertEquals(12, gm.MONSTER[0].getValue("hp"));
		assertTrue(TestGame.screen(gm).contains("Healer casts Heal.<br>Healer is healed by 9."));
	}

	@Test
	void aCancelledTargetTakesNothingAndTheRollHoldsForTheCast() throws Exception {
		GameMode gm = TestGame.game();
		// A cancel value of 200 makes the wisp cancel the cast here.
		gm.setData("monster.2.cancel", "200");
		gm.BATTLE.start("2*1");											// a wisp
		TestGame.keys(gm, "Enter", "Enter", "Enter");						// Aldo: Flame
		pass(gm, 3);
		assertTrue(TestGame.screen(gm).contains("Aldo casts Flame.<br>Wisp cancels the spell."));
		assertEquals(12, gm.MONSTER[0].getValue("hp"));
		// two damage effects, a 50 % cancel: both land or neither
		gm.setData("monster.2.cancel", "55");
		gm.setData("spell.0.0.0.effect.1", "1,Flame,1");
		for (int i = 0; i < 20; i++) {
			gm.MONSTER[0].setValue("hp", 100);
			gm.SE.SpellNum = 0;
			String result = gm.SE.spellEffect(2, 0, 0, 0, 0, 0, false);
			gm.SE.reset();
			// The result is either a cancel or both damage effects, never just one, so the cancel
			// is rolled once per cast.
			assertTrue(result.equals("0<>cancel") || result.equals("0<>damage,14<>damage,1"), result);
		}
	}

	@Test
	void theResultStringTagsPcsAndMonsters() throws Exception {
		GameMode gm = TestGame.game();
		gm.BATTLE.start("0*1.0*2");
		gm.SE.SpellNum = 0;
		// The tag before "<>" names the target: the first group's monster is 0, the second group's
		// are 10 and 11, and a PC tag starts with 4.
		assertEquals("0<>damage,14", gm.SE.spellEffect(2, 0, 0, 0, 0, 0, false));
		gm.SE.SpellNum = 0;
		assertEquals("10<>damage,14", gm.SE.spellEffect(2, 0, 0, 0, 0, 1, false));
		gm.SE.SpellNum = 0;
		assertEquals("11<>damage,14", gm.SE.spellEffect(2, 0, 0, 0, 0, 1, false));
		gm.SE.SpellNum = 0;
		assertEquals("none", gm.SE.spellEffect(2, 0, 0, 0, 0, 1, false));	// the row is down
		gm.SE.SpellNum = 0;
		assertEquals("", gm.SE.spellEffect(2, 0, 0, 0, 0, 1, true));
		gm.SE.SpellNum = 0;
		assertEquals("43<>heal,13", gm.SE.spellEffect(2, 0, 1, 1, 0, 3, false));
		// the last PC who can act falls
		for (int i = 1; i < 4; i++) gm.PC[gm.PARTY[0].getMember(i)].setValue("state", 4);
		gm.PC[0].setValue("hp", 1);
		gm.SE.MonsterSpell = 1;
		assertEquals("40<>damage,4<->annihilate", gm.SE.spellEffect(2, 1, 0, 0, 1, -1, false));
	}

	@Test
	void anAnnihilatedPartyIsLost() throws Exception {
		GameMode gm = TestGame.game();
		for (int i = 0; i < 7; i++) gm.PC[i].setValue("hp", 1);
		gm.BATTLE.start("2*1");											// a wisp: Storm on all
		pass(gm, 4);
		String screen = TestGame.screen(gm);
		assertTrue(screen.contains("The party is lost."), screen);
		// After the loss, further keys leave the screen unchanged.
		TestGame.keys(gm, "Enter", "Escape");
		assertEquals(screen, TestGame.screen(gm));
	}

	@Test
	void aBattleTeleportOrReturnEndsTheBattleAndMovesTheParty() throws Exception {
		GameMode gm = TestGame.game();
		gm.BATTLE.start("0*1");
		TestGame.keys(gm, "Enter", "Down", "Down", "Down", "Enter");		// Aldo: Gate
		pass(gm, 3);
		TestGame.keys(gm, "Enter");
		assertFalse(gm.BATTLE.getValueBoolean("battle"));
		// Gate ends the battle and moves the party to B1F, X 1, Y 0; Home, below, moves it to 1F,
		// X 0, Y 0.
		assertTrue(TestGame.screen(gm).contains("B1F   X 1   Y 0"));
		gm.BATTLE.start("0*1");
		TestGame.keys(gm, "Enter", "Down", "Down", "Down", "Down", "Enter");	// Aldo: Home
		pass(gm, 3);
		TestGame.keys(gm, "Enter");
		assertFalse(gm.BATTLE.getValueBoolean("battle"));
		assertTrue(TestGame.screen(gm).contains("1F   X 0   Y 0"));
	}
}
