package classFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * GameMode holds every model and setting of the game. main is the start.
 * <p>
 * All data stands in one Properties table (the scenario, with the save file read over it);
 * each model reads and writes its own keys in it.
 */
public class GameMode {
	public Properties Data;										// scenario and save table
	public boolean DEBUG;										// debug output
	public boolean ITEM_DECIDED;								// items count as decided
	public boolean HELP_COMMENT;								// item comment line
	public boolean TELEPORT_START_ZERO;							// teleport cursor starts at 0,0
	public boolean SAVE_FLOOR_MOVED;							// save when the floor changes
	public boolean GROUP_SPELL_OF_MONSTER_AIMS_AT_ALL;			// monster group spells aim at the whole party
	public int FRONT_RANK_NUM;									// members in the front rank
	public int PARTY_MEMBER_MAX;								// members of a party
	public int DUNGEON_MAX;										// number of dungeons
	public String SPELL_CANCEL_PROB;							// spell cancel formula
	public String[] ABILITY;									// ability names
	public HashMap<String, String> DEFAULT_MESAGE = new HashMap<String, String>();
	public String[][] DUNGEON_NEW_MUSIC;						// music set by effect 424 [dungeon][floor]
	public int[][][] SPELL_CONSUMPTION_MP;						// MP of a spell [realm][level][place]
	public ItemModel[] ITEM;
	public PcModel[] PC;
	public PartyModel[] PARTY;
	public MonsterModel[] MONSTER = new MonsterModel[36];		// monsters of the battle
	public DungeonData Dd;
	public DungeonModel DUNGEON;
	public SoundModel SOUND;
	public BattleModel BATTLE;
	public SpellEffect SE;
	public EventHandler EH;
	public MainFrame FRAME;
	private Random Rnd = new Random();

	/**
	 * The start: java -jar program.jar [scenario file]
	 */
	public static void main(String[] args) throws IOException {
		GameMode gm = new GameMode(load(args.length > 0 ? args[0] : null));
		gm.FRAME.setVisible(true);
	}

	/**
	 * Reads the scenario (the built-in one when path is null), then the save file over it.
	 */
	public static Properties load(String path) throws IOException {
		Properties data = new Properties();
		try (InputStream in = path == null ? GameMode.class.getResourceAsStream("/scenario.properties") : new FileInputStream(path)) {
			data.load(new InputStreamReader(in, "UTF-8"));
		}
		File save = new File(data.getProperty("setting.saveFile", "save.properties"));
		if (save.isFile()) {
			try (Reader in = new InputStreamReader(new FileInputStream(save), "UTF-8")) {
				data.load(in);
			}
		}
		return data;
	}

	public GameMode(Properties data) {
		Data = data;
		DEBUG = getDataBoolean("setting.debug");
		ITEM_DECIDED = getDataBoolean("setting.itemDecided");
		HELP_COMMENT = getDataBoolean("setting.helpComment");
		TELEPORT_START_ZERO = getDataBoolean("setting.teleportStartZero");
		SAVE_FLOOR_MOVED = getDataBoolean("setting.saveFloorMoved");
		GROUP_SPELL_OF_MONSTER_AIMS_AT_ALL = getDataBoolean("setting.groupSpellOfMonsterAimsAtAll");
		FRONT_RANK_NUM = getDataInt("setting.frontRankNum");
		PARTY_MEMBER_MAX = getDataInt("setting.partyMemberMax");
		SPELL_CANCEL_PROB = getData("setting.spellCancelProb");
		ABILITY = getData("setting.ability").split(",");
		for (String key : Data.stringPropertyNames()) {
			if (key.startsWith("message.")) DEFAULT_MESAGE.put(key.substring(8), getData(key));
		}

		ITEM = new ItemModel[count("item.")];
		for (int i = 0; i < ITEM.length; i++) ITEM[i] = new ItemModel(this, i);
		PC = new PcModel[count("pc.")];
		for (int i = 0; i < PC.length; i++) PC[i] = new PcModel(this, i);
		PARTY = new PartyModel[count("party.")];
		for (int i = 0; i < PARTY.length; i++) PARTY[i] = new PartyModel(this, i);

		//呪文のMP
		int realm = count("realm.");
		SPELL_CONSUMPTION_MP = new int[realm][][];
		for (int k = 0; k < realm; k++) {
			SPELL_CONSUMPTION_MP[k] = new int[getDataInt("realm." + k + ".levels")][];
			for (int l = 0; l < SPELL_CONSUMPTION_MP[k].length; l++) {
				SPELL_CONSUMPTION_MP[k][l] = new int[count("spell." + k + "." + l + ".")];
				for (int p = 0; p < SPELL_CONSUMPTION_MP[k][l].length; p++) {
					SPELL_CONSUMPTION_MP[k][l][p] = getDataInt("spell." + k + "." + l + "." + p + ".mp");
				}
			}
		}

		DUNGEON_MAX = count("dungeon.");
		Dd = new DungeonData(this);
		DUNGEON_NEW_MUSIC = new String[DUNGEON_MAX][];
		for (int i = 0; i < DUNGEON_MAX; i++) {
			DUNGEON_NEW_MUSIC[i] = new String[DungeonModel.floorCount(Dd.FloorMinMax[i])];
			for (int j = 0; j < DUNGEON_NEW_MUSIC[i].length; j++) {
				DUNGEON_NEW_MUSIC[i][j] = getData("dungeon." + i + ".newMusic." + j);
			}
		}

		SOUND = new SoundModel(this);
		SE = new SpellEffect(this);
		EH = new EventHandler(this);
		FRAME = new MainFrame(this);
		BATTLE = new BattleModel(this);
		DUNGEON = new DungeonModel(this);
		DUNGEON.warpOut();
	}

	/**
	 * Number of entries prefix0, prefix1, ... that have a name (item., spell.0.1., ...).
	 */
	public int count(String prefix) {
		int n = 0;
		while (Data.containsKey(prefix + n + ".name")) n++;
		return n;
	}

	public String getData(String key) {
		return Data.getProperty(key, "");
	}

	public int getDataInt(String key) {
		String s = getData(key).trim();
		return s.equals("") ? 0 : Integer.parseInt(s);
	}

	public boolean getDataBoolean(String key) {
		return Boolean.parseBoolean(getData(key).trim());
	}

	public void setData(String key, Object value) {
		Data.setProperty(key, String.valueOf(value));
	}

	public int getActiveParty() {
		return getDataInt("setting.activeParty");
	}

	public boolean getValueBoolean(String key) {
		return getDataBoolean("setting." + key);
	}

	public void setValueBoolean(String key, int n, boolean value) {
		setData(key + "." + n, value);
	}

	public void setValueStr(String key, int dungeon, int floor, String value) {
		if (key.equals("dungeonNewMusic")) {
			DUNGEON_NEW_MUSIC[dungeon][floor] = value;
			setData("dungeon." + dungeon + ".newMusic." + floor, value);
		}
	}

	/**
	 * n when item n exists, else 0.
	 */
	public int itemNumCheck(int n) {
		return n >= 0 && n < ITEM.length ? n : 0;
	}

	public int getPcMax() {
		return PC.length;
	}

	/**
	 * PC number of the i-th line of the roster.
	 */
	public int getPcNum(int i) {
		return i;
	}

	/**
	 * The sum of n rolls of 1..m.
	 */
	public int dice(int n, int m) {
		int sum = 0;
		for (int i = 0; i < n && m > 0; i++) sum += Rnd.nextInt(m) + 1;
		return sum;
	}

	public String replaceStr(String str, String regex, String replacement) {
		return str.replaceAll(regex, Matcher.quoteReplacement(replacement));
	}

	/**
	 * "1,3-5" gives "1,3,4,5".
	 */
	public String getCmNum(String str) {
		StringBuffer sb = new StringBuffer();
		for (String s : str.split(",")) {
			int i = s.indexOf("-", 1);
			int from = Integer.parseInt(i > 0 ? s.substring(0, i) : s);
			int to = i > 0 ? Integer.parseInt(s.substring(i + 1)) : from;
			for (int n = from; n <= to; n++) {
				if (sb.length() > 0) sb.append(",");
				sb.append(n);
			}
		}
		return sb.toString();
	}

	public double strCalculation(String str) {
		return new ExpressionBuilder(str).build().evaluate();
	}

	public int pcCalculation(String str, int pc) {
		return pcCalculation(str, pc, -1);
	}

	/**
	 * pc.KEY is the value KEY of PC pc, monster.KEY of monster monster (0 when none is given).
	 */
	public int pcCalculation(String str, int pc, int monster) {
		Matcher m = Pattern.compile("\\b(pc|monster)\\.(\\w+)").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int value = 0;
			if (m.group(1).equals("pc") && pc > -1) {
				value = PC[pc].getValue(m.group(2));
			} else if (m.group(1).equals("monster") && monster > -1) {
				value = MONSTER[monster].getValue(m.group(2));
			}
			m.appendReplacement(sb, "(" + value + ")");
		}
		m.appendTail(sb);
		return (int) strCalculation(sb.toString());
	}

	/**
	 * Sets game flags from "number<>value" parts split by ",".
	 */
	public void controlFlag(String str) {
		for (String s : str.split(",")) {
			String[] f = s.split("<>");
			if (f.length == 2) setData("flag." + f[0], f[1]);
		}
	}

	/**
	 * Writes the table to the save file.
	 */
	public void save(String reason) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(getData("setting.saveFile")), "UTF-8")) {
			Data.store(out, reason);
		} catch (IOException e) {
			System.err.println("[GameMode] save failed: " + e.getMessage());
		}
		if (DEBUG) System.out.println("[GameMode] save: " + reason);
	}
}
