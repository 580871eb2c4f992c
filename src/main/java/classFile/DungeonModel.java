/*
 * Keeps the active party's place in the loaded dungeon and drives the dungeon screen. warpOut
 * reads dungeon, floor and facing from the party and builds Key, the prefix of every table lookup.
 * arrive writes the square back to the party, marks it checked in the table, redraws the view and
 * runs the square's event. keyPress walks and turns, or opens the camp; while Mode is "camp" keys
 * go to campKey, and the panel's select results come back through selectAction, which moves
 * between the member list, the inspect menu and the spell and item screens drawn by modeSet.
 */
package classFile;

import java.util.ArrayList;

/**
 * The loaded dungeon (keys dungeon.N.* of the table) and the active party's place in it: the
 * dungeon view, walking, the camp menus and the square events.
 * <p>
 * A floor is an index 0..floorMinMax[2]-1 from the lowest floor up. A square's space string is
 * "attributes split by ,&lt;&gt;event".
 */
public class DungeonModel {
	/**
	 * DIRECTION, DX and DY are indexed by Direction: 0 north raises Y, 1 east raises X, 2 south, 3
	 * west, so adding 1 turns clockwise.
	 */
	private static final String[] DIRECTION = {"NORTH", "EAST", "SOUTH", "WEST"};
	private static final int[] DX = {0, 1, 0, -1};
	private static final int[] DY = {1, 0, -1, 0};
	private GameMode Gm;
	private String Key;											// dungeon.N.
	/**
	 * Floor is the index from the lowest floor, not the floor label.
	 */
	private int Dn, Floor, X, Y, Direction;						// the party's place
	private int PreX, PreY;
	private String Mode = "";									// "": walking, camp, event
	private String ReturnClass = "camp";						// status layout of the camp
	private int SelPc;											// the inspected PC
	private int MemberSel;										// cursor of the member list
	private int[] PreSel = new int[4];							// 0: spell (or menu), 1: menu of the item list, 3: item
	private String[] OldSel = {""};								// 0: the spell list
	private int[][] LvList = new int[0][];						// realm and level of each line of the level list
	/**
	 * Maps each line of the event item select to a bag slot of the first member.
	 */
	private ArrayList<Integer> Stack = new ArrayList<Integer>();	// bag slots of an event's item prompt
	/**
	 * Entries are "floor,x,y", as battleEnd adds and event checks them; the list lives only in
	 * this object, not in the data table.
	 */
	private ArrayList<String> MonsterRoom = new ArrayList<String>();	// won squares of this floor

	public DungeonModel(GameMode gm) {
		Gm = gm;
	}

	/**
	 * Floors of the dungeon, with no floor 0 when it has basements.
	 */
	public static int floorCount(int[] floorMinMax) {
		// Example: floors -2..3 give 6, minus floor 0 gives 5 (B2F, B1F, 1F, 2F, 3F); floors 1..5
		// stay 5.
		int n = floorMinMax[1] - floorMinMax[0] + 1;
		if (floorMinMax[0] < 0 && floorMinMax[1] > 0) n--;
		return n;
	}

	/**
	 * The label of a floor index: B1F, 1F, ...
	 */
	public static String floorStr(int floor, int floorMin) {
		int n = floor + floorMin;
		// Skips the missing floor 0 when there are basements: with floorMin -2, index 1 gives -1
		// (B1F), index 2 gives 0 then 1 (1F).
		if (n >= 0 && floorMin < 0) n++;
		return (n < 0 ? "B" + (n * -1) : String.valueOf(n)) + "F";
	}

	public int getValue(String key) {
		if (key.equals("dFloor")) return Floor;
		if (key.equals("dX")) return X;
		if (key.equals("dY")) return Y;
		if (key.equals("dDirection")) return Direction;
		if (key.equals("dungeonNumber")) return Dn;
		if (key.equals("dVision")) return Gm.PARTY[Gm.getActiveParty()].getValue("vision");
		if (key.equals("preX")) return PreX;
		if (key.equals("preY")) return PreY;
		if (key.equals("selPc")) return SelPc;
		// Other keys read dungeon.N.KEY, for example "width", and give 0 when the key is absent.
		return Gm.getDataInt(Key + key);
	}

	/**
	 * floorMinMax 0: lowest floor, 1: highest floor, 2: number of floors.
	 */
	public int getValue(String key, int i) {
		// Index 2 counts the floors through floorCount; 0 and 1 are the stored lowest and highest
		// floor.
		if (key.equals("floorMinMax")) return i < 2 ? Gm.Dd.FloorMinMax[Dn][i] : floorCount(Gm.Dd.FloorMinMax[Dn]);
		if (key.equals("preSel")) return PreSel[i];
		return 0;
	}

	public void setValue(String key, int i, int value) {
		if (key.equals("preSel")) PreSel[i] = value;
	}

	public void setValue(String key, int value) {
		if (key.equals("preX")) PreX = value;
		if (key.equals("preY")) PreY = value;
	}

	public String getValueStr(String key) {
		if (key.equals("mode")) return Mode;
		if (key.equals("returnClass")) return ReturnClass;
		return Gm.getData(Key + key);
	}

	/**
	 * A value of the floor: encounterRate, floorMusic, flag, dungeonImage.
	 */
	public String getValueStr(String key, int floor) {
		// For "oldSel" the second argument indexes OldSel, which has only index 0.
		if (key.equals("oldSel")) return OldSel[floor];
		return Gm.getData(Key + "floor." + floor + "." + key);
	}

	public String getValueStr(String key, int floor, int x, int y) {
		// Example: ("space", 2, 3, 4) reads dungeon.N.space.2.3.4.
		return Gm.getData(Key + key + "." + floor + "." + x + "." + y);
	}

	public void setValueStr(String key, String value) {
		if (key.equals("mode")) Mode = value;
	}

	public boolean getValueBoolean(String key) {
		return Gm.getDataBoolean("setting." + key);
	}

	/**
	 * A flag of the floor: light, floorMusicCheck, notWarp.
	 */
	public boolean getValueBoolean(String key, int floor) {
		return Gm.getDataBoolean(Key + "floor." + floor + "." + key);
	}

	/**
	 * Sets the attributes of a square, keeping its event.
	 */
	public void setValueSpace(int floor, int x, int y, String attribute) {
		// The limit 2 keeps the whole event, even one holding "<>"; "wall<>battle,1*3" set to
		// "door" becomes "door<>battle,1*3", and a square with no event gets just the attribute.
		String[] s = getValueStr("space", floor, x, y).split("<>", 2);
		Gm.setData(Key + "space." + floor + "." + x + "." + y, attribute + (s.length > 1 ? "<>" + s[1] : ""));
	}

	public boolean getCheckedSpace(int dungeon, int floor, int x, int y) {
		return Gm.getDataBoolean("dungeon." + dungeon + ".checked." + floor + "." + x + "." + y);
	}

	/**
	 * Hands the checked squares of the floor to the panel.
	 */
	public void mpMapSet(int floor) {
		// The map is indexed [x][y], width by height.
		boolean[][] map = new boolean[getValue("width")][getValue("height")];
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) map[x][y] = getCheckedSpace(Dn, floor, x, y);
		}
		Gm.FRAME.MP.mapSet(map);
	}

	public int getStack(int i) {
		return Stack.get(i);
	}

	public void setStack(int i, int value) {
		Stack.set(i, value);
	}

	public int getStackLength() {
		return Stack.size();
	}

	public void checkedMonsterRoomClear(boolean all) {
		MonsterRoom.clear();
	}

	/**
	 * The dungeon view: dungeon name, floor, x, y, facing and the party status.
	 */
	public void viewSet() {
		MainPanel MP = Gm.FRAME.MP;
		// Mode "" sends later keys to walking.
		Mode = "";
		MP.bgSet("dungeon", "");
		MP.clear("textAll");
		MP.clear("textTopAll");
		MP.clear("status");
		MP.clear("mapLocation");
		MP.setValueStr("mode", "");
		MP.setValueStr("linkComment", "");
		MP.set("location", getValueStr("name"));
		String facing = Gm.replaceStr(Gm.DEFAULT_MESAGE.get("FACING"), "\\[direction\\]", Gm.DEFAULT_MESAGE.get(DIRECTION[Direction]));
		// Gives a line such as "1F   X 3   Y 4" over the facing line.
		MP.set("text", floorStr(Floor, getValue("floorMinMax", 0)) + "   X " + X + "   Y " + Y + "<br>" + facing + "<>center<>3<>-1");
		// Whether the party status shows comes from setting.partyStatus.
		if (getValueBoolean("partyStatus")) {
			Gm.PARTY[Gm.getActiveParty()].statusSet();
		} else {
			MP.clear("partyStatus");
		}
		MP.paintRepaint();
	}

	/**
	 * Takes the active party's place, then arrives there.
	 */
	public void warpOut() {
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		// Key must be built here before getValueStr("dungeonImage") below, since every table
		// lookup uses it as a prefix.
		Dn = party.getValue("dungeonNumber");
		Key = "dungeon." + Dn + ".";
		Floor = party.getValue("floor");
		Direction = party.getValue("direction");
		Gm.SE.reset();
		// Turning the loop flag off stops the blinking repaint of the EventHandler timer.
		Gm.EH.setFlag("loop", false);
		Gm.FRAME.MP.setDungeonImage(getValueStr("dungeonImage", Floor));
		arrive(party.getValue("x"), party.getValue("y"));
	}

	// marks the square checked and shows it
	private void arrive(int x, int y) {
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		X = x;
		Y = y;
		// The party keeps its own copy of the place, so a later warpOut or save starts from this
		// square.
		party.setValue("x", X);
		party.setValue("y", Y);
		party.setValue("direction", Direction);
		// The checked mark is stored in the table, so it goes into the save file and mpMapSet
		// shows it.
		Gm.setData(Key + "checked." + Floor + "." + X + "." + Y, true);
		viewSet();
		// The event runs after viewSet, so its text and select are drawn over the dungeon view.
		event();
	}

	// the event of the square: cast,item[,monster groups]  battle,monster groups  prompt
	private void event() {
		MainPanel MP = Gm.FRAME.MP;
		String[] space = getValueStr("space", Floor, X, Y).split("<>");
		// A space with no "<>" part has no event.
		if (space.length < 2) return;
		String[] e = space[1].split(",");
		if (e[0].equals("battle")) {
			// A square won before on this floor (in MonsterRoom) does not start its battle again.
			if (!MonsterRoom.contains(Floor + "," + X + "," + Y)) Gm.BATTLE.start(e[1]);
		} else if (e[0].equals("cast")) {
			Mode = "event";
			String result = Gm.SE.spellEffect(1, 4, -1, -1, Integer.parseInt(e[1]), -1, false);
			// The result "teleport" is followed by "floor,x,y"; substring(8) drops the eight
			// letters, so "teleport2,5,7" warps to "2,5,7".
			if (result.startsWith("teleport")) {
				warp(result.substring(8));
			} else if (result.equals("return")) {
				warp(getValueStr("start"));
			} else if (result.equals("alarm")) {
				// "alarm" starts a battle with the groups in the event's third field.
				Gm.BATTLE.start(e[2]);
			} else if (!result.equals("map") && !result.equals("search")) {
				selectAction("eventOut,0,0,0");
			}
		} else if (e[0].equals("prompt")) {
			//先頭のメンバーの持ち物
			PcModel pc = Gm.PC[Gm.PARTY[Gm.getActiveParty()].getMember(0)];
			// Stack is rebuilt with slot i at line i; an empty bag shows no prompt and leaves Mode
			// as viewSet set it.
			Stack.clear();
			String[] name = new String[pc.getItemNum()];
			for (int i = 0; i < name.length; i++) {
				Stack.add(i);
				name[i] = pc.getItemStr(i);
			}
			if (name.length == 0) return;
			Mode = "event";
			MP.set("text", Gm.DEFAULT_MESAGE.get("USE_WHICH") + "<>center<>1<>-1");
			MP.selectSet("dungeon", name, 0, 0, 4, 0, "center");
			MP.set("select", "eventItem");
		}
	}

	/**
	 * Moves the party to "floor,x,y" (the start square for a return) and arrives there.
	 */
	public void warp(String place) {
		// Each of the three parts goes through Integer.parseInt, which throws on a part that is
		// not a number; the facing is kept.
		String[] s = place.split(",");
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		party.setValue("floor", Integer.parseInt(s[0]));
		party.setValue("x", Integer.parseInt(s[1]));
		party.setValue("y", Integer.parseInt(s[2]));
		warpOut();
	}

	/**
	 * A won battle: the square goes on the checked monster room list.
	 */
	public void battleEnd() {
		// Marks the current square so event skips its battle while the list holds it.
		MonsterRoom.add(Floor + "," + X + "," + Y);
		viewSet();
	}

	public void keyPress(String key) {
		if (Mode.equals("event")) {
			// Any key ends an open event.
			selectAction("eventOut,0,0,0");
		} else if (Mode.equals("camp")) {
			campKey(key);
		} else if (key.equals("Enter")) {
			// Enter opens the camp with the cursor on the first member.
			campSet(0);
		} else if (key.equals("Up")) {
			int x = X + DX[Direction];
			int y = Y + DY[Direction];
			// A step off the grid is ignored; facing east from (3,4) moves to (4,4).
			if (x >= 0 && x < getValue("width") && y >= 0 && y < getValue("height")) {
				arrive(x, y);
			}
		} else if (key.equals("Left") || key.equals("Right") || key.equals("Down")) {
			// Left adds 3, the same as subtracting 1 modulo 4, and Down adds 2 to turn round:
			// facing north (0), Left gives west (3).
			Direction = (Direction + (key.equals("Left") ? 3 : key.equals("Right") ? 1 : 2)) % 4;
			Gm.PARTY[Gm.getActiveParty()].setValue("direction", Direction);
			viewSet();
		}
	}

	public void selectAction(String list) {
		String[] data = list.split(",");
		// The list is "name,select,..."; a select of -1 means the select was cancelled.
		int select = Integer.parseInt(data[1]);
		if (data[0].equals("eventOut") || (data[0].equals("eventItem") && select == -1)) {
			//イベント終了
			Gm.EH.setFlag("loop", false);
			// Clearing the loop flag and string stops any blinking started by the event before the
			// view is redrawn.
			Gm.EH.setString("loop", "");
			viewSet();
		} else if (data[0].equals("eventItem")) {
			PcModel pc = Gm.PC[Gm.PARTY[Gm.getActiveParty()].getMember(0)];
			// The select line is mapped to the bag slot through Stack.
			int slot = Stack.get(select);
			String name = Gm.ITEM[pc.getValue("item", slot)].getValueStr("name");
			// Mode stays "event", so the next key ends the event after the use message.
			Gm.SE.spellEffect(1, 5, Gm.PARTY[Gm.getActiveParty()].getMember(0), slot, pc.getValue("item", slot), -1, false);
			Gm.FRAME.MP.set("textTop", name + ": " + Gm.DEFAULT_MESAGE.get("ITEM_USE_DONE") + "<>center<>9<>-1");
		} else if (data[0].equals("camp")) {
			//メンバー選択
			if (select == -1) {
				viewSet();
			} else {
				// MemberSel is kept so a cancel in the inspect menu returns the member list to
				// this member.
				MemberSel = select;
				SelPc = Gm.PARTY[Gm.getActiveParty()].getMember(select);
				modeSet("campInspectMenu", 0, false);
			}
		} else if (data[0].equals("campInspectMenu")) {
			modeSet("campInspectMenu", select, false);
		} else if (data[0].equals("campInspect")) {
			//呪文か持ち物か
			if (select == -1) {
				campSet(MemberSel);
			} else if (select == 0) {
				// The spell screens need at least one level in lvList; with none the menu is
				// redrawn instead.
				modeSet(lvList().length > 0 ? "selectSpellLv" : "campInspectMenu", 0, false);
			} else {
				// The item cursor starts at the first item, and campInspectItem records the menu
				// line in PreSel[1], which Escape from the item list restores.
				PreSel[3] = 0;
				selectAction("campInspectItem," + select + ",0,0");
			}
		} else if (data[0].equals("campInspectItem")) {
			PreSel[0] = select;
			PreSel[1] = select;
			modeSet("itemUse", PreSel[3], false);
		}
	}

	// the camp: a select of the party members
	private void campSet(int cursor) {
		MainPanel MP = Gm.FRAME.MP;
		PartyModel party = Gm.PARTY[Gm.getActiveParty()];
		// Mode "camp" sends later keys to campKey once no select is open.
		Mode = "camp";
		MP.bgSet("frameFull", "");
		MP.clear("textAll");
		MP.clear("textTopAll");
		MP.clear("status");
		MP.setValueStr("mode", "");
		MP.setValueStr("linkComment", "");
		String[] name = new String[party.getMemberNum()];
		for (int i = 0; i < name.length; i++) name[i] = Gm.PC[party.getMember(i)].nameListStr(true);
		MP.set("text", Gm.DEFAULT_MESAGE.get("CAMP") + "<>center<>1<>-1");
		MP.selectSet("dungeon", name, cursor, 0, 4, 0, "center");
		MP.set("select", "camp");
	}

	// realm and level of each level the PC knows a field spell of
	private int[][] lvList() {
		ArrayList<int[]> list = new ArrayList<int[]>();
		for (int k = 0; k < Gm.SPELL_CONSUMPTION_MP.length; k++) {
			for (int l = 0; l < Gm.SPELL_CONSUMPTION_MP[k].length; l++) {
				// Only levels where getLearnedSpell with third argument 1 gives at least one spell
				// are listed.
				if (Gm.PC[SelPc].getLearnedSpell(k, l, 1).length > 0) list.add(new int[] {k, l});
			}
		}
		return list.toArray(new int[0][]);
	}

	/**
	 * Shows a screen of the camp of the inspected PC: campInspectMenu, selectSpellLv, selectSpell,
	 * selectSpellPcSel, itemUse, itemUsePcSel, with the cursor. back: returned by Escape.
	 */
	public void modeSet(String mode, int cursor, boolean back) {
		MainPanel MP = Gm.FRAME.MP;
		PcModel pc = Gm.PC[SelPc];
		// back only adds the cancel sound.
		if (back) Gm.SOUND.sePlay("cancel");
		Mode = "camp";
		MP.bgSet("frameFull", "");
		MP.clear("textAll");
		MP.set("status", ReturnClass + "," + SelPc);
		// campInspectMenu is stored as "" because its keys go to the open select; campKey reads
		// the other modes back from the panel.
		MP.setValueStr("mode", mode.equals("campInspectMenu") ? "" : mode);
		MP.setValueStr("linkComment", "");
		if (mode.equals("campInspectMenu")) {
			MP.clear("textTopAll");
			MP.selectSet("dungeon", new String[] {Gm.DEFAULT_MESAGE.get("SPELL"), Gm.DEFAULT_MESAGE.get("ITEM")}, cursor, 0, 2, 0, "center");
			MP.set("select", "campInspect");
			return;
		}
		if (mode.startsWith("selectSpell")) {
			if (mode.equals("selectSpellLv")) {
				// spellSel 1 holds the level cursor, 2 the member cursor and 3 the spell cursor,
				// -1 while on the level list.
				MP.setValue("spellSel", 1, cursor);
				MP.setValue("spellSel", 3, -1);
			} else if (mode.equals("selectSpell")) {
				MP.setValue("spellSel", 3, cursor);
				PreSel[0] = cursor;
			}
			// LvList is rebuilt on every draw, and campKey indexes it with the same spellSel 1.
			LvList = lvList();
			int[] lv = LvList[MP.getValue("spellSel", 1)];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < LvList.length; i++) {
				if (i > 0) sb.append("<br>");
				// Levels show 1-based: level index 2 shows as 3.
				sb.append(Gm.getData("realm." + LvList[i][0] + ".name") + " " + (LvList[i][1] + 1));
			}
			MP.set("text", sb + "<>40<>10<>" + MP.getValue("spellSel", 1));
			sb = new StringBuffer();
			int[] spell = pc.getLearnedSpell(lv[0], lv[1], 1);
			for (int i = 0; i < spell.length; i++) {
				if (i > 0) sb.append("<br>");
				sb.append(MP.strLengthFitBack(Gm.getData("spell." + lv[0] + "." + lv[1] + "." + spell[i] + ".name"), 20));
				// Each line is the name padded to 20 followed by its MP cost.
				sb.append(Gm.SPELL_CONSUMPTION_MP[lv[0]][lv[1]][spell[i]]);
			}
			// OldSel[0] keeps the spell list text, readable through getValueStr("oldSel", 0).
			OldSel[0] = sb.toString();
			MP.set("text", OldSel[0] + "<>180<>10<>" + (mode.equals("selectSpellLv") ? -1 : PreSel[0]));
		} else {
			// Only itemUse moves the item cursor; itemUsePcSel keeps PreSel[3].
			PreSel[3] = mode.equals("itemUse") ? cursor : PreSel[3];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pc.getItemNum(); i++) {
				if (i > 0) sb.append("<br>");
				sb.append(pc.getItemStr(i));
			}
			// -1 highlights no line when the bag is empty.
			int c = pc.getItemNum() > 0 ? PreSel[3] : -1;
			if (Gm.HELP_COMMENT) {
				MP.set("text", Gm.DEFAULT_MESAGE.get("USE_WHICH") + "<>147<>-1<>-1");
				MP.set("text", sb + "<>130<>2<>" + c);
				if (c > -1) MP.setValueStr("linkComment", "item," + pc.getValue("item", c) + "," + pc.getValue("itemDecided", c));
			} else {
				MP.set("text", Gm.DEFAULT_MESAGE.get("USE_WHICH") + "<>center<>-1<>-1");
				MP.set("text", sb + "<>center<>2<>" + c);
			}
		}
		// The PcSel screens draw the member list over the spell or item screen, with the cursor in
		// spellSel 2.
		if (mode.endsWith("PcSel")) {
			MP.setValue("spellSel", 2, cursor);
			PartyModel party = Gm.PARTY[Gm.getActiveParty()];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < party.getMemberNum(); i++) {
				if (i > 0) sb.append("<br>");
				sb.append(Gm.PC[party.getMember(i)].nameListStr(true));
			}
			MP.set("text", sb + "<>center<>11<>" + cursor);
		}
		MP.paintRepaint();
	}

	// keys of the camp screens
	private void campKey(String key) {
		MainPanel MP = Gm.FRAME.MP;
		PcModel pc = Gm.PC[SelPc];
		String mode = MP.getValueStr("mode");
		int move = key.equals("Up") ? -1 : key.equals("Down") ? 1 : 0;
		int members = Gm.PARTY[Gm.getActiveParty()].getMemberNum();
		if (mode.equals("selectSpellLv")) {
			if (move != 0) {
				// The cursor wraps: with 3 levels, Up from 0 gives (0 - 1 + 3) % 3 = 2.
				modeSet(mode, (MP.getValue("spellSel", 1) + move + LvList.length) % LvList.length, false);
			} else if (key.equals("Enter")) {
				modeSet("selectSpell", 0, false);
			} else if (key.equals("Escape")) {
				modeSet("campInspectMenu", 0, true);
			}
		} else if (mode.equals("selectSpell")) {
			int[] lv = LvList[MP.getValue("spellSel", 1)];
			int[] spell = pc.getLearnedSpell(lv[0], lv[1], 1);
			int cursor = MP.getValue("spellSel", 3);
			if (move != 0) {
				modeSet(mode, (cursor + move + spell.length) % spell.length, false);
			} else if (key.equals("Enter")) {
				Gm.SE.SpellNum = spell[cursor];
				// The MP of the spell's realm and level must cover the spell's cost, else only the
				// cancel sound plays.
				if (pc.getValue("mp", lv[0], lv[1]) < Gm.SPELL_CONSUMPTION_MP[lv[0]][lv[1]][spell[cursor]]) {
					Gm.SOUND.sePlay("cancel");
				} else if (Gm.getDataInt("spell." + lv[0] + "." + lv[1] + "." + spell[cursor] + ".target") == 1) {
					modeSet("selectSpellPcSel", 0, false);
				} else {
					Gm.SE.spellEffect(1, 0, SelPc, lv[0], lv[1], -1, false);
				}
			} else if (key.equals("Escape")) {
				modeSet("selectSpellLv", MP.getValue("spellSel", 1), true);
			}
		} else if (mode.equals("selectSpellPcSel")) {
			int[] lv = LvList[MP.getValue("spellSel", 1)];
			if (move != 0) {
				modeSet(mode, (MP.getValue("spellSel", 2) + move + members) % members, false);
			} else if (key.equals("Enter")) {
				// The spell is looked up again from the saved spell cursor, since SpellNum may
				// have been changed since.
				Gm.SE.SpellNum = pc.getLearnedSpell(lv[0], lv[1], 1)[MP.getValue("spellSel", 3)];
				Gm.SE.spellEffect(1, 0, SelPc, lv[0], lv[1], MP.getValue("spellSel", 2), false);
			} else if (key.equals("Escape")) {
				modeSet("selectSpell", MP.getValue("spellSel", 3), true);
			}
		} else if (mode.equals("itemUse")) {
			int num = pc.getItemNum();
			// The num > 0 checks keep an empty bag from a modulo by zero and a read of a missing
			// slot.
			if (move != 0 && num > 0) {
				modeSet(mode, (PreSel[3] + move + num) % num, false);
			} else if (key.equals("Enter") && num > 0) {
				int item = pc.getValue("item", PreSel[3]);
				// An item with target 1 needs a member picked before its use.
				if (Gm.ITEM[item].getValue("target") == 1) {
					modeSet("itemUsePcSel", 0, false);
				} else {
					Gm.SE.spellEffect(1, 3, SelPc, PreSel[3], item, -1, false);
				}
			} else if (key.equals("Escape")) {
				// Escape returns to the menu with the cursor PreSel[1] stored when the item list
				// opened.
				modeSet("campInspectMenu", PreSel[1], true);
			}
		} else if (mode.equals("itemUsePcSel")) {
			if (move != 0) {
				modeSet(mode, (MP.getValue("spellSel", 2) + move + members) % members, false);
			} else if (key.equals("Enter")) {
				Gm.SE.spellEffect(1, 3, SelPc, PreSel[3], pc.getValue("item", PreSel[3]), MP.getValue("spellSel", 2), false);
			} else if (key.equals("Escape")) {
				modeSet("itemUse", PreSel[3], true);
			}
		} else if (key.equals("Escape")) {
			viewSet();
		}
	}
}
