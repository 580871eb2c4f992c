package classFile;

import java.util.ArrayList;

/**
 * One character, read from and written to the keys pc.N.* of the table: values (name, hp, hpMax,
 * state, level, ...), items item.i with itemDecided.i and equip.i, MP mp.realm.level and the
 * spells learned spell.realm.level (their places, split by ",").
 */
public class PcModel {
	private GameMode Gm;
	private String Key;											// pc.N.
	private int Num;

	public PcModel(GameMode gm, int n) {
		Gm = gm;
		Num = n;
		Key = "pc." + n + ".";
	}

	public String getName() {
		return Gm.getData(Key + "name");
	}

	/**
	 * party: the party the PC is in, -1 none. itemMaxNum: the setting. Others: the PC's value.
	 */
	public int getValue(String key) {
		if (key.equals("party")) {
			for (int i = 0; i < Gm.PARTY.length; i++) {
				if (Gm.PARTY[i].getMemberForPc(Num) > -1) return i;
			}
			return -1;
		}
		if (key.equals("itemMaxNum")) return Gm.getDataInt("setting.itemMaxNum");
		return Gm.getDataInt(Key + key);
	}

	public int getValue(String key, int i) {
		if (key.equals("item") && Gm.getData(Key + "item." + i).equals("")) return -1;
		return Gm.getDataInt(Key + key + "." + i);
	}

	public int getValue(String key, int kind, int lv) {
		return Gm.getDataInt(Key + key + "." + kind + "." + lv);
	}

	public void setValue(String key, int value) {
		Gm.setData(Key + key, value);
	}

	public void setValue(String key, int i, int value) {
		Gm.setData(Key + key + "." + i, value);
	}

	public void setValue(String key, int kind, int lv, int value) {
		Gm.setData(Key + key + "." + kind + "." + lv, value);
	}

	public int getItemNum() {
		int n = 0;
		while (getValue("item", n) > -1) n++;
		return n;
	}

	public String getItemStr(int i) {
		StringBuffer sb = new StringBuffer(getValue("equip", i) == 1 ? "*" : " ");
		if (getValue("itemDecided", i) == 0) sb.append("?");
		sb.append(Gm.ITEM[getValue("item", i)].getValueStr("name"));
		return Gm.FRAME.MP.strLengthFitBack(sb.toString(), 25);
	}

	/**
	 * Puts the item in the first free slot; false when full.
	 */
	public boolean putItem(int item, int decided) {
		int n = getItemNum();
		if (n >= getValue("itemMaxNum")) return false;
		setValue("item", n, item);
		setValue("itemDecided", n, decided);
		setValue("equip", n, 0);
		return true;
	}

	/**
	 * Removes the slot; the slots after it close up.
	 */
	public void deleteItem(int slot) {
		int n = getItemNum();
		for (int i = slot; i < n - 1; i++) {
			setValue("item", i, getValue("item", i + 1));
			setValue("itemDecided", i, getValue("itemDecided", i + 1));
			setValue("equip", i, getValue("equip", i + 1));
		}
		Gm.Data.remove(Key + "item." + (n - 1));
	}

	/**
	 * The first slot with the item in the state (itemDecided, 2: any), or -1.
	 */
	public int haveItem(int item, int state) {
		return haveItem(item, state, -1);
	}

	private int haveItem(int item, int state, int keep) {
		for (int i = 0; i < getItemNum(); i++) {
			if (i != keep && getValue("item", i) == item && (state == 2 || getValue("itemDecided", i) == state)) return i;
		}
		return -1;
	}

	/**
	 * Deletes the first such item other than the slot keep; returns the slot emptied or -1.
	 */
	public int deleteItem2(int item, int state, int keep) {
		int i = haveItem(item, state, keep);
		if (i > -1) deleteItem(i);
		return i;
	}

	public boolean deleteItem2(int item, int state) {
		return deleteItem2(item, state, -1) > -1;
	}

	/**
	 * Places of the spells learned at the realm and level that can be used in the situation
	 * (1 field, 2 battle).
	 */
	public int[] getLearnedSpell(int kind, int lv, int useSituation) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (String s : Gm.getData(Key + "spell." + kind + "." + lv).split(",")) {
			if (s.equals("")) continue;
			if ((Gm.getDataInt("spell." + kind + "." + lv + "." + s + ".use") & useSituation) != 0) list.add(Integer.parseInt(s));
		}
		int[] ary = new int[list.size()];
		for (int i = 0; i < ary.length; i++) ary[i] = list.get(i);
		return ary;
	}

	/**
	 * Whether one of the spells costs no MP.
	 */
	public boolean getZeroMpSpell(int kind, int lv, int[] spell) {
		for (int i = 0; i < spell.length; i++) {
			if (Gm.SPELL_CONSUMPTION_MP[kind][lv][spell[i]] == 0) return true;
		}
		return false;
	}

	/**
	 * A line of the roster: name and level, with HP when status is set.
	 */
	public String nameListStr(boolean status) {
		MainPanel MP = Gm.FRAME.MP;
		String s = MP.strLengthFitBack(getName(), 16) + "Lv" + MP.strLengthFit(String.valueOf(getValue("level")), 3);
		if (status) s += "  HP" + MP.strLengthFit(String.valueOf(getValue("hp")), 5);
		return s;
	}
}
