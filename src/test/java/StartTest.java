import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class StartTest {
	/**
	 * Waits up to three seconds for the screen pixel at x, y to be the colour, or not to be it.
	 */
	private static boolean waitFor(Image screen, int x, int y, int colour, boolean is) throws InterruptedException {
		for (int i = 0; i < 60 && (TestKit.px(screen, x, y) == colour) != is; i++)
			Thread.sleep(50);
		return (TestKit.px(screen, x, y) == colour) == is;
	}

	@Test
	public void startPaintsScript64AndAnimatesUntilDestroyed() throws Exception {
		TestKit.up();
		GameCore.useBackBuffer = true;
		TestKit.midlet.startApp();
		assertTrue(Engine.running);
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		assertTrue("background", waitFor(screen, 5, 5, 0xFF203060, true));
		int sprite = TestKit.px(screen, 200, 116);
		assertTrue("sprite", sprite == 0xFFE04040 || sprite == 0xFF40C040);
		boolean title = false;
		for (int x = 150; x < 250; x++)
			for (int y = 24; y < 44; y++)
				title |= TestKit.px(screen, x, y) == 0xFFFFE060;
		assertTrue("title text", title);
		assertTrue("the next tick shows the animation's other frame", waitFor(screen, 200, 116, sprite, false));
		assertTrue(TestKit.loopAlive());
		TestKit.midlet.destroyApp(true);
		for (int i = 0; i < 40 && TestKit.loopAlive(); i++)
			Thread.sleep(50);
		assertFalse(TestKit.loopAlive());
	}
}
