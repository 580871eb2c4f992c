/*
 * Turns arrow, Enter and Escape keys into names and hands each to one receiver: an open panel
 * select first, then the spell effect while its mode is set, then a running battle, else the
 * dungeon. After the receiver, the "returnDungeon" and "warp" flags set during handling redraw the
 * dungeon view or re-enter the party's place, each cleared before use, and the panel repaints. It
 * also holds named flags, strings and ints shared by the models, giving false, "" and 0 for
 * unknown keys.
 */
package classFile;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Timer;

/**
 * Keys and flags. Each key goes to the first owner that wants it when it comes: an open select
 * list, the spell while its mode is set, the battle while one runs, else the dungeon.
 */
public class EventHandler extends KeyAdapter {
	private GameMode Gm;
	private HashMap<String, Boolean> Flag = new HashMap<String, Boolean>();
	private HashMap<String, String> Str = new HashMap<String, String>();
	private HashMap<String, Integer> Value = new HashMap<String, Integer>();

	public EventHandler(GameMode gm) {
		Gm = gm;
		//ループ中は点滅用に数えて再描画
		new Timer(300, e -> {
			// The Swing timer fires every 300 ms on the event thread; while "loop" is set it
			// counts up loopCount and repaints, so drawing code can blink by that count.
			if (getFlag("loop")) {
				setValue("loopCount", getValue("loopCount") + 1);
				Gm.FRAME.MP.paintRepaint();
			}
		}).start();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Any other key is ignored.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP: keyPress("Up"); break;
		case KeyEvent.VK_DOWN: keyPress("Down"); break;
		case KeyEvent.VK_LEFT: keyPress("Left"); break;
		case KeyEvent.VK_RIGHT: keyPress("Right"); break;
		case KeyEvent.VK_ENTER: keyPress("Enter"); break;
		case KeyEvent.VK_ESCAPE: keyPress("Escape"); break;
		}
	}

	public void keyPress(String key) {
		MainPanel MP = Gm.FRAME.MP;
		if (MP.selectOpen()) {
			MP.selectKey(key);
		} else if (Gm.SE.getSpellMode()) {
			Gm.SE.keyPress(key);
		} else if (Gm.BATTLE.getValueBoolean("battle")) {
			Gm.BATTLE.keyPress(key);
		} else {
			Gm.DUNGEON.keyPress(key);
		}
		// The flag is cleared before viewSet runs, so a flag set again during that call is kept
		// for the next key.
		if (getFlag("returnDungeon")) {
			setFlag("returnDungeon", false);
			Gm.DUNGEON.viewSet();
		}
		if (getFlag("warp")) {
			setFlag("warp", false);
			Gm.DUNGEON.warpOut();
		}
		MP.paintRepaint();
	}

	public void setFlag(String key, boolean value) {
		Flag.put(key, value);
	}

	public boolean getFlag(String key) {
		return Flag.getOrDefault(key, false);
	}

	public void setString(String key, String value) {
		Str.put(key, value);
	}

	public String getString(String key) {
		return Str.getOrDefault(key, "");
	}

	public void setValue(String key, int value) {
		Value.put(key, value);
	}

	public int getValue(String key) {
		return Value.getOrDefault(key, 0);
	}
}
