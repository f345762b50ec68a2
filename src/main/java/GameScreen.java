import java.util.Vector;

/**
 * A stack of clips of MathUtil.currentGraphics, so nested draws can each save and restore theirs.
 */
final class GameScreen {
	private static Vector clips = new Vector();

	static void saveClip() {
		clips.addElement(new int[] { MathUtil.getClipX(), MathUtil.getClipY(), MathUtil.getClipWidth(), MathUtil.getClipHeight() });
	}

	static void restoreClip() {
		int[] clip = (int[]) clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		MathUtil.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
}
