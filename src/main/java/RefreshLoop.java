final class RefreshLoop implements Runnable {
	// Runs the engine's periodic update once a second while it is running.
	public final void run() {
		// Checked only between sleeps, so stopping can take up to a second.
		while(Engine.running) {
			Engine.tick();
			try {
				Thread.sleep(1000);
			} catch(Exception ex) {}
		}
	}

}
