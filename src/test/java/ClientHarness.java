import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Test helper: the game-server stand-in on a free loopback port and the MIDlet _MIDlet in MicroEmulator's headless
 * device, in this JVM (one client per JVM: surefire forks one per test class). Keys and commands go in through the
 * emulator's display, as a user's would.
 */
public class ClientHarness {
	private static ClientHarness instance;
	public final GameServer server;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static synchronized ClientHarness get() throws Exception {
		if (instance == null) {
			instance = new ClientHarness();
		}
		return instance;
	}

	private ClientHarness() throws Exception {
		server = GameServer.start(0);
		File jad = File.createTempFile("client", ".jad");
		jad.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		w.write("MIDlet-1: Client,,_MIDlet\nMIDlet-Name: Client\nMIDlet-Vendor: Client\nMIDlet-Version: 1.0\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "Game-Server: 127.0.0.1:" + server.port() + "\n"
				+ "Game-Proxy: http://127.0.0.1:" + server.port() + "/GameServlet/navigatorservlet\n");
		w.close();
		Headless.main(new String[] {"--appclassloader", "system", "_MIDlet", "--propertiesjad", jad.getAbsolutePath()});
		waitFor(new Condition() {
			public boolean holds() {
				return current() instanceof GameScreen;
			}
		}, 10000);
	}

	/** Waits until the condition holds, failing the test after ms milliseconds. */
	public static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (c.holds()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + ms + " ms");
			}
			Thread.sleep(50);
		}
	}

	public Display display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
	}

	public Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** The scene GameScreen runs now. */
	public Screen scene() {
		return GameScreen.getScene();
	}

	/** Presses and releases each key in turn, waiting until the display has handled it and a frame has passed. */
	public void keys(int... codes) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			d.keyPressed(code);
			d.keyReleased(code);
			sync();
			Thread.sleep(120);
		}
	}

	/** Waits until the display's event queue has handled everything sent so far. */
	public void sync() throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		display().callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
	}

	/** Sets the text of the current form's n-th text field (0-based, counting text fields only). */
	public void text(int n, String value) {
		Form f = (Form) current();
		for (int i = 0, k = 0; i < f.size(); i++) {
			Item item = f.get(i);
			if (item instanceof TextField && k++ == n) {
				((TextField) item).setString(value);
				return;
			}
		}
		throw new AssertionError("no text field " + n);
	}

	/** Fires the current screen's command with this label, as its soft key would. */
	public void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector<?> commands = (Vector<?>) m.invoke(d);
		for (Object o : commands) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
				sync();
				Thread.sleep(120);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** A field of o, private or not (o a Class for a static field). */
	public static Object field(Object o, String name) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	/** Waits until the login screen shows no loading bar. */
	public void menuIdle(long ms) throws Exception {
		waitFor(() -> scene() instanceof MenuScreen && !(Boolean) field(scene(), "busy"), ms);
	}

	/**
	 * Logs in (account user / abc123) and plays its first role, creating it as name when it has none; returns when the
	 * start screen is the scene. Starts from the login screen's main menu.
	 */
	public void login(String user, String name) throws Exception {
		menuIdle(10000);
		if (UiHelper.messageLines != null) {
			keys(-5);
		}
		keys(-5);
		text(0, user);
		text(1, "abc123");
		command("登录/注册");
		waitFor(() -> (Integer) field(scene(), "state") == 1 && !(Boolean) field(scene(), "busy"), 20000);
		keys(-5);
		waitFor(() -> (Integer) field(scene(), "state") == 2 && !(Boolean) field(scene(), "busy"), 20000);
		keys(-5);
		waitFor(() -> current() instanceof Form || (Integer) field(scene(), "state") == 21
				&& !(Boolean) field(scene(), "busy"), 20000);
		if (current() instanceof Form) {
			text(0, name);
			command("确定");
		} else {
			keys(-5);
		}
		waitFor(() -> !(scene() instanceof MenuScreen), 30000);
	}

	/** Brings the client to the city menu: from the login screen it logs in first. */
	public void enterCity(String user, String name) throws Exception {
		if (!(scene() instanceof GamePanel)) {
			login(user, name);
		}
		waitFor(() -> scene() instanceof GamePanel && !(Boolean) field(scene(), "active")
				&& field(scene(), "panel") instanceof MainMenuScreen && ((GamePanel) scene()).mayorName != null, 30000);
	}
}
