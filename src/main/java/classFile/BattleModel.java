package classFile;

/**
 * The battle: monsters in 4 rows of 9.
 */
public class BattleModel {
	private GameMode Gm;
	private int[] SetMonster = {-1, -1, -1, -1};				// monster kind of the row, -1 empty
	private int[][] Monster = new int[4][9];					// index into Gm.MONSTER, -1 empty
	private boolean Battle;										// a battle runs

	public BattleModel(GameMode gm) {
		Gm = gm;
		for (int i = 0; i < 4; i++) java.util.Arrays.fill(Monster[i], -1);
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

	public void keyPress(String key) {
	}

	public void selectAction(String list) {
	}
}
