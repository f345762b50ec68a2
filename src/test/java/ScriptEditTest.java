/*
 * Tests that ScriptPlayer keeps edits made through its setters: which scripts load and reload, how
 * setter values are stored against a script origin, how hiding follows links, and how a list
 * command fills its item script from column data. Each test builds scripts with TestKit, loads
 * them, then checks either the command state that seekCommand leaves in ScriptPlayer's static
 * fields or pixels of a drawn image. TestKit.up runs before each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class ScriptEditTest {
	private static TestKit.Script rect(TestKit.Script s, int id, int x, int y, int w, int h) {
		return TestKit.rect(s, id, x, y, w, h, TestKit.RED, false);
	}

	private static TestKit.Script button(TestKit.Script s, int id, int x, int y, int target) {
		return s.cmd(12, id, x, y).b(0).s(0).b(1, 0, -1, 0, 1).s(target, 0, 0).b(0, 0, 1, 0);
	}

	/**
	 * With auto false, the marquee in textAndMarqueeSettersTakeEffect is expected to stay still
	 * until setAutoScroll(true).
	 */
	private static TestKit.Script marquee(TestKit.Script s, int id, int x, int y, int w, boolean auto) {
		return s.cmd(18, id, x, y).s(w, 10).b(0).s(1).b(1, 0, 5).s(-5).b(1, auto ? 1 : 0);
	}

	@Before
	public void up() throws Exception {
		TestKit.up();
	}

	@Test
	public void loadParsesScript64OnceAndLoadSpritesKeepsEdits() throws Exception {
		TestKit.Script s = rect(new TestKit.Script(), 0, 5, 5, 10, 10);
		// The pack carries script 64 and script 5, two commands each, yet load is expected to read
		// 64 alone; script 5 arrives only through loadSprites.
		TestKit.pack(64, rect(new TestKit.Script(), 0, 0, 0, 1, 1).cmd(2, 1, 0, 0), 5, s.cmd(3, 1, 50, 50).b(0).s(-1).b(1, 0, 20, 0, 0, 0, 0));
		ScriptPlayer.init(109);
		ScriptPlayer.load("/test.pack", TestKit.sprites, TestKit.fonts);
		assertEquals(2, ScriptPlayer.getCommandCount(64));
		assertEquals("load reads script 64 alone", 0, ScriptPlayer.getCommandCount(5));
		ScriptPlayer.loadSprites(new int[] { 5 }, "/test.pack", TestKit.sprites, TestKit.fonts);
		assertEquals(2, ScriptPlayer.getCommandCount(5));
		// The edits go to the loaded copies, and reloading both must not overwrite them, so an x
		// of 77 survives where the pack has 5.
		ScriptPlayer.setPosX(5, 0, 77);
		ScriptPlayer.setPosX(64, 0, 77);
		ScriptPlayer.load("/test.pack", TestKit.sprites, TestKit.fonts);
		ScriptPlayer.loadSprites(new int[] { 5 }, "/test.pack", TestKit.sprites, TestKit.fonts);
		ScriptPlayer.seekCommand(5, 0);
		assertEquals("loaded scripts are skipped", 77, ScriptPlayer.posX);
		ScriptPlayer.seekCommand(64, 0);
		assertEquals("script 64 is read once", 77, ScriptPlayer.posX);
		// Unloading drops script 5, so the next loadSprites reads its x of 5 from the pack again.
		ScriptPlayer.unloadScripts(new int[] { 5 });
		assertEquals(0, ScriptPlayer.getCommandCount(5));
		ScriptPlayer.loadSprites(new int[] { 5 }, "/test.pack", TestKit.sprites, TestKit.fonts);
		ScriptPlayer.seekCommand(5, 0);
		assertEquals("unloaded: read afresh", 5, ScriptPlayer.posX);
		ScriptPlayer.setString(5, 1, "Hi");
		assertNotNull(TestKit.box(TestKit.draw(5, 0, 0)));
		// After resetStrings command 1 falls back to its text id -1, and the test expects nothing
		// at 52, 57, inside where "Hi" stood at 50, 50.
		ScriptPlayer.resetStrings();
		Image img = TestKit.draw(5, 0, 0);
		assertEquals("the string is dropped: text -1 has none", TestKit.BLACK, TestKit.px(img, 52, 52 + 5));
	}

	@Test
	public void settersWriteBackRelativeToTheScriptOrigin() throws Exception {
		TestKit.Script s = button(new TestKit.Script(), 0, 0, 0, 1);
		s.cmd(3, 1, 0, 0).b(0).s(0).b(1, 0, 20, 0, 0, 0, 0);
		rect(s, 2, 10, 10, 5, 5);
		rect(s, 3, 20, 20, 5, 5);
		TestKit.load(12, s, 53, rect(new TestKit.Script(), 0, 0, 0, 1, 1));
		// The origin becomes x 30, y 40: seekCommand reports the rect stored at 10 as 40, and each
		// setter below stores its value minus the origin.
		ScriptPlayer.setScriptBounds(12, 30, 40);
		assertEquals(40, ScriptPlayer.getScriptEnd(12));
		ScriptPlayer.seekCommand(12, 2);
		assertEquals(40, ScriptPlayer.posX);
		ScriptPlayer.setPosition(12, 2, 100, 110);
		ScriptPlayer.setWidth(12, 2, 33);
		ScriptPlayer.setHeight(12, 2, 44);
		ScriptPlayer.setPosYAll(12, new int[] { 2, 3 }, 7);
		// With the origin back at 0, 0 the stored values show: 100 - 30 = 70 for x and 7 - 40 =
		// -33 for y, while width and height take no offset.
		ScriptPlayer.setScriptBounds(12, 0, 0);
		ScriptPlayer.seekCommand(12, 2);
		assertArrayEquals(new int[] { 70, 7 - 40, 33, 44 }, new int[] { ScriptPlayer.posX, ScriptPlayer.posY, ScriptPlayer.width, ScriptPlayer.height });
		ScriptPlayer.seekCommand(12, 3);
		assertEquals(7 - 40, ScriptPlayer.posY);
		ScriptPlayer.setFrameIndex(12, 0, 2);
		ScriptPlayer.setFlipped(12, 0, true);
		ScriptPlayer.setEnabled(12, 0, false);
		ScriptPlayer.seekCommand(12, 0);
		assertEquals(2, ScriptPlayer.frameIndex);
		assertFalse(ScriptPlayer.enabled);
		assertTrue(ScriptPlayer.isMirrored(12, 0));
		ScriptPlayer.setVisibleRange(12, 2, 3, false);
		ScriptPlayer.setVisibleRange(12, 3, 2, true);
		assertFalse(ScriptPlayer.isMirrored(12, 2) || ScriptPlayer.visible);
		ScriptPlayer.setScriptBounds(46, 12, 0);
		assertEquals(12, ScriptPlayer.getScriptTotal());
		assertTrue(ScriptPlayer.isVisible(0));
		ScriptPlayer.setVisible(53, 0, false);
		assertFalse(ScriptPlayer.isVisible(0));
	}

	@Test
	public void setVisibleFollowsTheLinkAndADanglingLinkIsNone() throws Exception {
		TestKit.Script s = button(new TestKit.Script(), 0, 0, 0, 1);
		s.cmd(3, 1, 0, 0).b(0).s(0).b(1, 0, 20, 0, 0, 0, 0);
		button(s, 2, 0, 0, 99);
		TestKit.load(13, rect(s, 3, 100, 100, 10, 10));
		// Command 0 links to command 1, so hiding 0 is expected to hide 1 as well.
		ScriptPlayer.setVisible(13, 0, false);
		ScriptPlayer.seekCommand(13, 1);
		assertFalse("the linked command too", ScriptPlayer.visible);
		// Command 2 links to 99, which no command has, so hiding it hides only itself; once it is
		// shown again the draw still reaches the red rect at 100, 100.
		ScriptPlayer.setVisible(13, 2, false);
		ScriptPlayer.seekCommand(13, 2);
		assertFalse(ScriptPlayer.visible);
		ScriptPlayer.setVisible(13, 2, true);
		assertEquals("the draw goes on past it", TestKit.RED, TestKit.px(TestKit.draw(13, 0, 0), 105, 105));
	}

	@Test
	public void textAndMarqueeSettersTakeEffect() throws Exception {
		TestKit.Script s = new TestKit.Script();
		// Filler commands take ids 0 to 38 so the marquee gets id 39.
		for (int i = 0; i < 39; i++)
			s.cmd(2, i, 0, 0);
		TestKit.load(14, new TestKit.Script().cmd(3, 0, 0, 0).b(0).s(-1).b(1, 0, 20, 0, 0, 0, 0), 18, marquee(s, 39, 100, 100, 30, false));
		javax.microedition.lcdui.Font system = javax.microedition.lcdui.Font.getDefaultFont();
		ScriptPlayer.setString(14, 0, "Hi");
		int[] r = TestKit.box(TestKit.draw(14, 0, 0));
		// The drawn box must fit the system font's width of "Hi"; after setTextId it is expected
		// to be over 20 pixels wider, so the string no longer stands in for the text.
		assertTrue(r[2] - r[0] <= system.stringWidth("Hi"));
		ScriptPlayer.setTextId(14, 0, 0);
		r = TestKit.box(TestKit.draw(14, 0, 0));
		assertTrue("setTextId drops the string", r[2] - r[0] > system.stringWidth("Hi") + 20);
		// Two draws with auto scroll off leave the left edge in place; after setAutoScroll(true),
		// one unmeasured draw and one measured draw are expected to move it 10 pixels left.
		int still = TestKit.box(TestKit.draw(18, 0, 0))[0];
		assertEquals(still, TestKit.box(TestKit.draw(18, 0, 0))[0]);
		ScriptPlayer.setAutoScroll(true);
		TestKit.draw(18, 0, 0);
		assertEquals("setAutoScroll starts it", still - 10, TestKit.box(TestKit.draw(18, 0, 0))[0]);
	}

	@Test
	public void listDrawsItemsWithColumnsCursorHoverAndFilter() throws Exception {
		TestKit.Script item = new TestKit.Script().cmd(1, 0, 0, 0).s(40, 30);
		rect(item, 1, 0, 0, 10, 10);
		button(item, 2, 20, 0, -1);
		marquee(item, 3, 0, 20, 30, true);
		// Script 10 holds a 120 by 60 list and script 11 the 40 by 30 item with a rect, command 2
		// and a marquee.
		TestKit.load(10, new TestKit.Script().cmd(15, 0, 0, 0).s(120, 60), 11, item);
		ScriptPlayer.queueSprite(10, 0, 11, 2, 0, false);
		// Page sizes follow from those sizes: 60 / 30 = 2 rows when vertical, and 120 / 40 = 3
		// cells a row for the horizontal startScroll.
		assertEquals("vertical: rows a page", 2, ScriptPlayer.pageSize);
		ScriptPlayer.startScroll(10, 0, 11, 2, null, 0, true, false);
		assertEquals("horizontal: cells a row", 3, ScriptPlayer.pageSize);
		short[] widths = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		short[] offsets = new short[10];
		java.util.Arrays.fill(offsets, (short) -5);
		// One value per item: ten for field 3 of command 1 and ten marquee offsets of -5 for field
		// 13 of command 3. Ten items at 3 a row make 4 rows of 30, that is 120 pixels, and 60 -
		// 120 gives the scroll limit of -60.
		ScriptPlayer.addData(1, 3, widths);
		ScriptPlayer.addData(3, 13, offsets);
		assertEquals("four rows of 30 in a 60 box", -60, ScriptPlayer.scrollMax);
		ScriptPlayer.focusIndex = 1;
		ScriptPlayer.hoverIndex = 4;
		ScriptPlayer.cursorIndex = 2;
		// Item 1 spans x 40 to 80 of row 0 and item 4 the same of row 1, so 65, 5 and 65, 35 fall
		// on their command 2; item 3 opens row 1, where its rect of width 4 covers x 3 but not x
		// 4.
		Image img = TestKit.draw(10, 0, 0);
		assertEquals("cursor on the focused item", TestKit.RED, TestKit.px(img, 65, 5));
		assertEquals("not on the others", TestKit.BLACK, TestKit.px(img, 25, 5));
		assertEquals("hovered: drawn reversed", TestKit.YELLOW, TestKit.px(img, 65, 35));
		assertEquals("column width 4 on item 3", TestKit.RED, TestKit.px(img, 3, 35));
		assertEquals(TestKit.BLACK, TestKit.px(img, 4, 35));
		ScriptPlayer.seekCommand(11, 1);
		// The item command keeps the last width written, 9 from item 8, because item 9 (width 10)
		// is not drawn.
		assertEquals("item 9 lies outside: not updated", 9, ScriptPlayer.width);
		// The draw writes each item's marquee offset back into the caller's own array: item 0
		// moves from -5 to -15 while item 9, not drawn, keeps -5.
		assertSame(offsets, ScriptPlayer.getData(3, 13));
		assertEquals("each item keeps its marquee", -15, offsets[0]);
		assertEquals(-5, offsets[9]);

		// The filter gives item 1 a 0, and such an item is expected to get no cursor and to be
		// unselectable.
		ScriptPlayer.startScroll(10, 0, 11, 2, new short[] { 1, 0, 1 }, 0, true, false);
		ScriptPlayer.addData(1, 3, widths);
		ScriptPlayer.focusIndex = 1;
		assertEquals("filtered out: no cursor", TestKit.BLACK, TestKit.px(TestKit.draw(10, 0, 0), 65, 5));
		assertTrue(ScriptPlayer.isSelectable(0) && !ScriptPlayer.isSelectable(1));
		// With every column cleared, the list is expected to draw nothing.
		ScriptPlayer.clearData();
		assertNull(ScriptPlayer.getData(1, 3));
		assertNull(TestKit.box(TestKit.draw(10, 0, 0)));
	}

	@Test
	public void listColumnsOfEachTypeSetTheirItemCommand() throws Exception {
		TestKit.Script item = button(new TestKit.Script().cmd(1, 0, 0, 0).s(40, 30), 1, 0, 0, -1);
		rect(item, 2, 0, 0, 10, 10);
		marquee(item, 3, 0, 20, 30, true).cmd(3, 4, 0, 0).b(0).s(-1).b(1, 0, 20, 0, 0, 0, 0);
		TestKit.load(10, new TestKit.Script().cmd(15, 0, 0, 0).s(120, 60), 11, item);
		ScriptPlayer.startScroll(10, 0, 11, -1, null, 0, true, false);
		// Each row is command, field, value: the assertions read fields 0 and 1 as frame and
		// animation of command 1, 15 and 16 as its x and y, 3 and 4 as width and height of command
		// 2, and 14 as the scroll step of command 3.
		int[][] columns = { { 1, 0, 2 }, { 1, 1, 0 }, { 4, 2, 0 }, { 2, 3, 33 }, { 2, 4, 44 }, { 1, 5, 1 }, { 1, 7, 1 },
				{ 1, 8, 1 }, { 1, 9, 0 }, { 1, 10, 2 }, { 1, 11, 0 }, { 1, 12, 50 }, { 3, 13, -5 }, { 3, 14, 7 }, { 1, 15, 3 }, { 1, 16, 4 } };
		for (int[] column : columns)
			ScriptPlayer.addData(column[0], column[1], new short[] { (short) column[2] });
		ScriptPlayer.addData(4, 6, new String[] { "Hi" });
		TestKit.draw(10, 0, 0);
		ScriptPlayer.seekCommand(11, 1);
		assertArrayEquals(new int[] { 2, 0, 3, 4 }, new int[] { ScriptPlayer.frameIndex, ScriptPlayer.animId, ScriptPlayer.posX, ScriptPlayer.posY });
		assertTrue(ScriptPlayer.visible && ScriptPlayer.reversed && !ScriptPlayer.enabled);
		ScriptPlayer.seekCommand(11, 2);
		assertEquals(33, ScriptPlayer.width);
		assertEquals(44, ScriptPlayer.height);
		ScriptPlayer.seekCommand(11, 3);
		assertEquals(7, ScriptPlayer.scrollStep);
	}
}
