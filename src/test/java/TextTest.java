/*
 * Draws text, wrapped boxes (opcode 4) and marquees (opcode 18) from scripts loaded once before
 * each test. It measures the results with TestKit.box, the bounding box of non-black pixels. The
 * text uses the device's default font, so widths and line heights are taken from it at run time,
 * and comparisons allow three pixels of slack. Tests change anchors, strings, visibility, language
 * and pointer state through ScriptPlayer and Engine.canvas, and restore the global ones in finally
 * blocks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class TextTest {
	private javax.microedition.lcdui.Font SYSTEM;
	private int LINE;

	private static TestKit.Script text(TestKit.Script s, int id, int x, int y, int textId, int anchor) {
		// Opcode 3: the text id as a short, then a 1, a 1 and the anchor among the trailing bytes.
		return s.cmd(3, id, x, y).b(0).s(textId).b(1, 1, anchor, 0, 0, 1, 0);
	}

	private static TestKit.Script box(TestKit.Script s, int id, int x, int y, int w, int h, int maxWidth, int anchor, int wrapMode) {
		// Opcode 4: width and height, a maxWidth byte, a -1 short, the anchor, and near the end
		// the wrapMode byte.
		return s.cmd(4, id, x, y).s(w, h).b(maxWidth, 0).s(-1).b(1, 0, anchor, 0, 0, 1, 0).s(0, -1, -1).b(wrapMode, 1);
	}

	private static TestKit.Script marquee(int textId, int step, int offset, boolean bounce, boolean auto) {
		// Opcode 18: a 200 by 20 marquee at 100, 100 with step, starting offset, bounce and
		// autoScroll.
		return new TestKit.Script().cmd(18, 0, 100, 100).s(200, 20).b(0).s(textId).b(1, 0, step).s(offset).b(bounce ? 1 : 0, auto ? 1 : 0);
	}

	private static void near(String what, int expected, int actual) {
		assertTrue(what + ": " + actual + " for " + expected, Math.abs(expected - actual) <= 3);
	}

	@Before
	public void up() throws Exception {
		TestKit.up();
		SYSTEM = javax.microedition.lcdui.Font.getDefaultFont();
		LINE = SYSTEM.getHeight();
		TestKit.Script wrapped = new TestKit.Script();
		box(wrapped, 0, 10, 10, 100, 200, -1, 4 | 16, 0);
		box(wrapped, 1, 10, 10, 300, 200, 40, 4 | 16, 0);
		// A height of 2 * LINE + 4 leaves room for only two lines of the three-line strings set
		// below.
		TestKit.Script fitted = box(new TestKit.Script(), 0, 10, 10, 300, 2 * LINE + 4, -1, 4 | 16, 0);
		box(fitted, 1, 10, 100, 300, 2 * LINE + 4, -1, 4 | 16, 1);
		TestKit.load(1, text(new TestKit.Script(), 0, 10, 10, 0, 4 | 16), 2, text(new TestKit.Script(), 0, 200, 120, 99, 3),
				3, wrapped, 4, fitted, 20, marquee(0, 5, -100, false, false), 21, marquee(1, 5, -50, true, true),
				22, marquee(1, 4, 8, false, true), 23, marquee(1, 4, -100, false, false));
	}

	@Test
	public void textCommandsDrawThePackTextInTheChosenPalette() throws Exception {
		Image img = TestKit.draw(1, 0, 0);
		int[] r = TestKit.box(img);
		near("left", 10, r[0]);
		near("width", SYSTEM.stringWidth("Script Player"), r[2] - r[0]);
		boolean yellow = false;
		for (int x = r[0]; x <= r[2]; x++)
			yellow |= TestKit.px(img, x, (r[1] + r[3]) / 2) == 0xFFFFE060;
		assertTrue("useSecondary picks paletteB", yellow);
		r = TestKit.box(TestKit.draw(2, 0, 0));
		near("a missing text shows \"null\"", SYSTEM.stringWidth("null"), r[2] - r[0]);
	}

	@Test
	public void anchorsPlaceTheTextThemselves() throws Exception {
		int[] r = TestKit.box(TestKit.draw(2, 0, 0));
		near("hcenter", 200, (r[0] + r[2]) / 2);
		near("vcenter", 120 - LINE / 2, r[1] - 2);
		ScriptPlayer.setBlendFlags(2, 0, Graphics.HCENTER);
		r = TestKit.box(TestKit.draw(2, 0, 0));
		near("lone hcenter", 200, (r[0] + r[2]) / 2);
		// With no vertical bit, the top of the text lies between 120 and half a line below it.
		assertTrue("a missing vertical bit means top", r[1] >= 120 && r[1] < 120 + LINE / 2);
		ScriptPlayer.setBlendFlags(2, 0, Graphics.RIGHT | Graphics.BOTTOM);
		r = TestKit.box(TestKit.draw(2, 0, 0));
		near("right", 200, r[2]);
		assertTrue("bottom", r[3] < 120 && r[3] > 120 - LINE / 2);
	}

	@Test
	public void boxesWrapWordsFitLinesAndTurnRightForLanguage17() throws Exception {
		String words = "one two three four five six seven eight nine ten";
		ScriptPlayer.setString(3, 0, words);
		ScriptPlayer.setString(3, 1, words);
		ScriptPlayer.setVisible(3, 1, false);
		int[] r = TestKit.box(TestKit.draw(3, 0, 0));
		assertTrue("wrapped to the width", r[2] - r[0] <= 100 && r[3] - r[1] > 2 * LINE);
		ScriptPlayer.setVisible(3, 0, false);
		ScriptPlayer.setVisible(3, 1, true);
		r = TestKit.box(TestKit.draw(3, 0, 0));
		// A maxWidth of 40 caps the lines near the width of the longest word, "three".
		assertTrue("capped by maxWidth", r[2] - r[0] <= SYSTEM.stringWidth("three") + 2 && r[2] - r[0] < 60);

		ScriptPlayer.setString(4, 0, "WWWWWWWWWW\ni\ni");
		ScriptPlayer.setString(4, 1, "WWWWWWWWWW\ni\ni");
		Image img = TestKit.draw(4, 0, 0);
		// The first box keeps the wide first line, so a pixel well inside the row of Ws is lit.
		assertNotEquals("wrapMode 0 keeps the first lines", TestKit.BLACK, TestKit.px(img, 12 + SYSTEM.stringWidth("WWWWWWWW"), 10 + LINE / 2));
		// The new Graphics draws in black, so this blanks the first box and leaves only the second
		// box, at y 100.
		img.getGraphics().fillRect(0, 0, 400, 90);
		int[] last = TestKit.box(img);
		// What is left is narrow and taller than one line: the two "i" lines, not the Ws.
		assertTrue("any other keeps the last", last[2] - last[0] < 10 && last[3] - last[1] > LINE);

		GameCore.language = 17;
		try {
			r = TestKit.box(TestKit.draw(4, 0, 0));
		} finally {
			GameCore.language = 0;
		}
		// The box starts at 10 and is 300 wide, so its right edge is near 308.
		near("language 17 anchors right", 10 - 2 + 300, r[2]);
	}

	@Test
	public void marqueesCentreScrollFollowTheDragAndSwing() throws Exception {
		int[] r = TestKit.box(TestKit.draw(20, 0, 0));
		// The text fits inside 200, so it is centred on 100 + 200 / 2.
		near("fits: centred", 200, (r[0] + r[2]) / 2);
		near("no autoScroll: stays", 200, TestKit.box(TestKit.draw(23, 0, 0))[0]);
		near("no autoScroll: stays", 200, TestKit.box(TestKit.draw(23, 0, 0))[0]);
		near("bounce", 250, TestKit.box(TestKit.draw(21, 0, 0))[0]);
		near("bounce moves twice the step while within half the box", 240, TestKit.box(TestKit.draw(21, 0, 0))[0]);
		// Dragging 20 pixels to the right within the marquee moves the text by that much between
		// draws.
		Engine.canvas.pointerPressed(150, 110);
		Engine.canvas.pointerDragged(170, 110);
		try {
			near("then follows the drag", 230, TestKit.box(TestKit.draw(21, 0, 0))[0]);
			near("then follows the drag", 250, TestKit.box(TestKit.draw(21, 0, 0))[0]);
		} finally {
			Engine.canvas.pointerReleased(170, 110);
		}
		TestKit.draw(22, 0, 0);
		// After two draws with step 4 from offset 8, the text is expected at 104.
		near("ping-pong", 100 + 16 / 4, TestKit.box(TestKit.draw(22, 0, 0))[0]);
		ScriptPlayer.seekCommand(22, 0);
		assertEquals("turns back at 16", -4, ScriptPlayer.scrollStep);
	}

	@Test
	public void drawTextAndDrawTextLineUseTheLoadedFonts() throws Exception {
		Image img = TestKit.draw(20, 0, 0);
		// Blanks the marquee's pixels, then points MathUtil.currentGraphics at this image for the
		// direct draw calls.
		img.getGraphics().fillRect(0, 0, 400, 240);
		MathUtil.currentGraphics = img.getGraphics();
		ScriptPlayer.drawText(0, "Hi", 50, 50, Graphics.LEFT | Graphics.TOP);
		short[] lines = TestKit.fonts[0].splitLines("ab\nlonger", 400, false);
		ScriptPlayer.drawTextLine(0, "ab\nlonger", lines, 100);
		int[] r = TestKit.box(img);
		near("drawText at its anchor", 50, r[0]);
		// Blanks the "Hi" near y 50, so only drawTextLine's output from y 100 is measured.
		img.getGraphics().fillRect(0, 0, 400, 90);
		r = TestKit.box(img);
		near("drawTextLine centred on 200", 200, (r[0] + r[2]) / 2);
		assertTrue("both lines from y", r[1] >= 100 && r[3] - r[1] > LINE);
	}
}
