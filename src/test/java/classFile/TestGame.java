package classFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * Builds the game from the shipped scenario, with its save file in a new folder, and reads the screen.
 */
class TestGame {
	static Path Scenario;

	static GameMode game() throws Exception {
		Path dir = Files.createTempDirectory("game");
		Properties p = new Properties();
		try (InputStream in = GameMode.class.getResourceAsStream("/scenario.properties")) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		p.setProperty("setting.saveFile", dir.resolve("save.properties").toString());
		Scenario = dir.resolve("scenario.properties");
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(Scenario), StandardCharsets.UTF_8)) {
			p.store(out, null);
		}
		return new GameMode(GameMode.load(Scenario.toString()));
	}

	static void keys(GameMode gm, String... keys) {
		for (String k : keys) gm.EH.keyPress(k);
	}

	static void repeat(GameMode gm, String key, int n) {
		for (int i = 0; i < n; i++) gm.EH.keyPress(key);
	}

	/**
	 * From the dungeon view: camp, the member, Spell, the level line and the spell, then Enter.
	 */
	static void spell(GameMode gm, int member, int lv, int spell) {
		keys(gm, "Enter");
		repeat(gm, "Down", member);
		keys(gm, "Enter", "Enter");
		repeat(gm, "Down", lv);
		keys(gm, "Enter");
		repeat(gm, "Down", spell);
		keys(gm, "Enter");
	}

	/**
	 * From the dungeon view: camp, the member, Item, the item slot, then Enter.
	 */
	static void item(GameMode gm, int member, int slot) {
		keys(gm, "Enter");
		repeat(gm, "Down", member);
		keys(gm, "Enter", "Down", "Enter");
		repeat(gm, "Down", slot);
		keys(gm, "Enter");
	}

	/**
	 * The text layers and the open select list of the panel, as one string.
	 */
	@SuppressWarnings("unchecked")
	static String screen(GameMode gm) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String name : new String[] {"Text", "TextTop"}) {
			Field f = MainPanel.class.getDeclaredField(name);
			f.setAccessible(true);
			for (String s : (List<String>) f.get(gm.FRAME.MP)) sb.append(s).append("\n");
		}
		Field f = MainPanel.class.getDeclaredField("SelectName");
		f.setAccessible(true);
		if (f.get(gm.FRAME.MP) != null) {
			Field item = MainPanel.class.getDeclaredField("SelectItem");
			item.setAccessible(true);
			sb.append("select ").append(f.get(gm.FRAME.MP)).append(": ").append(String.join("|", (String[]) item.get(gm.FRAME.MP)));
		}
		return sb.toString();
	}
}
