package classFile;

/**
 * What is known of every dungeon: its lowest and highest floor number and its name.
 */
public class DungeonData {
	public int[][] FloorMinMax;
	public String[] DungeonName;

	public DungeonData(GameMode gm) {
		FloorMinMax = new int[gm.DUNGEON_MAX][2];
		DungeonName = new String[gm.DUNGEON_MAX];
		for (int i = 0; i < gm.DUNGEON_MAX; i++) {
			FloorMinMax[i][0] = gm.getDataInt("dungeon." + i + ".floorMin");
			FloorMinMax[i][1] = gm.getDataInt("dungeon." + i + ".floorMax");
			DungeonName[i] = gm.getData("dungeon." + i + ".name");
		}
	}
}
