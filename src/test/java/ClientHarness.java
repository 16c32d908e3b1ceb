import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;
import server.World;

/**
 * Test helper: the game-server stand-in on a free loopback port and the MIDlet _MIDlet in MicroEmulator's headless
 * device, in this JVM (one client per JVM: surefire forks one per test class). Keys and commands go in through the
 * emulator's display, as a user's would.
 */
public class ClientHarness {
	private static final int SELECT = -5, BACK = -7;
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
				&& field(scene(), "panel") instanceof MainMenuScreen && ((GamePanel) scene()).militaryName != null, 30000);
	}

	// ---- the city scene, as the area tests use it ----

	/** The city scene. */
	public GamePanel city() {
		return (GamePanel) scene();
	}

	/** The city scene's panel: the city menu, or the screen one of its rows opened. */
	public Object panel() throws Exception {
		return field(scene(), "panel");
	}

	/** Waits until the city scene waits for no reply (its active flag is clear), failing after ms milliseconds. */
	public void waitForReply(long ms) throws Exception {
		waitFor(() -> !(Boolean) field(scene(), "active"), ms);
	}

	/** Presses the keys, then waits (30 s at most) for the reply of the request the last one sent. */
	public void pressAndWaitForReply(int... keys) throws Exception {
		keys(keys);
		waitForReply(30000);
	}

	/** Waits (20 s at most) until the request sent is answered, then until the display has handled everything. */
	public void waitForReplyHandled() throws Exception {
		waitForReply(20000);
		sync();
	}

	/** Presses keys, then waits until the request they sent is answered and the display has handled it. */
	public void pressAndWaitForReplyHandled(int... keys) throws Exception {
		keys(keys);
		waitForReplyHandled();
	}

	/** Waits for no reply, then 150 ms more: the reply's handler clears the flag first and goes on in the loop thread. */
	public void waitForReplySettled() throws Exception {
		waitForReply(30000);
		Thread.sleep(150);
	}

	/** Keys, each once the client waits for no reply (and settled), then waits for the last one's reply. */
	public void pressWhenIdle(int... keys) throws Exception {
		for (int k : keys) {
			waitForReplySettled();
			keys(k);
		}
		waitForReplySettled();
	}

	/**
	 * Opens a row of the city menu as that role: a form left open is cancelled, up to tries BACKs lead back to the city
	 * menu (pressWhenIdle), the role enters the city, then the keys (pressWhenIdle). Returns the panel they open.
	 */
	public Object openFromCityMenu(int tries, String user, String name, int... keys) throws Exception {
		if (scene() instanceof GamePanel && current() instanceof Form) {
			command("取消");
		}
		for (int i = 0; i < tries && scene() instanceof GamePanel && !(panel() instanceof MainMenuScreen); i++) {
			pressWhenIdle(BACK);
		}
		enterCity(user, name);
		pressWhenIdle(keys);
		return panel();
	}

	/**
	 * Back to the city menu, whatever a test left open: up to tries times, once the reply is handled, SELECT closes a
	 * message that a screen of that class shows, then BACK.
	 */
	public void leaveToCityMenu(int tries, Class<?> screen, Condition messageShown) throws Exception {
		for (int i = 0; i < tries && scene() instanceof GamePanel && !(panel() instanceof MainMenuScreen); i++) {
			waitForReplyHandled();
			if (screen.isInstance(panel()) && messageShown.holds()) {
				keys(SELECT);
			}
			keys(BACK);
		}
	}

	/**
	 * Once the reply is in, up to tries times while more holds: SELECT when a message is shown (it closes it), else
	 * BACK; each followed by the wait for its reply (30 s at most).
	 */
	public void closeMessagesAndGoBack(int tries, Condition more, Condition messageShown) throws Exception {
		waitForReply(30000);
		for (int i = 0; i < tries && more.holds(); i++) {
			keys(messageShown.holds() ? SELECT : BACK);
			waitForReply(30000);
		}
	}

	/** The message a screen shows: its field text while its boolean field flag is set, or null. */
	public static String messageShown(Object screen, String flag, String text) throws Exception {
		return (Boolean) field(screen, flag) ? (String) field(screen, text) : null;
	}

	/** Closes the message shown (there must be one) with SELECT and returns it. */
	public String dismiss(String shown) throws Exception {
		assertNotNull("a message", shown);
		keys(SELECT);
		return shown;
	}

	/** Paints the screen on a 176 x 208 image as the device would (a fault in paint fails the test); its RGB pixels. */
	public static int[] pixelsOf(Screen screen) {
		Image img = Image.createImage(176, 208);
		Graphics g = img.getGraphics();
		g.setFont(UiHelper.font);
		screen.paint(g);
		int[] rgb = new int[176 * 208];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		return rgb;
	}

	/** The lines, one after the other. */
	public static String joined(String[] lines) {
		StringBuilder b = new StringBuilder();
		for (String l : lines) {
			b.append(l);
		}
		return b.toString();
	}

	/** The text of the message box (UiHelper.messageLines). */
	public static String messageBoxText() {
		return joined(UiHelper.messageLines);
	}

	/** The lines the chat board holds, newest first, each ending in a newline. */
	public static String chatBoard() throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object slot : (Object[]) field(GameScreen.overlayScene, "visibleSlots")) {
			String[] lines = ((MessageSlot) slot).lines;
			if (lines != null) {
				for (String l : lines) {
					b.append(l).append('\n');
				}
			}
		}
		return b.toString();
	}

	// ---- the stand-in ----

	/** The stand-in's lock: the world changes under it. */
	public static Object worldLock() throws Exception {
		return field(GameServer.class, "lock");
	}

	/** The session that plays the role now, or null. */
	public static GameServer.Session sessionOf(World.Role r) throws Exception {
		Method m = GameServer.class.getDeclaredMethod("sessionOf", World.Role.class);
		m.setAccessible(true);
		return (GameServer.Session) m.invoke(null, r);
	}

	/** The handler registered for an opcode now. */
	@SuppressWarnings("unchecked")
	public static GameServer.Handler handler(int op) throws Exception {
		return ((Map<Integer, GameServer.Handler>) field(GameServer.class, "handlers")).get(op);
	}

	/** Counts the requests of an opcode from now on; the handler registered before still answers them. */
	public static AtomicInteger countRequests(int op) throws Exception {
		final AtomicInteger n = new AtomicInteger();
		final GameServer.Handler real = handler(op);
		GameServer.on(op, (s, in) -> {
			n.incrementAndGet();
			real.handle(s, in);
		});
		return n;
	}

	/** Changes the role of that name in the world only: the client does not know yet. */
	public static void changeRoleQuietly(String name, Consumer<World.Role> change) throws Exception {
		synchronized (worldLock()) {
			change.accept(World.roleNamed(name));
		}
	}

	/** Changes the role of that name in the world, then hands the client its records (6, 7, 4, 10) as pushes would. */
	public void changeRoleAndPush(String name, Consumer<World.Role> change) throws Exception {
		final byte[][] packets;
		synchronized (worldLock()) {
			World.Role r = World.roleNamed(name);
			change.accept(r);
			packets = new byte[][] {r.record().bytes(), r.itemList().bytes(), r.cargoList().bytes(),
					r.shipRecord().bytes()};
		}
		display().callSerially(() -> {
			for (byte[] p : packets) {
				PacketDispatcher.dispatch(p);
			}
		});
		sync();
	}
}
