/**
 * Plays one animation of a sprite: each draw shows the current frame, then moves on by speed / 30
 * ticks.
 */
final class Animator {
	private Font sprite;
	private int anim = -1;
	private int loops;
	private int played;
	private int frame;
	private int tick;
	private int speed = 30;
	private int progress;
	private int x;
	private int y;

	void setSprite(Font f) { sprite = f; }

	/**
	 * loops > 0 plays the animation that many times and holds its last frame; otherwise it repeats.
	 */
	void setAnimation(int a, int count) {
		anim = a;
		loops = count;
		played = frame = tick = progress = 0;
	}

	void setPosition(int px, int py) {
		x = px;
		y = py;
	}

	void setSpeed(int s) { speed = s; }

	boolean isFinished() { return anim < 0 || loops > 0 && played >= loops; }

	void draw() {
		if (sprite == null || anim < 0)
			return;
		byte[] frames = sprite.animFrames[anim];
		sprite.drawFrame(MathUtil.currentGraphics, frames[frame] & 0xFF, x, y, 0);
		for (progress += speed; progress >= 30 && !isFinished(); progress -= 30) {
			if (++tick < sprite.animTicks[anim][frame])
				continue;
			tick = 0;
			if (++frame < frames.length)
				continue;
			if (loops > 0 && ++played >= loops)
				frame--;
			else
				frame = 0;
		}
	}
}
