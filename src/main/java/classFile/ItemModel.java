package classFile;

/**
 * One item kind, read from the keys item.N.* of the table.
 */
public class ItemModel {
	private GameMode Gm;
	private String Key;											// item.N.
	public int DECIDED;											// 0: follows ITEM_DECIDED, 1: decided, other: undecided
	public int BREAK_PROB;										// breaks when at least d100
	public int BROKEN_ITEM;										// item it turns into when broken, -1: removed
	public long PRICE;
	public boolean STOCK_OK;									// takes part in the stock rate

	public ItemModel(GameMode gm, int n) {
		Gm = gm;
		Key = "item." + n + ".";
		DECIDED = Gm.getDataInt(Key + "decided");
		BREAK_PROB = Gm.getDataInt(Key + "breakProb");
		BROKEN_ITEM = Gm.getData(Key + "brokenItem").equals("") ? -1 : Gm.getDataInt(Key + "brokenItem");
		PRICE = Gm.getDataInt(Key + "price");
		STOCK_OK = Gm.getDataBoolean(Key + "stockOk");
	}

	/**
	 * stock (as byte), target, use
	 */
	public byte getValue(String key) {
		return (byte) Gm.getDataInt(Key + key);
	}

	public void setValue(String key, byte value) {
		Gm.setData(Key + key, value);
	}

	/**
	 * name, comment, effect.0, effect.1, ... (number,effect name,arg2,...)
	 */
	public String getValueStr(String key) {
		return Gm.getData(Key + key);
	}
}
