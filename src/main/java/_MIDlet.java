/*
 * Entry point that records itself in the static instance, applies optional JAD server settings and
 * starts a thread that shows a SplashScreen for about two seconds before the GameScreen canvas.
 * showScreen, used by other screens to switch the display, depends on that instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class _MIDlet extends MIDlet implements Runnable {
	public static _MIDlet instance;
	public GameScreen canvas = new GameScreen();
	public static boolean paused = true;

	public _MIDlet() {
		instance = this;
		// The JAD may point the login server and the proxy elsewhere; the defaults stay otherwise.
		String server = getAppProperty("Game-Server");
		if (server != null) {
			GameData.serverAddress = server;
			GameData.loginUrl = server;
		}
		String proxy = getAppProperty("Game-Proxy");
		if (proxy != null) {
			GameData.localServerUrl = proxy;
		}
		new Thread(instance).start();
	}
	
	public void run() {
		try {
			Display.getDisplay(this).setCurrent(new SplashScreen());
			synchronized (this) {
				wait(2000);
			}
		} catch (Exception e) {
			// ignore
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {
		paused = false;
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean arg0) {
	}

	public static void quit() {
		// The game loop flag is cleared first; instance is null afterwards, so showScreen can no
		// longer reach the display.
		GameScreen.running = false;
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static void showScreen(Displayable displayable) {
		Display.getDisplay(instance).setCurrent(displayable);
	}

}
