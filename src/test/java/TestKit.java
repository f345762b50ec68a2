import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Brings MicroEmulator's device up once, as Headless does, with GameCore's refresh loop stopped;
 * builds the packs the tests load and reads their drawings back.
 */
final class TestKit {
	static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, RED = 0xFFE00000, GREEN = 0xFF00E000,
			BLUE = 0xFF0000E0, YELLOW = 0xFFE0E000, CYAN = 0xFF00E0E0;
	static GameCore midlet;
	static Font[] sprites;
	static Font[] fonts;

	static void up() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "400", "240", "GameCore" });
			midlet = (GameCore) MIDletBridge.getCurrentMIDlet();
			sprites = new Font[] { new Font(sprite()) };
			fonts = GameCore.loadFonts("/fonts.pack");
		}
		Engine.running = false;
		while (loopAlive())
			Thread.sleep(20);
		Engine.canvas.serviceRepaints();
	}

	static boolean loopAlive() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("RefreshLoop"))
					return true;
		return false;
	}

	/**
	 * Sprite 0: palette 0 red, green, blue and palette 1 yellow, cyan, magenta; frames 0-2 one
	 * 10x10 block each, frame 3 blocks 0 and 1 side by side; animation 0 frames 0, 1 and
	 * animation 1 frame 2, a tick each.
	 */
	static byte[] sprite() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 2, 4 });
		for (int c : new int[] { 0, RED, GREEN, BLUE, 0, YELLOW, CYAN, 0xFFE000E0 })
			out.writeInt(c);
		out.writeShort(30);
		out.writeShort(10);
		for (int i = 0; i < 300; i++)
			out.write(1 + i % 30 / 10);
		out.write(3);
		for (int m = 0; m < 3; m++)
			for (int v : new int[] { m * 10, 0, 10, 10 })
				out.writeShort(v);
		out.write(4);
		for (int f = 0; f < 4; f++) {
			for (int v : new int[] { 0, 0, f == 3 ? 20 : 10, 10 })
				out.writeShort(v);
			out.write(f == 3 ? 2 : 1);
			out.write(f == 3 ? 0 : f);
			out.writeInt(0);
			if (f == 3) {
				out.write(1);
				out.writeShort(10);
				out.writeShort(0);
			}
		}
		out.write(new byte[] { 2, 2, 0, 1, 1, 1, 1, 2, 1 });
		return bytes.toByteArray();
	}

	/**
	 * Writes a pack of the scripts, given as id, script pairs, beside the test classes; returns
	 * their ids.
	 */
	static int[] pack(Object... pairs) throws IOException {
		Script[] scripts = new Script[109];
		int count = 0;
		for (int i = 0; i < pairs.length; i += 2) {
			scripts[(Integer) pairs[i]] = (Script) pairs[i + 1];
			count = Math.max(count, (Integer) pairs[i] + 1);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/test.pack"));
		out.writeShort(count);
		int[] ids = new int[pairs.length / 2];
		int n = 0;
		for (int i = 0; i < count; i++) {
			out.writeInt(data.size());
			if (scripts[i] != null) {
				scripts[i].bytes.writeTo(data);
				ids[n++] = i;
			}
		}
		out.writeInt(data.size());
		data.writeTo(out);
		out.close();
		return ids;
	}

	/**
	 * Packs the scripts, then init and loadSprites them with the test sprite and the shipped font,
	 * all animators freed.
	 */
	static void load(Object... pairs) throws IOException {
		int[] ids = pack(pairs);
		for (int i = 0; i < 109; i++)
			ScriptPlayer.stopAnimations(i);
		ScriptPlayer.init(109);
		ScriptPlayer.loadSprites(ids, "/test.pack", sprites, fonts);
	}

	/**
	 * Opcode 5: a visible rect, filled or with dashed its round outline.
	 */
	static Script rect(Script s, int id, int x, int y, int w, int h, int argb, boolean dashed) {
		return s.cmd(5, id, x, y).b(1).s(w, h).c(argb).b(dashed ? 1 : 0);
	}

	/**
	 * The script drawn at x, y on a black 400x240 image.
	 */
	static Image draw(int script, int x, int y) {
		Image img = Image.createImage(400, 240);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 400, 240);
		MathUtil.currentGraphics = g;
		ScriptPlayer.drawScript(g, script, x, y);
		return img;
	}

	static int px(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/**
	 * Left, top, right and bottom of the pixels that are not black, or null when all are.
	 */
	static int[] box(Image img) {
		int[] rgb = new int[400 * 240];
		img.getRGB(rgb, 0, 400, 0, 0, 400, 240);
		int[] r = null;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == BLACK)
				continue;
			int x = i % 400, y = i / 400;
			if (r == null)
				r = new int[] { x, y, x, y };
			r[0] = Math.min(r[0], x);
			r[1] = Math.min(r[1], y);
			r[2] = Math.max(r[2], x);
			r[3] = Math.max(r[3], y);
		}
		return r;
	}

	/**
	 * A script, command by command, in the layout readCommand decodes: bytes, little-endian
	 * shorts and ARGB colours most significant byte first.
	 */
	static final class Script {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Script cmd(int op, int id, int x, int y) {
			return b(op).s(id, x, y);
		}

		Script b(int... values) {
			for (int v : values)
				bytes.write(v);
			return this;
		}

		Script s(int... values) {
			for (int v : values)
				b(v, v >> 8);
			return this;
		}

		Script c(int argb) {
			return b(argb >> 24, argb >> 16, argb >> 8, argb);
		}
	}
}
