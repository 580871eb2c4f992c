/*
 * Keeps screen state pushed in by the game and repaints it as monospaced text on an 800×600 black
 * panel. Text blocks added with set("text"/"textTop") share one format, "body<>x<>window<>cursor",
 * which paintBlock turns into lines at a table-chosen height. paintComponent draws in a fixed
 * order: location, PC status, dungeon image name, map, text blocks, the open select list, the item
 * comment and the party status. A select list is set up by selectSet and shown once set("select",
 * name) gives it a name. selectKey moves its cursor and, on Enter or Escape, closes it and hands
 * the choice to the owner.
 */
package classFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * The drawn screen. It keeps what it is told (text blocks "body<>x<>window<>cursor", the location,
 * the status of a PC, the party status, the map and a select list) and paints it as text.
 */
public class MainPanel extends JPanel {
	/**
	 * Indexed by window + 1 and clamped in paintBlock, so window -1 takes the first entry and
	 * window 2 takes index 3, which is 110.
	 */
	private static final int[] WINDOW_Y = {80, 80, 230, 110, 140, 260, 200, 400, 400, 400, 460, 110, 240, 360}; // window -1..12
	private static final int LINE = 18;
	private GameMode Gm;
	/**
	 * Every Text block is painted before every TextTop block, so TextTop draws over Text.
	 */
	private ArrayList<String> Text = new ArrayList<String>();
	private ArrayList<String> TextTop = new ArrayList<String>();
	private HashMap<String, String> Str = new HashMap<String, String>();		// layers and values (mode, effect, linkComment, ...)
	private HashMap<String, Integer> Value = new HashMap<String, Integer>();
	private HashMap<String, Boolean> Bool = new HashMap<String, Boolean>();
	/**
	 * Indexed [x][y]; paintMap draws y growing upward.
	 */
	private boolean[][] Map;									// checked squares of the floor mpMapSet handed
	private String SelectOwner, SelectName;						// open select list
	private String[] SelectItem;
	private int SelectCursor, SelectFirst, SelectWindow, SelectRows;
	private String SelectX;
	/**
	 * True makes the cursor wrap. selectLoopOff lasts only until the next Enter or Escape, which
	 * sets it back to true.
	 */
	private boolean SelectLoop = true;

	public MainPanel(GameMode gm) {
		Gm = gm;
		setPreferredSize(new Dimension(800, 600));
		setBackground(Color.BLACK);
	}

	/**
	 * text, textTop: adds a block. select: opens the list set by selectSet. Others: sets the layer.
	 */
	public void set(String key, String value) {
		// "select" stores only the name. selectSet must already have supplied the items, because
		// paintComponent and selectKey read SelectItem as soon as the name is non-null.
		if (key.equals("text")) {
			Text.add(value);
		} else if (key.equals("textTop")) {
			TextTop.add(value);
		} else if (key.equals("select")) {
			SelectName = value;
		} else {
			Str.put(key, value);
		}
	}

	public void clear(String key) {
		// "textTop" must be tested before "text", because "textTop" also starts with "text"; in
		// the other order clear("textTop") would empty Text.
		if (key.startsWith("textTop")) {
			TextTop.clear();
		} else if (key.startsWith("text")) {
			Text.clear();
		} else if (key.equals("partyStatus")) {
			Str.remove("partyStatusStr");
		} else {
			Str.remove(key);
		}
	}

	public String getValueStr(String key) {
		// Missing keys read as "" here and 0 in getValue, so paint code can test layers with
		// equals("") without null checks.
		return Str.getOrDefault(key, "");
	}

	public void setValueStr(String key, String value) {
		Str.put(key, value);
	}

	public int getValue(String key) {
		return Value.getOrDefault(key, 0);
	}

	public int getValue(String key, int i) {
		return getValue(key + "." + i);
	}

	public void setValue(String key, int value) {
		Value.put(key, value);
	}

	public void setValue(String key, int i, int value) {
		setValue(key + "." + i, value);
	}

	public void setValueBoolean(String key, boolean value) {
		Bool.put(key, value);
	}

	public void bgSet(String name, String image) {
		Str.put("bg", name);
	}

	public void setDungeonImage(String name) {
		Str.put("dungeonImage", name);
	}

	public void mapSet(boolean[][] map) {
		Map = map;
	}

	/**
	 * A list of items; Up/Down move, Enter and Escape call owner.selectAction(name,index,row,first)
	 * (index -1 for Escape). rows: lines shown, 0 all. x: center or a pixel column.
	 */
	public void selectSet(String owner, String[] item, int cursor, int first, int window, int rows, String x) {
		SelectOwner = owner;
		SelectItem = item;
		SelectCursor = cursor;
		SelectFirst = first;
		SelectWindow = window;
		// A rows value of 0 or less shows the whole list.
		SelectRows = rows > 0 ? rows : item.length;
		SelectX = x;
	}

	public void selectLoopOff() {
		SelectLoop = false;
	}

	public boolean selectOpen() {
		return SelectName != null;
	}

	public void selectKey(String key) {
		int max = SelectItem.length;
		if (key.equals("Up") || key.equals("Down")) {
			// Example with 5 items: Up at 0 gives -1, which wraps to (-1 + 5) % 5 = 4, or is
			// clamped to 0 when looping is off.
			SelectCursor += key.equals("Up") ? -1 : 1;
			if (SelectLoop) {
				SelectCursor = (SelectCursor + max) % max;
			} else {
				SelectCursor = Math.max(0, Math.min(max - 1, SelectCursor));
			}
			// Keeps the cursor inside the visible rows: with cursor 4, first 0 and 3 rows, first
			// becomes 4 - 3 + 1 = 2.
			if (SelectCursor < SelectFirst) SelectFirst = SelectCursor;
			if (SelectCursor >= SelectFirst + SelectRows) SelectFirst = SelectCursor - SelectRows + 1;
		} else if (key.equals("Enter") || key.equals("Escape")) {
			// Reported as "name,index,row,first", for example "x,4,2,2". Escape sends index -1 but
			// still reports the row.
			String list = SelectName + "," + (key.equals("Enter") ? SelectCursor : -1) + "," + (SelectCursor - SelectFirst) + "," + SelectFirst;
			// The list is closed before the owner is called, so a list the owner opens inside
			// selectAction stays open.
			SelectName = null;
			SelectLoop = true;
			// "spell" goes to SE, "battle" to BATTLE, and any other owner to DUNGEON.
			if (SelectOwner.equals("spell")) {
				Gm.SE.selectAction(list);
			} else if (SelectOwner.equals("battle")) {
				Gm.BATTLE.selectAction(list);
			} else {
				Gm.DUNGEON.selectAction(list);
			}
		}
	}

	public void paintRepaint() {
		repaint();
	}

	/**
	 * Width of the string in columns (2 for a full-width character).
	 */
	public int strCount(String str) {
		int n = 0;
		// Characters below 0x2000 and the half-width katakana range U+FF61–U+FF9F count 1 column;
		// every other character counts 2.
		for (char c : str.toCharArray()) n += c < 0x2000 || (c >= 0xff61 && c <= 0xff9f) ? 1 : 2;
		return n;
	}

	/**
	 * Pads on the back to the width.
	 */
	public String strLengthFitBack(String str, int width) {
		StringBuffer sb = new StringBuffer(str);
		// Nothing is cut off: a string already at or past the width comes back unchanged.
		for (int i = strCount(str); i < width; i++) sb.append(" ");
		return sb.toString();
	}

	/**
	 * Pads in front to the width.
	 */
	public String strLengthFit(String str, int width) {
		StringBuffer sb = new StringBuffer();
		for (int i = strCount(str); i < width; i++) sb.append(" ");
		return sb.append(str).toString();
	}

	/**
	 * Wraps the string into lines ("<br>") of the width.
	 */
	public String strAlignFit(String str, String align, int width) {
		StringBuffer sb = new StringBuffer();
		int n = 0;
		for (char c : str.toCharArray()) {
			int w = strCount(String.valueOf(c));
			// Breaks before a character that would overflow: with width 3, "ABCD" becomes
			// "ABC<br>D". A 2-column character at column 2 of width 3 also starts a new line.
			if (n + w > width) {
				sb.append("<br>");
				n = 0;
			}
			sb.append(c);
			n += w;
		}
		return sb.toString();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 15));
		g.setColor(Color.WHITE);
		// The monospaced width of 'M' serves as one column for both x positions and centering.
		int cw = g.getFontMetrics().charWidth('M');
		g.drawString(getValueStr("location"), 20, 25);
		if (!getValueStr("status").equals("")) {
			// The second comma field of status is the PC index; for example, "x,3" shows PC[3].
			PcModel pc = Gm.PC[Integer.parseInt(getValueStr("status").split(",")[1])];
			StringBuffer sb = new StringBuffer(pc.getName() + "  HP " + pc.getValue("hp") + "/" + pc.getValue("hpMax") + "  MP");
			for (int k = 0; k < Gm.SPELL_CONSUMPTION_MP.length; k++) {
				sb.append(" ");
				// One group per realm, levels joined by "/": 2 realms of 3 levels give "MP 1/0/0
				// 2/1/0".
				for (int l = 0; l < Gm.SPELL_CONSUMPTION_MP[k].length; l++) sb.append((l > 0 ? "/" : "") + pc.getValue("mp", k, l));
			}
			g.drawString(sb.toString(), 20, 50);
		}
		if (getValueStr("bg").equals("dungeon") && !getValueStr("dungeonImage").equals("")) {
			g.drawString("(" + getValueStr("dungeonImage") + ")", 600, 25);
		}
		// The map is drawn only when bg is "map", a grid has been handed in, and mapLocation is
		// set.
		if (getValueStr("bg").equals("map") && Map != null && !getValueStr("mapLocation").equals("")) paintMap(g, cw);
		for (String s : Text) paintBlock(g, cw, s);
		for (String s : TextTop) paintBlock(g, cw, s);
		if (SelectName != null) {
			StringBuffer sb = new StringBuffer();
			// Only SelectRows items from SelectFirst are shown, and the marker row is relative:
			// cursor 4 with first 2 marks the third shown line.
			for (int i = SelectFirst; i < Math.min(SelectItem.length, SelectFirst + SelectRows); i++) {
				if (i > SelectFirst) sb.append("<br>");
				sb.append(SelectItem[i]);
			}
			paintBlock(g, cw, sb + "<>" + SelectX + "<>" + SelectWindow + "<>" + (SelectCursor - SelectFirst));
		}
		// A linkComment of exactly three fields shows the item's comment when the third field is
		// "1", otherwise "?"; any other field count shows nothing.
		String[] link = getValueStr("linkComment").split(",");
		if (link.length == 3) {
			String comment = link[2].equals("1") ? Gm.ITEM[Integer.parseInt(link[1])].getValueStr("comment") : "?";
			g.drawString(comment, 20, 440);
		}
		// An empty partyStatusStr splits into one empty line, so nothing visible is drawn.
		String[] party = getValueStr("partyStatusStr").split("<br>");
		for (int i = 0; i < party.length; i++) g.drawString(party[i], 20, 490 + i * LINE);
	}

	// "body<>x<>window<>cursor": lines split on <br>, the cursor line marked
	private void paintBlock(Graphics g, int cw, String block) {
		String[] s = block.split("<>");
		// The -1 limit keeps trailing empty lines, so blank lines still take up space and cursor
		// indexes stay aligned.
		String[] line = s[0].split("<br>", -1);
		int window = Integer.parseInt(s[2]);
		int cursor = Integer.parseInt(s[3]);
		int width = 0;
		for (int i = 0; i < line.length; i++) width = Math.max(width, strCount(line[i]));
		// Centering adds 2 columns for the cursor gutter: a panel 800 px wide, 20 columns and cw 9
		// give (800 - 22 * 9) / 2 = 301.
		int x = s[1].equals("center") ? (getWidth() - (width + 2) * cw) / 2 : Integer.parseInt(s[1]);
		int y = WINDOW_Y[Math.max(0, Math.min(WINDOW_Y.length - 1, window + 1))];
		for (int i = 0; i < line.length; i++) {
			// A cursor outside the lines, such as -1, marks no line.
			if (i == cursor) g.drawString(">", x, y + i * LINE);
			g.drawString(line[i], x + cw * 2, y + i * LINE);
		}
	}

	// "x,y,cursor,minFloor,maxFloor,floor": checked squares filled, the party's square marked
	private void paintMap(Graphics g, int cw) {
		String[] s = getValueStr("mapLocation").split(",");
		int x = Integer.parseInt(s[0]);
		int y = Integer.parseInt(s[1]);
		int cursor = Integer.parseInt(s[2]);
		int cell = 20;
		// The grid is centered horizontally; top stays at 110 so the floor label fits above it.
		int left = (getWidth() - Map.length * cell) / 2;
		int top = 110;
		g.drawString(DungeonModel.floorStr(Integer.parseInt(s[5]), Integer.parseInt(s[3])), left, top - 10);
		for (int i = 0; i < Map.length; i++) {
			for (int j = 0; j < Map[i].length; j++) {
				int px = left + i * cell;
				// Rows are flipped so j = 0 is at the bottom: with 10 rows, j 0 is drawn at top +
				// 180.
				int py = top + (Map[i].length - 1 - j) * cell;
				g.setColor(Map[i][j] ? Color.GRAY : Color.DARK_GRAY);
				g.fillRect(px + 1, py + 1, cell - 2, cell - 2);
				// The party marker blinks, appearing only when loopCount is even; cursor 0–3 picks
				// a character from "^>v<" (1 draws ">"), and anything else draws "X".
				if (i == x && j == y && Gm.EH.getValue("loopCount") % 2 == 0) {
					g.setColor(Color.YELLOW);
					g.drawString(cursor >= 0 && cursor < 4 ? "^>v<".substring(cursor, cursor + 1) : "X", px + (cell - cw) / 2, py + 15);
				}
			}
		}
		// The cell fills change the color, so it is set back to white for later drawing.
		g.setColor(Color.WHITE);
	}
}
