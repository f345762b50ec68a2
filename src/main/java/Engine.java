/**
 * Holds the running flag that gates painting, and the canvas tick repaints.
 */
final class Engine {
	static volatile boolean running;
	static MathUtil canvas;

	static void tick() {
		canvas.repaint();
	}
}
