/*
 * Tests how ScriptPlayer draws shape, clip and nested-script commands, and how the canvas paints
 * with and without a back-buffer surface, by reading pixels of the drawn images. Scripts are built
 * with TestKit and drawn with TestKit.draw, while the paint helper goes through Engine.canvas the
 * way a tick does. Engine.running and GameCore.useBackBuffer are set back in finally blocks, so
 * later tests see the defaults.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class ShapeTest {
	private static TestKit.Script clip(int flags) {
		// Command 10 clips to 40 by 40 at 20, 20, taking bit 1 and bit 0 of flags as its two
		// bytes; the red rect over the whole 400 by 240 then shows where the clip held.
		TestKit.Script s = new TestKit.Script().cmd(10, 0, 20, 20).s(40, 40).b(flags >> 1, flags & 1);
		return TestKit.rect(s, 1, 0, 0, 400, 240, TestKit.RED, false);
	}

	@Before
	public void up() throws Exception {
		TestKit.up();
	}

	@Test
	public void shapeCommandsDrawOpaqueFillsGradientTriangleLinesAndArc() throws Exception {
		TestKit.Script s = new TestKit.Script();
		TestKit.rect(s, 0, 10, 10, 20, 20, TestKit.RED, false);
		// Alpha 0x80 is not opaque, and this rect is expected not to be drawn; with true the next
		// draws only its outline, so 70, 20 is green and 80, 20 black.
		TestKit.rect(s, 1, 40, 10, 20, 20, 0x80E00000, false);
		TestKit.rect(s, 2, 70, 10, 20, 20, TestKit.GREEN, true);
		// Expected: red on the top row 10 and blue on the bottom row 49 of the 40 high gradient,
		// with the corner at 100, 10 rounded off.
		s.cmd(6, 3, 100, 10).b(1).s(20, 40).c(TestKit.RED).c(TestKit.BLUE).b(0, 0);
		s.cmd(8, 4, 0, 0).s(130, 10, 170, 10, 130, 50, 0xFF, 0, 0xE0, 0, 1);
		// A 5 pixel line along y 20 is expected to cover y 18 to 22 and stop before 23.
		s.cmd(9, 5, 0, 0).s(180, 20, 220, 20).c(TestKit.BLUE).b(5, 0, 1);
		s.cmd(13, 6, 230, 10).s(40, 40).b(0, 0xE0, 0).s(0, 360).b(1);
		s.cmd(16, 7, 0, 0).s(280, 30, 320, 30).c(TestKit.RED).b(4).c(TestKit.GREEN).c(TestKit.BLUE).b(10, 0, 1);
		s.cmd(16, 8, 0, 0).s(280, 60, 320, 60).c(TestKit.RED).b(0).c(TestKit.GREEN).c(TestKit.BLUE).b(1, 0, 1);
		TestKit.load(1, s);
		Image img = TestKit.draw(1, 0, 0);
		assertEquals(TestKit.RED, TestKit.px(img, 20, 20));
		assertEquals("not opaque: not drawn", TestKit.BLACK, TestKit.px(img, 50, 20));
		assertEquals("dashed: outline", TestKit.GREEN, TestKit.px(img, 70, 20));
		assertEquals(TestKit.BLACK, TestKit.px(img, 80, 20));
		assertEquals("gradient top", TestKit.RED, TestKit.px(img, 110, 10));
		assertEquals("gradient bottom", TestKit.BLUE, TestKit.px(img, 110, 49));
		assertEquals("rounded corner", TestKit.BLACK, TestKit.px(img, 100, 10));
		assertEquals("triangle", TestKit.GREEN, TestKit.px(img, 135, 15));
		assertEquals(TestKit.BLACK, TestKit.px(img, 165, 45));
		assertEquals("5 pixels thick", TestKit.BLUE, TestKit.px(img, 200, 22));
		assertEquals(TestKit.BLUE, TestKit.px(img, 200, 18));
		assertEquals(TestKit.BLACK, TestKit.px(img, 200, 23));
		assertEquals("arc", TestKit.GREEN, TestKit.px(img, 250, 30));
		assertEquals("shaded edge", TestKit.BLUE, TestKit.px(img, 300, 25));
		assertEquals("shaded line's middle", TestKit.RED, TestKit.px(img, 300, 30));
		assertEquals("one line, no shade", TestKit.RED, TestKit.px(img, 300, 60));
	}

	@Test
	public void clipCommandFlagsAndTheClipRestoredAfterTheScript() throws Exception {
		TestKit.Script missingSprite = new TestKit.Script().cmd(12, 0, 0, 0).b(9).s(0).b(1, 0, -1, 0, -1).s(-1, 0, 0).b(0, 0, 1, 0);
		TestKit.load(2, clip(3), 3, clip(1), 4, clip(2), 5, clip(0), 6, missingSprite);
		// clip(3) drawn at x 100 clips to its box moved by that offset, x 120 to 160, so 130 is
		// red and 300, 200 black; after the script the clip is back to the full width of 400.
		Image img = TestKit.draw(2, 100, 0);
		assertEquals("both: the command's box", TestKit.RED, TestKit.px(img, 130, 30));
		assertEquals(TestKit.BLACK, TestKit.px(img, 300, 200));
		assertEquals("restored", 400, MathUtil.currentGraphics.getClipWidth());
		// clip(1) drawn at x 30 is expected to clip to the stored x 20 to 60 without the offset,
		// so 40 is red and 70 black.
		img = TestKit.draw(3, 30, 0);
		assertEquals("inner: the stored box, no offset", TestKit.RED, TestKit.px(img, 40, 30));
		assertEquals(TestKit.BLACK, TestKit.px(img, 70, 30));
		for (int script = 4; script <= 5; script++)
			assertEquals("one flag or none: no lasting clip", TestKit.RED, TestKit.px(TestKit.draw(script, 100, 0), 300, 200));
		// The current graphics must still be this same object after drawing the script whose
		// command fails.
		Graphics current = Image.createImage(1, 1).getGraphics();
		MathUtil.currentGraphics = current;
		ScriptPlayer.drawScript(img.getGraphics(), 6, 0, 0);
		assertSame("a failing command: the current graphics as it was", current, MathUtil.currentGraphics);
	}

	@Test
	public void nestedScriptDrawsAtTheCommandAndTheOuterGoesOn() throws Exception {
		TestKit.Script outer = new TestKit.Script().cmd(7, 0, 100, 50).s(1, 7);
		TestKit.rect(outer, 1, 0, 0, 400, 20, TestKit.GREEN, false);
		TestKit.Script inner = new TestKit.Script().cmd(10, 0, 0, 0).s(30, 30).b(1, 1);
		// Outer command 7 at 100, 50 draws script 7, whose own 30 by 30 clip holds the red rect to
		// x 100 to 130; the green bar after it is drawn across, unclipped.
		TestKit.load(6, outer, 7, TestKit.rect(inner, 1, 0, 0, 100, 100, TestKit.RED, false));
		Image img = TestKit.draw(6, 0, 0);
		assertEquals(TestKit.RED, TestKit.px(img, 110, 60));
		assertEquals("the nested clip", TestKit.BLACK, TestKit.px(img, 140, 60));
		assertEquals(TestKit.BLACK, TestKit.px(img, 10, 60));
		assertEquals("after it, unclipped", TestKit.GREEN, TestKit.px(img, 300, 10));
	}

	/**
	 * Script 64 painted by the game canvas, as a tick does.
	 */
	private static Image paint() {
		Image img = Image.createImage(400, 240);
		// MathUtil.paint returns at once unless running is set, and finally clears it so that no
		// other paint draws.
		Engine.running = true;
		try {
			Engine.canvas.paint(img.getGraphics());
		} finally {
			Engine.running = false;
		}
		return img;
	}

	@Test
	public void backBufferRedrawsOnlyThePendingRegionsBeforeTheLoop() throws Exception {
		TestKit.Script s = TestKit.rect(new TestKit.Script(), 0, 0, 0, 400, 240, TestKit.BLUE, false);
		// Command 12 with id 1 at 20, 20 comes before command 11, which the messages call the
		// loop, and the one with id 3 at 60, 20 after it; only the first is expected in the
		// surface.
		s.cmd(12, 1, 20, 20).b(0).s(0).b(1, 0, -1, 0, -1).s(-1, 0, 0).b(0, 0, 1, 1);
		s.cmd(0, 4, 100, 20).b(0).s(0).b(1, 0, -1, 0, -1, 100);
		s.cmd(11, 2, 0, 0).b(1);
		s.cmd(12, 3, 60, 20).b(0).s(0).b(1, 0, -1, 0, -1).s(-1, 0, 0).b(0, 0, 1, 0);
		TestKit.load(64, s);
		ImageWrapper surface = ImageWrapper.createBlank(400, 240);
		try {
			ScriptPlayer.setSurface(surface);
			// With no pending region, the first paint is expected to draw the command with id 4 at
			// 100, 20 into the surface.
			paint();
			assertEquals("no region: a static sprite before the loop into the surface", TestKit.RED, TestKit.px(surface.image, 105, 25));
			ScriptPlayer.resetClip();
			Image img = paint();
			assertEquals(TestKit.BLUE, TestKit.px(img, 5, 5));
			assertEquals(TestKit.RED, TestKit.px(img, 25, 25));
			assertEquals("after the loop", TestKit.RED, TestKit.px(img, 65, 25));
			assertEquals("into the surface", TestKit.RED, TestKit.px(surface.image, 25, 25));
			assertEquals("not into the surface", TestKit.BLUE, TestKit.px(surface.image, 65, 25));
			Graphics g = surface.image.getGraphics();
			g.setColor(0xE0E000);
			g.fillRect(0, 0, 400, 240);
			// After a yellow fill and with no region pending, the surface is shown as it is.
			assertEquals("no region: the surface as it is", TestKit.YELLOW, TestKit.px(paint(), 5, 5));
			// updateFrame marks command 1 of script 64, so the next paint redraws that region
			// alone: green there, yellow elsewhere.
			ScriptPlayer.updateFrame(64, 1, true);
			img = paint();
			assertEquals("the region redrawn", TestKit.GREEN, TestKit.px(img, 25, 25));
			assertEquals("just it", TestKit.YELLOW, TestKit.px(img, 5, 5));
			ScriptPlayer.setSurface(null);
			// Without the back buffer, paint calls drawScript straight onto the screen image.
			GameCore.useBackBuffer = false;
			img = paint();
			assertEquals("without: straight to the screen", TestKit.BLUE, TestKit.px(img, 5, 5));
			assertEquals(TestKit.RED, TestKit.px(img, 65, 25));
		} finally {
			GameCore.useBackBuffer = true;
		}
	}

	@Test
	public void imagesFromRgbAreOpaqueUnlessAlphaIsProcessed() throws Exception {
		Image img = TestKit.draw(99, 0, 0);
		Graphics g = img.getGraphics();
		// Anchor 20 is Graphics.TOP | Graphics.LEFT. Without processed alpha the 0x80 red is drawn
		// opaque; with it, red is expected at about half strength, between 0x70 and 0x90.
		g.drawImage(ImageWrapper.createFromRgb(new int[] { 0x80FF0000 }, 1, 1, false).image, 0, 0, 20);
		g.drawImage(ImageWrapper.createFromRgb(new int[] { 0x80FF0000 }, 1, 1, true).image, 1, 0, 20);
		assertEquals(0xFFFF0000, TestKit.px(img, 0, 0));
		int red = TestKit.px(img, 1, 0) >> 16 & 0xFF;
		assertTrue("translucent: " + red, red > 0x70 && red < 0x90);
		assertEquals("blank is white", TestKit.WHITE, TestKit.px(ImageWrapper.createBlank(2, 2).image, 1, 1));
	}
}
