/*
 * Builds small scripts of sprite commands (opcode 0) and button commands (opcodes 12 and 17) with
 * TestKit.Script, loads them, draws them on a black image and checks single pixels against the
 * colours of TestKit's test sprite. Animation state sits in ScriptPlayer and survives from one
 * draw to the next. Each draw advances it, so two draws of the same script can show two different
 * frames. Calls such as setAnimation, setPhase, updateFrame and setAnimSpeed change that shared
 * state, so the order of draws and calls in each test is part of what it checks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
	/**
	 * Writes one opcode-0 command: id and position as shorts, a zero byte, the frame as a short,
	 * then a 1, the palette, the animation (-1 for none), a zero, the transform (-1 for none) and
	 * the alpha.
	 */
	private static TestKit.Script sprite(TestKit.Script s, int id, int x, int y, int frame, int palette, int anim, int transform, int alpha) {
		return s.cmd(0, id, x, y).b(0).s(frame).b(1, palette, anim, 0, transform, alpha);
	}

	/**
	 * Opcode 12 (17 with extra) with palette 0 and paletteB, no animation, linked to target.
	 */
	private static TestKit.Script button(TestKit.Script s, int op, int id, int x, int y, int paletteB, int target, boolean second, boolean reversed, boolean enabled, boolean alternate, boolean extra) {
		// Only opcode 17 has the extra byte, placed right after the 1; opcode 12 goes straight on
		// to the palette fields.
		s.cmd(op, id, x, y).b(0).s(0).b(1);
		if (op == 17)
			s.b(extra ? 1 : 0);
		// After palette 0, animation -1 and paletteB come the linked command's id and the offsets
		// 5 and -3. These offsets show up in the positions that seekCommand reports below.
		return s.b(0, -1, 0, paletteB).s(target, 5, -3).b(second ? 1 : 0, reversed ? 1 : 0, enabled ? 1 : 0, alternate ? 1 : 0);
	}

	@Before
	public void up() throws Exception {
		TestKit.up();
	}

	@Test
	public void spriteCommandDrawsFramePaletteTransformAlphaAndAnimation() throws Exception {
		TestKit.Script s = new TestKit.Script();
		sprite(s, 0, 10, 10, 0, 0, -1, -1, 100);
		sprite(s, 1, 30, 10, 0, 1, -1, -1, 100);
		// Frame 3 is the red block with the green block to its right. With transform 2, green is
		// read at 75 and red at 85, so the mirrored 20-pixel frame ends at x 90 instead of
		// starting there.
		sprite(s, 2, 90, 10, 3, 0, -1, 2, 100);
		sprite(s, 3, 120, 10, 0, 0, -1, -1, 50);
		sprite(s, 4, 140, 10, 0, 0, 0, -1, 100);
		TestKit.load(1, s);
		Image img = TestKit.draw(1, 0, 0);
		assertEquals(TestKit.RED, TestKit.px(img, 15, 15));
		assertEquals("palette 1", TestKit.YELLOW, TestKit.px(img, 35, 15));
		assertEquals("mirrored: green left of red", TestKit.GREEN, TestKit.px(img, 75, 15));
		assertEquals(TestKit.RED, TestKit.px(img, 85, 15));
		// The red channel of 0xE0 at alpha 50 over black comes out near 0x70, which is why the
		// accepted range is 0x60 to 0x80.
		int half = TestKit.px(img, 125, 15) >> 16 & 0xFF;
		assertTrue("alpha 50 is translucent: " + half, half > 0x60 && half < 0x80);
		assertEquals("effect 18 is off again", TestKit.RED, TestKit.px(img, 145, 15));
		// This second draw moves animation 0 on to frame 1, which is green.
		assertEquals("animation's next frame", TestKit.GREEN, TestKit.px(TestKit.draw(1, 0, 0), 145, 15));
	}

	@Test
	public void buttonCommandsChooseFrameGreyWhenDisabledAndMoveTheirLinkedText() throws Exception {
		TestKit.Script s = new TestKit.Script();
		button(s, 12, 0, 10, 40, 1, -1, false, true, true, true, false);
		button(s, 17, 1, 30, 40, 1, -1, false, false, true, true, true);
		// Reversed but without alternate, so the frame stays at 0, red.
		button(s, 17, 2, 50, 40, 1, -1, false, true, true, false, true);
		button(s, 12, 3, 70, 40, 1, -1, false, false, false, false, false);
		button(s, 12, 4, 90, 40, 1, -1, true, false, true, false, false);
		button(s, 12, 5, 110, 40, 1, 6, false, false, true, false, false);
		// Text command 6 is the target of button 5, and the box command 8 is the target of button
		// 7.
		s.cmd(3, 6, 0, 0).b(0).s(0).b(1, 0, 4, 16, 0, 1, 0);
		button(s, 12, 7, 150, 40, 1, 8, false, false, true, false, false);
		// The box is 40 by 20 with anchor 8 | 2, which is RIGHT | VCENTER in MIDP Graphics.
		s.cmd(4, 8, 0, 0).s(40, 20).b(-1, 0).s(0).b(1, 0, 8, 2, 0, 1, 0).s(0, -1, -1).b(0, 0);
		TestKit.load(2, s);
		Image img = TestKit.draw(2, 0, 0);
		assertEquals("reversed: frame + 1", TestKit.GREEN, TestKit.px(img, 15, 45));
		assertEquals("extra: frame + 2", TestKit.BLUE, TestKit.px(img, 35, 45));
		assertEquals("no alternate frame", TestKit.RED, TestKit.px(img, 55, 45));
		int grey = TestKit.px(img, 75, 45);
		assertTrue("disabled is grey", (grey & 0xFF) > 0 && (grey & 0xFF) == (grey >> 8 & 0xFF) && (grey & 0xFF) == (grey >> 16 & 0xFF));
		assertEquals("secondary palette, effect 9 off", TestKit.YELLOW, TestKit.px(img, 95, 45));
		// seekCommand leaves the linked command's drawn position in posX and posY.
		ScriptPlayer.seekCommand(2, 6);
		assertEquals(110 + 5 + 5, ScriptPlayer.posX);
		assertEquals(40 + 5 - 3, ScriptPlayer.posY);
		ScriptPlayer.seekCommand(2, 8);
		assertEquals("right anchor: box shifted by its width", 150 + 5 + 5 + 40, ScriptPlayer.posX);
		assertEquals("vcenter: by half its height", 40 + 5 - 3 - 10, ScriptPlayer.posY);
	}

	@Test
	public void spritesWithoutAnAnimatorDrawTheirFrameAndTheDrawGoesOn() throws Exception {
		TestKit.Script s = new TestKit.Script();
		// Sixty animated sprites off to the side take every animator slot, so sprite 60 must still
		// draw its plain frame 0.
		for (int i = 0; i < 60; i++)
			sprite(s, i, 300, 200, 0, 0, 0, -1, 100);
		sprite(s, 60, 10, 10, 0, 0, 0, -1, 100);
		s.cmd(17, 61, 30, 10).b(0).s(0).b(1, 0, 0, 0, 0, -1).s(-1, 0, 0).b(0, 0, 1, 0);
		// The rect after the starved sprites shows that drawing did not stop at them.
		TestKit.load(6, TestKit.rect(s, 62, 50, 10, 10, 10, TestKit.BLUE, false));
		Image img = TestKit.draw(6, 0, 0);
		assertEquals("all 60 slots taken", TestKit.RED, TestKit.px(img, 15, 15));
		assertEquals("opcode 17 gets no animator", TestKit.RED, TestKit.px(img, 35, 15));
		assertEquals(TestKit.BLUE, TestKit.px(img, 55, 15));
	}

	@Test
	public void animationsFollowSetAnimationPhaseUpdateFrameSpeedAndStop() throws Exception {
		TestKit.Script s = new TestKit.Script();
		sprite(s, 0, 10, 10, 0, 0, 0, -1, 100);
		TestKit.Script buttons = new TestKit.Script();
		button(buttons, 12, 0, 10, 10, 1, -1, false, false, true, false, false);
		button(buttons, 12, 1, 30, 10, -1, -1, false, false, true, false, false);
		// Scripts 3 and 46 share the same sprite script, so each keeps its own animation state for
		// identical commands.
		TestKit.load(3, s, 46, s, 4, buttons);
		// This call targets script 4, so script 3 still runs animation 0 and shows red, then
		// green.
		ScriptPlayer.setAnimation(4, 1, 0);
		assertEquals(TestKit.RED, TestKit.px(TestKit.draw(3, 0, 0), 15, 15));
		assertEquals(TestKit.GREEN, TestKit.px(TestKit.draw(3, 0, 0), 15, 15));
		ScriptPlayer.setAnimation(3, 0, 1);
		assertEquals("a new number starts afresh", TestKit.BLUE, TestKit.px(TestKit.draw(3, 0, 0), 15, 15));

		ScriptPlayer.setPhase(0, 1);
		assertFalse(ScriptPlayer.isAnimDone(46, 0));
		// Two draws play frames 0 and 1, which completes one loop of animation 0.
		TestKit.draw(46, 0, 0);
		TestKit.draw(46, 0, 0);
		assertTrue("one loop played", ScriptPlayer.isAnimDone(46, 0));
		assertEquals("holds the last frame", TestKit.GREEN, TestKit.px(TestKit.draw(46, 0, 0), 15, 15));

		// Button 0 has paletteB 1 and shows yellow; button 1 has paletteB -1 and moves on to the
		// next animation instead, whose frame 2 is blue.
		ScriptPlayer.updateFrame(4, 0, true);
		ScriptPlayer.updateFrame(4, 1, true);
		Image img = TestKit.draw(4, 0, 0);
		assertEquals("second palette", TestKit.YELLOW, TestKit.px(img, 15, 15));
		assertEquals("next animation", TestKit.BLUE, TestKit.px(img, 35, 15));
	}

	@Test
	public void animatorSpeedSetsTicksPerDrawAndStopRestarts() throws Exception {
		TestKit.Script s = new TestKit.Script();
		sprite(s, 0, 10, 10, 0, 0, 0, -1, 100);
		TestKit.load(5, s);
		assertEquals(TestKit.RED, TestKit.px(TestKit.draw(5, 0, 0), 15, 15));
		// Speed 15 is half the default 30, so each frame lasts two draws: green, green, red, red,
		// green after the first red.
		ScriptPlayer.setAnimSpeed(5, 15);
		try {
			int[] expected = { TestKit.GREEN, TestKit.GREEN, TestKit.RED, TestKit.RED, TestKit.GREEN };
			for (int i = 0; i < expected.length; i++)
				assertEquals("half a tick a draw, draw " + i, expected[i], TestKit.px(TestKit.draw(5, 0, 0), 15, 15));
			ScriptPlayer.stopAnimations(5);
			assertEquals("restarts", TestKit.RED, TestKit.px(TestKit.draw(5, 0, 0), 15, 15));
		} finally {
			// Restores the default speed, because the speed is shared state and later tests expect
			// one tick per draw.
			ScriptPlayer.setAnimSpeed(5, 30);
		}
	}
}
