/*
 * Starts the MIDlet for real and watches the emulator's display image for the startup paint: the
 * background colour, a sprite pixel that is red or green, and yellow title text. It then checks
 * that a later tick shows the sprite's other colour and that destroyApp ends the refresh loop. The
 * refresh loop paints on its own thread, so every read is polled.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class StartTest {
	private static final int RED = 0xFFE04040, GREEN = 0xFF40C040;

	/**
	 * Waits up to three seconds for the check, since a read may meet a paint half done.
	 */
	private static boolean eventually(BooleanSupplier check) throws InterruptedException {
		// Sixty tries 50 ms apart give the three seconds.
		for (int i = 0; i < 60 && !check.getAsBoolean(); i++)
			Thread.sleep(50);
		return check.getAsBoolean();
	}

	private static boolean title(Image screen) {
		for (int x = 150; x < 250; x++)
			for (int y = 24; y < 44; y++)
				if (TestKit.px(screen, x, y) == 0xFFFFE060)
					return true;
		return false;
	}

	@Test
	public void startPaintsScript64AndAnimatesUntilDestroyed() throws Exception {
		TestKit.up();
		GameCore.useBackBuffer = true;
		TestKit.midlet.startApp();
		assertTrue(Engine.running);
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		assertTrue("background", eventually(() -> TestKit.px(screen, 5, 5) == 0xFF203060));
		int[] sprite = new int[1];
		// The array lets the lambda record the colour it saw, so the next check can expect the
		// other frame.
		assertTrue("sprite", eventually(() -> (sprite[0] = TestKit.px(screen, 200, 116)) == RED || sprite[0] == GREEN));
		assertTrue("title text", eventually(() -> title(screen)));
		int next = sprite[0] == RED ? GREEN : RED;
		assertTrue("the next tick shows the animation's other frame", eventually(() -> TestKit.px(screen, 200, 116) == next));
		assertTrue(TestKit.loopAlive());
		TestKit.midlet.destroyApp(true);
		assertTrue("destroyApp ends the loop", eventually(() -> !TestKit.loopAlive()));
	}
}
