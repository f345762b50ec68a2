import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the packs, shows script 64 on the game canvas and redraws it once a second.
 */
public class GameCore extends MIDlet {
	static boolean useBackBuffer = true;
	static int language;
	private static String texts[];

	protected void startApp() {
		Engine.canvas = new ScriptPlayer(this, Display.getDisplay(this));
		ScriptPlayer.init(109);
		texts = loadTexts(language);
		Font[] sprites = loadFonts("/sprites.pack");
		Font[] fonts = loadFonts("/fonts.pack");
		ScriptPlayer.load("/ui.pack", sprites, fonts);
		if (useBackBuffer) {
			ScriptPlayer.setSurface(ImageWrapper.createBlank(400, 240));
			ScriptPlayer.resetClip();
		}
		Engine.running = true;
		new Thread(new RefreshLoop()).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Engine.running = false;
	}

	static int getLanguage() { return language; }

	/**
	 * String id of the language's table, or null when there is none.
	 */
	static String getText(int id) {
		return texts != null && id >= 0 && id < texts.length ? texts[id] : null;
	}

	/**
	 * Entry lang of the text pack: UTF-8 strings split by '\n'. Null when the pack has no such
	 * entry.
	 */
	private static String[] loadTexts(int lang) {
		int count = MathUtil.openResource("/text.pack");
		byte[] data = lang < count ? MathUtil.readResource(lang) : null;
		MathUtil.closeResource();
		if (data == null)
			return null;
		String all;
		try {
			all = new String(data, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		Vector lines = new Vector();
		for (int from = 0; from <= all.length(); ) {
			int end = all.indexOf('\n', from);
			if (end < 0)
				end = all.length();
			lines.addElement(all.substring(from, end));
			from = end + 1;
		}
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		return table;
	}

	static Font[] loadFonts(String path) {
		Font[] fonts = new Font[MathUtil.openResource(path)];
		try {
			for (int i = 0; i < fonts.length; i++)
				fonts[i] = new Font(MathUtil.readResource(i));
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
		MathUtil.closeResource();
		return fonts;
	}
}
