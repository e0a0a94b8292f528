/*
 * Lifecycle entry point: first start builds one shared GameCanvas, shows it and runs it on its own
 * thread; later starts only reshow it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFABA extends MIDlet {
	/**
	 * Set in the constructor, so static code can reach the running MIDlet.
	 */
	public static GloftFABA instance;
	public static GameCanvas gameScreen = null;
	public static Display display = null;

	public GloftFABA() {
		System.gc();
		instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		if (gameScreen == null) {
			gameScreen = new GameCanvas();
			display.setCurrent(gameScreen);
			new Thread(gameScreen).start();
		} else {
			display.setCurrent(gameScreen);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			// Cleared afterwards so a repeated destroy skips freeing.
			GameCanvas.freeResources();
			gameScreen = null;
		}
		notifyDestroyed();
	}
}
