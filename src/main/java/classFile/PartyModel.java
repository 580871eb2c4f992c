package classFile;

/**
 * One party, read from and written to the keys party.N.* of the table: members (PC numbers split
 * by ","), its place (dungeonNumber, floor, x, y, direction), the magic effects on it and a shared
 * bag bag.i with bagDecided.i.
 */
public class PartyModel {
	private GameMode Gm;
	private String Key;											// party.N.

	public PartyModel(GameMode gm, int n) {
		Gm = gm;
		Key = "party." + n + ".";
	}

	private String[] members() {
		String s = Gm.getData(Key + "member");
		return s.equals("") ? new String[0] : s.split(",");
	}

	public int getMemberNum() {
		return members().length;
	}

	/**
	 * The PC number of the slot, -1 when empty.
	 */
	public int getMember(int slot) {
		String[] m = members();
		return slot >= 0 && slot < m.length ? Integer.parseInt(m[slot]) : -1;
	}

	/**
	 * The slot of the PC, -1 when not a member.
	 */
	public int getMemberForPc(int pc) {
		for (int i = 0; i < getMemberNum(); i++) {
			if (getMember(i) == pc) return i;
		}
		return -1;
	}

	public int getValue(String key) {
		return Gm.getDataInt(Key + key);
	}

	public void setValue(String key, int value) {
		Gm.setData(Key + key, value);
	}

	public void setValue(String key, int i, int value) {
		Gm.setData(Key + key + "." + i, value);
	}

	public boolean getValueBoolean(String key) {
		return Gm.getDataBoolean(Key + key);
	}

	public void setValueBoolean(String key, boolean value) {
		Gm.setData(Key + key, value);
	}

	public String getValueStr(String key) {
		return Gm.getData(Key + key);
	}

	public void setValueStr(String key, String value) {
		Gm.setData(Key + key, value);
	}

	private int bagNum() {
		int n = 0;
		while (!Gm.getData(Key + "bag." + n).equals("")) n++;
		return n;
	}

	/**
	 * Puts the item in the shared bag; returns its slot, -1 when the bag is full.
	 */
	public int putItem(int item, int decided) {
		int n = bagNum();
		if (n >= Gm.getDataInt("setting.bagMax")) return -1;
		setValue("bag", n, item);
		setValue("bagDecided", n, decided);
		return n;
	}

	/**
	 * Deletes one such item (itemDecided state, 2: any) from the members, else from the bag.
	 */
	public boolean deleteItem(int item, int state) {
		for (int i = 0; i < getMemberNum(); i++) {
			if (Gm.PC[getMember(i)].deleteItem2(item, state)) return true;
		}
		int n = bagNum();
		for (int i = 0; i < n; i++) {
			if (Gm.getDataInt(Key + "bag." + i) == item && (state == 2 || Gm.getDataInt(Key + "bagDecided." + i) == state)) {
				for (int j = i; j < n - 1; j++) {
					setValue("bag", j, Gm.getDataInt(Key + "bag." + (j + 1)));
					setValue("bagDecided", j, Gm.getDataInt(Key + "bagDecided." + (j + 1)));
				}
				Gm.Data.remove(Key + "bag." + (n - 1));
				return true;
			}
		}
		return false;
	}

	/**
	 * How many of the item the members and the bag hold.
	 */
	public int haveItemNum(int item, int state) {
		int count = 0;
		for (int i = 0; i < getMemberNum(); i++) {
			PcModel pc = Gm.PC[getMember(i)];
			for (int j = 0; j < pc.getItemNum(); j++) {
				if (pc.getValue("item", j) == item && (state == 2 || pc.getValue("itemDecided", j) == state)) count++;
			}
		}
		for (int i = 0; i < bagNum(); i++) {
			if (Gm.getDataInt(Key + "bag." + i) == item && (state == 2 || Gm.getDataInt(Key + "bagDecided." + i) == state)) count++;
		}
		return count;
	}

	/**
	 * Keeps HP within 0..hpMax; a member without HP is dead (state 4).
	 */
	public void check() {
		for (int i = 0; i < getMemberNum(); i++) {
			PcModel pc = Gm.PC[getMember(i)];
			if (pc.getValue("hp") > pc.getValue("hpMax")) pc.setValue("hp", pc.getValue("hpMax"));
			if (pc.getValue("hp") <= 0) {
				pc.setValue("hp", 0);
				if (pc.getValue("state") < 4) pc.setValue("state", 4);
			}
		}
	}

	/**
	 * Members who can act (state 0).
	 */
	public int possibleToAction() {
		int n = 0;
		for (int i = 0; i < getMemberNum(); i++) {
			if (Gm.PC[getMember(i)].getValue("state") == 0) n++;
		}
		return n;
	}

	public String statusGet() {
		MainPanel MP = Gm.FRAME.MP;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < getMemberNum(); i++) {
			PcModel pc = Gm.PC[getMember(i)];
			if (i > 0) sb.append("<br>");
			sb.append(MP.strLengthFitBack(pc.getName(), 16));
			sb.append("HP");
			sb.append(MP.strLengthFit(String.valueOf(pc.getValue("hp")), 5));
			sb.append("/");
			sb.append(MP.strLengthFit(String.valueOf(pc.getValue("hpMax")), 5));
			sb.append("  ");
			sb.append(Gm.DEFAULT_MESAGE.get("STATE_" + pc.getValue("state")));
		}
		return sb.toString();
	}

	public void statusSet() {
		Gm.FRAME.MP.set("partyStatusStr", statusGet());
	}

	/**
	 * Counted magic effects run down by n; each ends at 0.
	 */
	public void spellEffectEndCheck(int n) {
		String[][] count = {{"identifyCount", "identify"}, {"preemptiveCount", "preemptive"}, {"secretDoorRate", "secretDoor"},
							{"lockedDoorRate", "lockedDoor"}, {"encounterRate", "encounterPlus"}};
		for (int i = 0; i < count.length; i++) {
			int c = getValue(count[i][0]);
			if (c <= 0) continue;
			setValue(count[i][0], Math.max(c - n, 0));
			if (c - n <= 0) setValue(count[i][1], 0);
		}
	}
}
