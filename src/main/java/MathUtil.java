import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: paints script 64 and holds the shared drawing, resource and pointer helpers.
 * Every drawing helper draws to currentGraphics.
 */
public class MathUtil extends Canvas {
	static Graphics currentGraphics;
	/**
	 * Effect switches by id: 18 draws sprites translucent at effectAlpha percent, 9 greys them.
	 */
	static boolean effects[] = new boolean[32];
	static int effectAlpha = 100;
	private static boolean pointerDown;
	private static int pointerX;
	private static int pointerY;
	private static int prevPointerX;
	/**
	 * The open pack: N + 1 offsets into data, entry i lying between offsets i and i + 1.
	 */
	private static int resourceOffsets[];
	private static byte resourceData[];

	public MathUtil(Object midlet, Object display) {
		setFullScreenMode(true);
		((Display) display).setCurrent(this);
	}

	/**
	 * Draws nothing until the engine runs, so a paint never meets the scripts half loaded.
	 */
	protected void paint(Graphics g) {
		if (!Engine.running)
			return;
		currentGraphics = g;
		if (GameCore.useBackBuffer) {
			if (ScriptPlayer.hasClips()) {
				ScriptPlayer.drawScriptClipped(g, 64, 0, 0, false);
				ScriptPlayer.clearClips();
			}
			ScriptPlayer.drawScriptClipped(g, 64, 0, 0, true);
		} else {
			ScriptPlayer.drawScript(g, 64, 0, 0);
		}
		prevPointerX = pointerX;
	}

	protected void pointerPressed(int x, int y) {
		pointerDown = true;
		pointerX = prevPointerX = x;
		pointerY = y;
	}

	protected void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y) {
		pointerDown = false;
	}

	static boolean isPointerDown() { return pointerDown; }
	static int getPointerX() { return pointerX; }
	static int getPrevPointerX() { return prevPointerX; }

	static boolean isPointerInRect(int x, int y, int w, int h) {
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	static int min(int a, int b) { return a < b ? a : b; }
	static int max(int a, int b) { return a > b ? a : b; }
	static int abs(int a) { return a < 0 ? -a : a; }
	static int clamp(int lo, int hi, int v) { return v < lo ? lo : v > hi ? hi : v; }

	/**
	 * Reads the whole pack at path and returns its entry count.
	 */
	static int openResource(String path) {
		try {
			DataInputStream in = new DataInputStream(MathUtil.class.getResourceAsStream(path));
			int count = in.readUnsignedShort();
			resourceOffsets = new int[count + 1];
			for (int i = 0; i <= count; i++)
				resourceOffsets[i] = in.readInt();
			resourceData = new byte[resourceOffsets[count]];
			in.readFully(resourceData);
			in.close();
			return count;
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
	}

	static byte[] readResource(int i) {
		byte[] entry = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
		System.arraycopy(resourceData, resourceOffsets[i], entry, 0, entry.length);
		return entry;
	}

	static void closeResource() {
		resourceOffsets = null;
		resourceData = null;
	}

	static int getClipX() { return currentGraphics.getClipX(); }
	static int getClipY() { return currentGraphics.getClipY(); }
	static int getClipWidth() { return currentGraphics.getClipWidth(); }
	static int getClipHeight() { return currentGraphics.getClipHeight(); }
	static void setClip(int x, int y, int w, int h) { currentGraphics.setClip(x, y, w, h); }
	static void clipRect(int x, int y, int w, int h) { currentGraphics.clipRect(x, y, w, h); }

	/**
	 * With intersect the rectangle narrows g's clip, otherwise it replaces it.
	 */
	static void setGraphicsClip(Graphics g, int x, int y, int w, int h, boolean intersect) {
		if (intersect)
			g.clipRect(x, y, w, h);
		else
			g.setClip(x, y, w, h);
	}

	/**
	 * The flag is not read: the surface is drawn as it is.
	 */
	static void drawSurface(Graphics g, ImageWrapper surface, int x, int y, int anchor, boolean flag) {
		g.drawImage(surface.image, x, y, anchor);
	}

	static void setColor(int argb) { currentGraphics.setColor(argb & 0xFFFFFF); }
	static void fillRect(int x, int y, int w, int h) { currentGraphics.fillRect(x, y, w, h); }
	static void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { currentGraphics.drawRoundRect(x, y, w, h, aw, ah); }
	static void drawLine(int x1, int y1, int x2, int y2) { currentGraphics.drawLine(x1, y1, x2, y2); }
	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { currentGraphics.fillTriangle(x1, y1, x2, y2, x3, y3); }
	static void fillArc(int x, int y, int w, int h, int start, int arc) { currentGraphics.fillArc(x, y, w, h, start, arc); }

	/**
	 * One row at a time, each channel shaded from top to bottom; the rows within corner of the
	 * top or bottom edge are inset to round the corners.
	 */
	static void fillGradient(int x, int y, int w, int h, int top, int bottom, int corner) {
		for (int row = 0; row < h; row++) {
			int colour = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = (top >> shift) & 0xFF;
				int b = (bottom >> shift) & 0xFF;
				colour |= (a + (b - a) * row / max(1, h - 1)) << shift;
			}
			int d = corner - min(row, h - 1 - row);
			int inset = d > 0 ? corner - (int) Math.sqrt(corner * corner - d * d) : 0;
			setColor(colour);
			fillRect(x + inset, y + row, w - 2 * inset, 1);
		}
	}

	static void setEffect(int id, boolean on) { effects[id] = on; }
	static void applyEffect(int id) { effects[id] = true; }
	static void clearEffect(int id) { effects[id] = false; }
	static void setEffectAlpha(int percent) { effectAlpha = percent; }
}
