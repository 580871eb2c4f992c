package classFile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The battle: monsters in 4 rows of 9. Each round every PC who can act picks Spell or Pass, then
 * the PCs' spells and each living monster's spell are cast through SpellEffect, and their results
 * are shown as lines; the next key goes on.
 */
public class BattleModel {
	private GameMode Gm;
	private int[] SetMonster = new int[4];						// monster kind of the row, -1 empty
	private int[][] Monster = new int[4][9];					// index into Gm.MONSTER, -1 empty
	private boolean Battle;										// a battle runs
	private int Actor;											// party slot choosing its command
	private int[][] Command;									// realm, level, place, target of each slot; null: pass
	private int[][] SpellList;									// realm, level, place of each line of the spell select
	private String Outcome = "";								// after the result lines: "", win, lost, teleport..., return

	public BattleModel(GameMode gm) {
		Gm = gm;
		clear();
	}

	private void clear() {
		Arrays.fill(SetMonster, -1);
		for (int i = 0; i < 4; i++) Arrays.fill(Monster[i], -1);
	}

	public int getValue(String key, int row) {
		return key.equals("setMonster") && row >= 0 && row < 4 ? SetMonster[row] : -1;
	}

	public int getValue(String key, int row, int column) {
		return key.equals("monster") && row >= 0 && row < 4 && column >= 0 && column < 9 ? Monster[row][column] : -1;
	}

	public boolean getValueBoolean(String key) {
		return Battle;
	}

	/**
	 * Starts a battle with the monster groups "kind*count.kind*count...", one a row.
	 */
	public void start(String groups) {
		clear();
		Arrays.fill(Gm.MONSTER, null);
		String[] group = groups.split("\\.");
		int n = 0;
		for (int row = 0; row < group.length && row < 4; row++) {
			String[] s = group[row].split("\\*");
			SetMonster[row] = Integer.parseInt(s[0]);
			for (int col = 0; col < Integer.parseInt(s[1]) && col < 9; col++) {
				Gm.MONSTER[n] = new MonsterModel(Gm, SetMonster[row]);
				Monster[row][col] = n++;
			}
		}
		Battle = true;
		Outcome = "";
		Gm.FRAME.MP.bgSet("battle", "");
		Command = new int[Gm.PARTY_MEMBER_MAX][];
		Actor = -1;
		nextActor(Gm.DEFAULT_MESAGE.get("ENCOUNTER"));
	}

	// the monsters of each row: name and how many are still up
	private String monsterStr() {
		StringBuffer sb = new StringBuffer();
		for (int row = 0; row < 4 && SetMonster[row] > -1; row++) {
			int up = 0;
			int all = 0;
			for (int col = 0; col < 9 && Monster[row][col] > -1; col++) {
				all++;
				if (Gm.MONSTER[Monster[row][col]].getValue("hp") > 0) up++;
			}
			if (row > 0) sb.append("<br>");
			sb.append((row + 1) + ") " + Gm.FRAME.MP.strLengthFitBack(Gm.MONSTER[Monster[row][0]].getValueStr("name", 1), 16) + up + "/" + all);
		}
		return sb.toString();
	}

	// shows the monsters, the party and the lines
	private void show(String lines) {
		MainPanel MP = Gm.FRAME.MP;
		MP.clear("textAll");
		MP.clear("textTopAll");
		MP.clear("status");
		MP.setValueStr("mode", "");
		MP.set("text", monsterStr() + "<>center<>0<>-1");
		if (!lines.equals("")) MP.set("text", lines + "<>center<>5<>-1");
		Gm.PARTY[Gm.getActiveParty()].statusSet();
		MP.paintRepaint();
	}

	// the next PC who can act picks a command; after the last one the round is cast
	private void nextActor(String lines) {
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		do {
			Actor++;
		} while (Actor < party.getMemberNum() && Gm.PC[party.getMember(Actor)].getValue("state") != 0);
		if (Actor < party.getMemberNum()) {
			commandSet(lines);
		} else {
			round();
		}
	}

	private void commandSet(String lines) {
		PcModel pc = Gm.PC[Gm.PARTY[Gm.getActiveParty()].getMember(Actor)];
		show((lines.equals("") ? "" : lines + "<br><br>") + pc.getName());
		Gm.FRAME.MP.selectSet("battle", new String[] {Gm.DEFAULT_MESAGE.get("SPELL"), Gm.DEFAULT_MESAGE.get("PASS")}, 0, 0, 12, 0, "center");
		Gm.FRAME.MP.set("select", "battleCommand");
	}

	public void selectAction(String list) {
		MainPanel MP = Gm.FRAME.MP;
		String[] data = list.split(",");
		int select = Integer.parseInt(data[1]);
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		PcModel pc = Gm.PC[party.getMember(Actor)];
		if (select == -1 && !data[0].equals("battleCommand")) {
			commandSet("");
		} else if (data[0].equals("battleCommand")) {
			if (select == 1) {
				Command[Actor] = null;
				nextActor("");
				return;
			}
			//唱えられる戦闘呪文
			ArrayList<int[]> spell = new ArrayList<int[]>();
			ArrayList<String> name = new ArrayList<String>();
			for (int k = 0; k < Gm.SPELL_CONSUMPTION_MP.length; k++) {
				for (int l = 0; l < Gm.SPELL_CONSUMPTION_MP[k].length; l++) {
					for (int p : pc.getLearnedSpell(k, l, 2)) {
						if (pc.getValue("mp", k, l) < Gm.SPELL_CONSUMPTION_MP[k][l][p]) continue;
						spell.add(new int[] {k, l, p, -1});
						name.add(Gm.getData("spell." + k + "." + l + "." + p + ".name"));
					}
				}
			}
			if (spell.size() == 0) {
				commandSet("");
				return;
			}
			SpellList = spell.toArray(new int[0][]);
			MP.selectSet("battle", name.toArray(new String[0]), 0, 0, 12, 0, "center");
			MP.set("select", "battleSpell");
		} else if (data[0].equals("battleSpell")) {
			Command[Actor] = SpellList[select];
			int target = Gm.getDataInt("spell." + SpellList[select][0] + "." + SpellList[select][1] + "." + SpellList[select][2] + ".target");
			if (target == 4 || target == 6) {
				String[] row = monsterStr().split("<br>");
				show(Gm.DEFAULT_MESAGE.get("WHICH_ROW"));
				MP.selectSet("battle", row, 0, 0, 12, 0, "center");
				MP.set("select", "battleTarget");
			} else if (target == 1) {
				String[] member = new String[party.getMemberNum()];
				for (int i = 0; i < member.length; i++) member[i] = Gm.PC[party.getMember(i)].nameListStr(true);
				show(Gm.DEFAULT_MESAGE.get("WHOM"));
				MP.selectSet("battle", member, 0, 0, 12, 0, "center");
				MP.set("select", "battleTarget");
			} else {
				nextActor("");
			}
		} else if (data[0].equals("battleTarget")) {
			Command[Actor][3] = select;
			nextActor("");
		}
	}

	// the PCs' spells, then each living monster's spell
	private void round() {
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < party.getMemberNum() && Outcome.equals(""); i++) {
			int pc = party.getMember(i);
			int[] c = Command[i];
			if (c == null || Gm.PC[pc].getValue("state") != 0) continue;
			Gm.SE.SpellNum = c[2];
			String result = Gm.SE.spellEffect(2, 0, pc, c[0], c[1], c[3], false);
			Gm.SE.reset();
			result(lines, Gm.PC[pc].getName(), Gm.getData("spell." + c[0] + "." + c[1] + "." + c[2] + ".name"), result);
		}
		for (int i = 0; i < 36 && Outcome.equals(""); i++) {
			int m = Monster[i / 9][i % 9];
			if (m < 0 || Gm.MONSTER[m].getValue("hp") <= 0 || Gm.MONSTER[m].getValueStr("spell", 0).equals("")) continue;
			String[] spell = {Gm.MONSTER[m].getValueStr("spell", 0), Gm.MONSTER[m].getValueStr("spell", 1), Gm.MONSTER[m].getValueStr("spell", 2)};
			Gm.SE.MonsterSpell = Integer.parseInt(spell[2]);
			String result = Gm.SE.spellEffect(2, 1, (i / 9) * 10 + i % 9, Integer.parseInt(spell[0]), Integer.parseInt(spell[1]), -1, false);
			Gm.SE.reset();
			result(lines, Gm.MONSTER[m].getValueStr("name", 1), Gm.getData("spell." + String.join(".", spell) + ".name"), result);
		}
		if (Outcome.equals("lost")) lines.append("<br>" + Gm.DEFAULT_MESAGE.get("LOST"));
		show(lines.toString());
	}

	// the lines of one cast's result string; sets the outcome
	private void result(StringBuffer lines, String caster, String spell, String result) {
		if (lines.length() > 0) lines.append("<br>");
		lines.append(Gm.replaceStr(Gm.replaceStr(Gm.DEFAULT_MESAGE.get("CASTS"), "\\[name\\]", caster), "\\[spell\\]", spell));
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		for (String part : result.split("<->")) {
			if (part.equals("annihilate")) {
				Outcome = "lost";
			} else if (part.startsWith("teleport") || part.equals("return")) {
				Outcome = part;
			} else if (part.equals("none")) {
				lines.append("<br>" + Gm.DEFAULT_MESAGE.get("NONE"));
			} else if (part.indexOf("<>") > -1) {
				String[] s = part.split("<>");
				int tag = Integer.parseInt(s[0]);
				String name = tag >= 40 ? Gm.PC[party.getMember(tag - 40)].getName() : Gm.MONSTER[Monster[tag / 10][tag % 10]].getValueStr("name", 1);
				for (int i = 1; i < s.length; i++) {
					String[] v = s[i].split(",");
					String m = Gm.DEFAULT_MESAGE.get(v[0].toUpperCase());
					lines.append("<br>" + Gm.replaceStr(Gm.replaceStr(m, "\\[name\\]", name), "\\[value\\]", v.length > 1 ? v[1] : ""));
				}
			}
		}
		boolean up = false;
		for (int i = 0; i < 36; i++) {
			if (Monster[i / 9][i % 9] > -1 && Gm.MONSTER[Monster[i / 9][i % 9]].getValue("hp") > 0) up = true;
		}
		if (!up && Outcome.equals("")) Outcome = "win";
	}

	/**
	 * After the result lines: the next round, or the end the outcome asks for. The lost party
	 * takes no more keys.
	 */
	public void keyPress(String key) {
		if (Outcome.equals("lost")) return;
		if (Outcome.equals("")) {
			Command = new int[Gm.PARTY_MEMBER_MAX][];
			Actor = -1;
			nextActor("");
			return;
		}
		Battle = false;
		if (Outcome.startsWith("teleport")) {
			Gm.DUNGEON.warp(Outcome.substring(8));
		} else if (Outcome.equals("return")) {
			Gm.DUNGEON.warp(Gm.DUNGEON.getValueStr("start"));
		} else {
			Gm.DUNGEON.battleEnd();
		}
	}
}
