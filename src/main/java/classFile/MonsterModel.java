package classFile;

/**
 * One monster in a battle, of the kind monster.K.* of the table.
 */
public class MonsterModel {
	private GameMode Gm;
	private String Key;											// monster.K.
	private int Hp;

	public MonsterModel(GameMode gm, int kind) {
		Gm = gm;
		Key = "monster." + kind + ".";
		Hp = Gm.getDataInt(Key + "hp");
	}

	/**
	 * hp, or a value of the kind (hpMax is its hp, level, ...)
	 */
	public int getValue(String key) {
		if (key.equals("hp")) return Hp;
		if (key.equals("hpMax")) key = "hp";
		return Gm.getDataInt(Key + key);
	}

	public void setValue(String key, int value) {
		if (key.equals("hp")) Hp = value;
	}

	/**
	 * name 0: unidentified name, 1: name. spell: realm,level,place
	 */
	public String getValueStr(String key, int n) {
		String[] s = Gm.getData(Key + key).split(",");
		return n < s.length ? s[n] : "";
	}
}
