/*
 * Builds the window titled by setting.title around one MainPanel, fixes its size after pack, and
 * sends key presses to gm.EH.
 */
package classFile;

import javax.swing.JFrame;

/**
 * The window.
 */
public class MainFrame extends JFrame {
	public MainPanel MP;
	public boolean DebugView;									// debug output of the screens

	public MainFrame(GameMode gm) {
		super(gm.getData("setting.title"));
		DebugView = gm.DEBUG;
		MP = new MainPanel(gm);
		add(MP);
		pack();
		setResizable(false);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addKeyListener(gm.EH);
	}
}
