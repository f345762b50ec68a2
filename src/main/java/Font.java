import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a text font. A sprite draws frames of modules cut from an indexed image in one of
 * its palettes; a text font has palettes only and draws the MIDP system font in colour 0 of the
 * current palette.
 */
final class Font {
	/**
	 * Width of the last string measureText was given.
	 */
	static int textWidth;
	private static int sharedBuffer[];
	private static final javax.microedition.lcdui.Font SYSTEM = javax.microedition.lcdui.Font.getDefaultFont();
	private int palettes[][];
	private ImageWrapper images[];
	private int palette;
	private int transform = -1;
	private int maxWidth = -1;
	private int width;
	private int height;
	private byte pixels[];
	/**
	 * x, y, w, h of each module in the image.
	 */
	private int modules[];
	/**
	 * x, y, w, h of each frame's own box.
	 */
	private int frameBoxes[];
	/**
	 * Per frame: module, dx, dy of each part.
	 */
	private int frameParts[][];
	byte animFrames[][];
	byte animTicks[][];

	/**
	 * Reads one sprite or font entry of a pack (its format is in the README).
	 */
	Font(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		palettes = new int[in.readUnsignedByte()][in.readUnsignedByte()];
		images = new ImageWrapper[palettes.length];
		for (int p = 0; p < palettes.length; p++)
			for (int c = 0; c < palettes[p].length; c++)
				palettes[p][c] = in.readInt();
		if (in.available() == 0)
			return;
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
		pixels = new byte[width * height];
		in.readFully(pixels);
		modules = new int[in.readUnsignedByte() * 4];
		for (int i = 0; i < modules.length; i++)
			modules[i] = in.readUnsignedShort();
		frameParts = new int[in.readUnsignedByte()][];
		frameBoxes = new int[frameParts.length * 4];
		for (int f = 0; f < frameParts.length; f++) {
			frameBoxes[f * 4] = in.readShort();
			frameBoxes[f * 4 + 1] = in.readShort();
			frameBoxes[f * 4 + 2] = in.readUnsignedShort();
			frameBoxes[f * 4 + 3] = in.readUnsignedShort();
			frameParts[f] = new int[in.readUnsignedByte() * 3];
			for (int i = 0; i < frameParts[f].length; i += 3) {
				frameParts[f][i] = in.readUnsignedByte();
				frameParts[f][i + 1] = in.readShort();
				frameParts[f][i + 2] = in.readShort();
			}
		}
		animFrames = new byte[in.readUnsignedByte()][];
		animTicks = new byte[animFrames.length][];
		for (int a = 0; a < animFrames.length; a++) {
			animFrames[a] = new byte[in.readUnsignedByte()];
			animTicks[a] = new byte[animFrames[a].length];
			for (int i = 0; i < animFrames[a].length; i++) {
				animFrames[a][i] = in.readByte();
				animTicks[a][i] = in.readByte();
			}
		}
	}

	/**
	 * The scratch buffer that parseScript fills, one int a command. buf is not read.
	 */
	static int[] getSharedBuffer(int[] buf) {
		if (sharedBuffer == null)
			sharedBuffer = new int[4096];
		return sharedBuffer;
	}

	void setPalette(int p) { palette = p; }

	/**
	 * A javax.microedition.lcdui.game.Sprite TRANS_ value, or -1 for none.
	 */
	void setTransform(int t) { transform = t; }

	int getModuleCount(int frame) { return frameParts[frame].length / 3; }
	int getFrameX(int frame) { return frameBoxes[frame * 4]; }
	int getFrameY(int frame) { return frameBoxes[frame * 4 + 1]; }
	int getFrameWidth(int frame) { return frameBoxes[frame * 4 + 2]; }
	int getFrameHeight(int frame) { return frameBoxes[frame * 4 + 3]; }

	/**
	 * Fills r with the left, top, right and bottom of the frame's modules, offset by x and y. No
	 * flag is read.
	 */
	void getFrameRect(int[] r, int frame, int x, int y, int flags) {
		int[] parts = frameParts[frame];
		r[0] = r[1] = Integer.MAX_VALUE;
		r[2] = r[3] = Integer.MIN_VALUE;
		for (int i = 0; i < parts.length; i += 3) {
			int left = x + parts[i + 1];
			int top = y + parts[i + 2];
			r[0] = MathUtil.min(r[0], left);
			r[1] = MathUtil.min(r[1], top);
			r[2] = MathUtil.max(r[2], left + modules[parts[i] * 4 + 2]);
			r[3] = MathUtil.max(r[3], top + modules[parts[i] * 4 + 3]);
		}
	}

	/**
	 * Draws the frame's modules with the current palette and transform, translucent under effect
	 * 18 and greyed under effect 9. No flag is read.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		ImageWrapper img = getImage();
		int t = transform < 0 ? 0 : transform;
		int[] parts = frameParts[frame];
		for (int i = 0; i < parts.length; i += 3) {
			int m = parts[i] * 4;
			int dx = parts[i + 1];
			int dy = parts[i + 2];
			int w = modules[m + 2];
			int h = modules[m + 3];
			// Transforms 4 to 7 swap the axes; then 2, 3, 5, 7 mirror x and 1, 3, 6, 7 mirror y.
			if (t >= 4) {
				dx = parts[i + 2];
				dy = parts[i + 1];
				w = modules[m + 3];
				h = modules[m + 2];
			}
			if ((0xAC >> t & 1) != 0)
				dx = -dx - w;
			if ((0xCA >> t & 1) != 0)
				dy = -dy - h;
			g.drawRegion(img.image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3], t, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private ImageWrapper getImage() {
		int[] colours = palettes[palette];
		boolean grey = MathUtil.effects[9];
		boolean translucent = MathUtil.effects[18];
		if (!grey && !translucent) {
			if (images[palette] == null)
				images[palette] = createImage(colours);
			return images[palette];
		}
		int[] changed = new int[colours.length];
		for (int i = 0; i < colours.length; i++) {
			int argb = colours[i];
			if (grey) {
				int level = (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
				argb = (argb & 0xFF000000) | level * 0x010101;
			}
			if (translucent)
				argb = ((argb >>> 24) * MathUtil.effectAlpha / 100) << 24 | (argb & 0xFFFFFF);
			changed[i] = argb;
		}
		return createImage(changed);
	}

	private ImageWrapper createImage(int[] colours) {
		int[] rgb = new int[pixels.length];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = colours[pixels[i] & 0xFF];
		return ImageWrapper.createFromRgb(rgb, width, height, true);
	}

	void measureText(String s) { textWidth = SYSTEM.stringWidth(s); }
	int getLineHeight() { return SYSTEM.getHeight(); }
	int getLineSpacing() { return 2; }
	void setMaxWidth(int w) { maxWidth = w; }
	void resetMaxWidth() { maxWidth = -1; }

	/**
	 * Offset that places a span of size by the anchor: back by half for the centre bit, by all of
	 * it for the end bit, none otherwise.
	 */
	private static int anchorShift(int anchor, int centre, int end, int size) {
		return (anchor & centre) != 0 ? -(size >> 1) : (anchor & end) != 0 ? -size : 0;
	}

	/**
	 * Places the text itself by the Graphics anchor bits, a missing bit meaning left or top.
	 */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(SYSTEM);
		g.setColor(palettes[palette][0] & 0xFFFFFF);
		x += anchorShift(anchor, Graphics.HCENTER, Graphics.RIGHT, SYSTEM.stringWidth(s));
		y += anchorShift(anchor, Graphics.VCENTER, Graphics.BOTTOM, SYSTEM.getHeight());
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Gives the line count, then the start and end of each line. Lines break at '\n' and, with
	 * wrap, between words so that each fits the width, capped by setMaxWidth; a word too wide for
	 * it stands alone.
	 */
	short[] splitLines(String s, int width, boolean wrap) {
		if (maxWidth >= 0)
			width = MathUtil.min(width, maxWidth);
		short[] lines = new short[2 * s.length() + 3];
		for (int from = 0; from <= s.length(); ) {
			int end = s.indexOf('\n', from);
			if (end < 0)
				end = s.length();
			int cut = end;
			if (wrap) {
				for (cut = from; cut < end; ) {
					int space = s.indexOf(' ', cut + 1);
					if (space < 0 || space > end)
						space = end;
					if (cut > from && SYSTEM.substringWidth(s, from, space - from) > width)
						break;
					cut = space;
				}
			}
			lines[1 + 2 * lines[0]] = (short) from;
			lines[2 + 2 * lines[0]++] = (short) cut;
			from = cut + 1;
		}
		return lines;
	}

	/**
	 * Draws count lines from first (-1: all), spacing pixels apart (-1: getLineSpacing()), the
	 * block placed by the anchor bits.
	 */
	void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int spacing) {
		if (spacing == -1)
			spacing = getLineSpacing();
		if (count == -1 || count > lines[0] - first)
			count = lines[0] - first;
		y += anchorShift(anchor, Graphics.VCENTER, Graphics.BOTTOM, count * getLineHeight() + (count - 1) * spacing);
		for (int i = 0; i < count; i++) {
			String line = s.substring(lines[1 + 2 * (first + i)], lines[2 + 2 * (first + i)]);
			drawString(g, line, x, y + i * (getLineHeight() + spacing), anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
		}
	}
}
