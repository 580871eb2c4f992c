package classFile;

/**
 * Stand-in for music and sound effects: audio output is a device, so this keeps the track that
 * would be playing (bgmNow) and logs what it would play. No sound is made.
 */
public class SoundModel {
	private GameMode Gm;
	private String BgmNow = "";

	public SoundModel(GameMode gm) {
		Gm = gm;
	}

	public void bgmPlay(String name) {
		BgmNow = name;
		System.out.println("[SoundModel] bgm " + name);
	}

	public void sePlay(String name) {
		if (Gm.DEBUG) System.out.println("[SoundModel] se " + name);
	}

	public String getValueStr(String key) {
		return key.equals("bgmNow") ? BgmNow : "";
	}
}
