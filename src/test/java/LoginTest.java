/*
 * Drives the client's start menu, login form, server list, update prompt and role screens against
 * the in-process server. It checks MenuScreen's private state, the current Displayable and the
 * server's World. Because one client is shared, toTheMainMenu undoes whatever the previous test
 * left open. It cancels a form, leaves a game panel through the city's exit, closes messages and
 * backs out until state MAIN. Then it moves the selector onto the start item. Each test logs in
 * with its own account, created through World or by the form, so server data from earlier tests
 * does not change the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.World;

/**
 * Start, login, server choice and role management (issue 2), each job from the main menu. The tests share one client;
 * the exit test ends it, so the tests run in name order and that one comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;
	/**
	 * MenuScreen state codes that the assertions compare against.
	 */
	static final int MAIN = 0, SERVERS = 1, ROLE_MENU = 2, UPDATE = 11, ROLE_LIST = 21, ROLE_DELETE = 23,
			CONFIRM_DELETE = 231;

	ClientHarness h;

	@Before
	public void toTheMainMenu() throws Exception {
		h = ClientHarness.get();
		if (h.current() instanceof Form) {
			h.command("取消");
		}
		if (h.scene() instanceof GamePanel) {
			// the city's own exit, back to login
			h.enterCity(null, null);
			h.keys(BACK, SELECT);
		}
		// Each round waits until the menu is idle, closes any open message, and presses BACK until
		// the state is MAIN.
		while (true) {
			h.menuIdle(20000);
			if (UiHelper.messageLines != null) {
				h.keys(SELECT);
			}
			if (state() == MAIN) {
				break;
			}
			h.keys(BACK);
		}
		// The item text, spacing included, must match exactly or the loop keeps moving.
		while (!"  开   始".equals(shown())) {
			h.keys(DOWN);
		}
	}

	MenuScreen menu() {
		return (MenuScreen) h.scene();
	}

	int state() throws Exception {
		return (Integer) ClientHarness.field(menu(), "state");
	}

	int cursor() throws Exception {
		return (Integer) ClientHarness.field(menu(), "cursor");
	}

	/** The main menu's item in the selector. */
	String shown() throws Exception {
		// The selector shows one main-menu item at a time, indexed by the cursor.
		return menu().mainMenuItems[cursor()];
	}

	/** Paints the login screen as the canvas would (failing on an exception); the RGB pixels of the screen. */
	int[] paint() {
		return ClientHarness.pixelsOf(menu());
	}

	/** Text pixels (light, on the grey placeholder images) in the area. */
	static int light(int[] rgb, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Pixels are row-major on a 176-wide screen. Only the low (blue) byte is tested:
				// 0xC8C8C8 counts as light, 0x808080 does not.
				if ((rgb[y * 176 + x] & 0xFF) > 0xA0) {
					n++;
				}
			}
		}
		return n;
	}

	/** The login form's message line. */
	String formMessage() {
		// Items 0 and 1 of the form are the text fields that text() fills; item 2 is the message
		// line.
		return ((StringItem) ((Form) h.current()).get(2)).getText();
	}

	String field(int n) {
		return ((TextField) ((Form) h.current()).get(n)).getString();
	}

	/** Fills the login form and sends it; waits for the answer. */
	void login(String user, String password) throws Exception {
		h.keys(SELECT);
		ClientHarness.waitFor(() -> h.current() instanceof LoginForm, 5000);
		h.text(0, user);
		h.text(1, password);
		h.command("登录/注册");
		// Waits up to 20 s for the server's answer to be shown.
		h.menuIdle(20000);
	}

	/** Logs in and picks the first server: the role menu. */
	void roleMenu(String user) throws Exception {
		login(user, "abc123");
		assertEquals(SERVERS, state());
		h.keys(SELECT);
		h.menuIdle(20000);
		assertEquals(ROLE_MENU, state());
	}

	/** An account with roles named prefix0, prefix1, ... */
	static World.Account account(String user, String prefix, int roles) {
		World.Account a = World.register(user, "abc123");
		for (int i = 0; i < roles; i++) {
			// Job i % 4, so seven roles cycle through the four jobs.
			World.createRole(a, prefix + i, i % 4, 0, 0);
		}
		return a;
	}

	@Test
	public void startsAtTheMainMenuAndMovesThroughIt() throws Exception {
		assertSame(_MIDlet.instance.canvas, h.current());
		assertEquals(MAIN, state());
		paint();
		h.keys(UP);
		assertEquals("  退   出", shown());
		h.keys(DOWN, DOWN);
		assertEquals("  关   于", shown());
	}

	@Test
	public void showsAbout() throws Exception {
		h.keys(DOWN, SELECT);
		// Three lines are shown, and the first keeps its trailing newline.
		assertEquals(3, UiHelper.messageLines.length);
		assertEquals("开发运营:示例网络\n", UiHelper.messageLines[0]);
		assertEquals("版本: v1121.1.5.6", UiHelper.messageLines[2]);
		// the next key only closes it
		h.keys(SELECT);
		assertNull(UiHelper.messageLines);
		assertEquals("  关   于", shown());
	}

	@Test
	public void checksTheFormThenRegistersANewId() throws Exception {
		h.keys(SELECT);
		ClientHarness.waitFor(() -> h.current() instanceof LoginForm, 5000);
		h.text(0, "13x");
		h.command("登录/注册");
		// Each of these checks is made in the form before anything is sent, and the form stays
		// open.
		assertEquals("手机号或邦号必须是数字", formMessage());
		h.text(0, "12345");
		h.command("登录/注册");
		assertEquals("邦号或手机号错误，请重填", formMessage());
		h.text(0, "13912340001");
		h.text(1, "abc");
		h.command("登录/注册");
		assertEquals("密码太短", formMessage());
		// A too-short password is padded with zeros to six characters: "abc" becomes "abc000", and
		// the second send registers with it.
		assertEquals("abc000", field(1));
		assertTrue(h.current() instanceof LoginForm);
		assertNull(World.account("13912340001"));

		h.command("登录/注册");
		h.menuIdle(20000);
		assertEquals("abc000", World.account("13912340001").password);
		assertSame(_MIDlet.instance.canvas, h.current());
		assertEquals(SERVERS, state());
		// The client keeps the account's userNo as a decimal string.
		assertEquals(Integer.toString(World.account("13912340001").userNo), GameData.userId);
		paint();
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		World.register("1000002", "right1");
		login("1000002", "wrong1");
		assertTrue(ClientHarness.messageBoxText().startsWith("密码错误"));
		assertEquals(MAIN, state());
	}

	@Test
	public void showsAConnectionErrorWhenTheServerAnswersOtherThanOk() throws Exception {
		// A loopback HTTP server on any free port answers each request with 204 and no body. The
		// client is pointed at it, and its addresses are restored in finally even if login throws.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", ex -> {
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		broken.start();
		String address = GameData.loginUrl, proxy = GameData.localServerUrl;
		GameData.loginUrl = "127.0.0.1:" + broken.getAddress().getPort();
		GameData.localServerUrl = "http://" + GameData.loginUrl + "/";
		try {
			login("1000008", "abc123");
		} finally {
			GameData.loginUrl = address;
			GameData.localServerUrl = proxy;
			broken.stop(0);
		}
		assertTrue(ClientHarness.messageBoxText().startsWith("连接服务器错误"));
		assertEquals(MAIN, state());
	}

	@Test
	public void readsNumbersThatArriveInPiecesAndRefusesCutOnes() throws Exception {
		byte[] bytes = new byte[8];
		// The int is written at offset 0 and the short at offset 5.
		VarIntCodec.writeInt(300000, bytes, 0);
		VarIntCodec.writeShort((short) 4660, bytes, 5);
		// The stream hands back at most one byte per read, so the readers must keep reading until
		// a number is complete.
		InputStream pieces = new ByteArrayInputStream(bytes) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertEquals(300000, VarIntCodec.readInt(pieces));
		assertEquals(4660, VarIntCodec.readShort(pieces));
		try {
			// A stream of only the first three bytes ends before the int is complete; the read
			// must throw EOFException.
			VarIntCodec.readInt(new ByteArrayInputStream(bytes, 0, 3));
			fail("a cut number was read");
		} catch (Exception e) {
			// as the caller's parse failure
			assertTrue(e instanceof EOFException);
		}
	}

	@Test
	public void backsOutOfTheServerList() throws Exception {
		login("1000003", "abc123");
		assertEquals(SERVERS, state());
		h.keys(BACK);
		// Right after BACK the menu is busy with a request; menuIdle then waits for it to finish.
		assertTrue((Boolean) ClientHarness.field(menu(), "busy"));
		h.menuIdle(20000);
		assertEquals(MAIN, state());
	}

	@Test
	public void offersTheUpdateAndDecliningReturnsToTheList() throws Exception {
		String latest = World.latestVersion;
		// A newer latest version makes the server offer an update. It is restored as soon as login
		// returns, since only that answer needs it.
		World.latestVersion = "v9999";
		try {
			login("1000004", "abc123");
		} finally {
			World.latestVersion = latest;
		}
		assertEquals(UPDATE, state());
		paint();
		// DOWN and SELECT decline the update and go on to the server list.
		h.keys(DOWN, SELECT);
		assertEquals(SERVERS, state());
	}

	@Test
	public void opensTheRoleMenuAndBacksOut() throws Exception {
		roleMenu("1000005");
		// Picking the first server sets the address to the harness server's loopback port.
		assertEquals("127.0.0.1:" + h.server.port(), GameData.serverAddress);
		paint();
		h.keys(BACK);
		h.menuIdle(20000);
		assertEquals(MAIN, state());
	}

	@Test
	public void pagesThroughTheRoleList() throws Exception {
		account("1000006", "角", 7);
		roleMenu("1000006");
		h.keys(SELECT);
		h.menuIdle(20000);
		assertEquals(ROLE_LIST, state());
		assertEquals("角0  (1级 战士)", ((String[]) ClientHarness.field(menu(), "roleNames"))[0]);
		// the hint under the list
		assertTrue(light(paint(), 20, 166, 120, 182) > 20);
		h.keys(RIGHT);
		// Seven roles fill a first page of five and a second page of two.
		assertEquals(1, ClientHarness.field(menu(), "page"));
		paint();
		// the second page has two rows: down from the last wraps to the first
		h.keys(DOWN, DOWN);
		assertEquals(0, cursor());
		h.keys(LEFT);
		assertEquals(0, ClientHarness.field(menu(), "page"));
		h.keys(BACK);
		assertEquals(ROLE_MENU, state());
	}

	@Test
	public void createsARole() throws Exception {
		World.Account a = account("1000007", "", 0);
		roleMenu("1000007");
		h.keys(DOWN, SELECT);
		ClientHarness.waitFor(() -> h.current() instanceof ServerForm, 5000);
		ServerForm f = (ServerForm) h.current();
		assertEquals(4, f.jobChoice.size());
		assertEquals(8, f.raceChoice.size());
		assertEquals(2, f.genderChoice.size());
		// The three choices are given indices 2, 5 and 1, and the server stores those same indices
		// on the role.
		f.jobChoice.setSelectedIndex(2, true);
		f.raceChoice.setSelectedIndex(5, true);
		f.genderChoice.setSelectedIndex(1, true);
		h.text(0, "新船长");
		h.command("确定");
		ClientHarness.waitFor(() -> h.scene() instanceof GamePanel, 30000);
		World.Role r = a.roles.get(0);
		assertEquals("新船长", r.name);
		assertEquals(2, r.job);
		assertEquals(5, r.race);
		assertEquals(1, r.gender);
	}

	@Test
	public void cancellingTheCreationOfAFirstRoleLeavesTheRoleMenu() throws Exception {
		account("1000008", "", 0);
		roleMenu("1000008");
		// With no roles on the account, SELECT on the role menu goes straight to the creation
		// form.
		h.keys(SELECT);
		ClientHarness.waitFor(() -> h.current() instanceof ServerForm, 20000);
		h.command("取消");
		assertSame(_MIDlet.instance.canvas, h.current());
		assertEquals(ROLE_MENU, state());
		paint();
	}

	@Test
	public void deletesARoleAfterConfirming() throws Exception {
		World.Account a = account("1000009", "删", 2);
		roleMenu("1000009");
		h.keys(DOWN, DOWN, SELECT);
		h.menuIdle(20000);
		assertEquals(ROLE_DELETE, state());
		h.keys(DOWN, SELECT);
		assertEquals(CONFIRM_DELETE, state());
		paint();
		// declining keeps the role
		h.keys(DOWN, SELECT);
		assertEquals(ROLE_DELETE, state());
		// This time the delete is confirmed; 删1 goes and only 删0 remains.
		h.keys(DOWN, SELECT, SELECT);
		h.menuIdle(20000);
		assertEquals("删除角色成功", ClientHarness.messageBoxText());
		assertEquals(1, a.roles.size());
		assertEquals("删0", a.roles.get(0).name);
		assertEquals(ROLE_DELETE, state());
	}

	@Test
	public void deletesTheChosenRoleOnALaterPage() throws Exception {
		World.Account a = account("1000010", "页", 7);
		roleMenu("1000010");
		h.keys(DOWN, DOWN, SELECT);
		h.menuIdle(20000);
		// RIGHT moves to the second page, and DOWN to its second row, 页6.
		h.keys(RIGHT, DOWN, SELECT);
		assertEquals(CONFIRM_DELETE, state());
		h.keys(SELECT);
		h.menuIdle(20000);
		assertEquals(6, a.roles.size());
		assertNull(World.roleNamed("页6"));
		assertNotNull(World.roleNamed("页1"));
	}

	@Test
	public void entersTheGameWithARole() throws Exception {
		World.Account a = account("1000011", "行", 2);
		roleMenu("1000011");
		h.keys(SELECT);
		h.menuIdle(20000);
		h.keys(DOWN, SELECT);
		ClientHarness.waitFor(() -> h.scene() instanceof GamePanel, 30000);
		assertEquals("行1", GameData.gameState.playerName);
		assertTrue(GameScreen.connected);
		// The chosen role's id is saved in the client's stored strings under userRole.
		assertEquals(Integer.toString(a.roles.get(1).id), UiHelper.loadString("userRole"));
		// Entering the game drops the menu screen's static instance.
		assertNull(MenuScreen.instance);
	}

	/** Runs last (name order): it ends the MIDlet. */
	@Test
	public void zzExitsFromTheMainMenu() throws Exception {
		// UP wraps the selector round to exit; SELECT ends the MIDlet and stops the game loop.
		h.keys(UP, SELECT);
		assertNull(_MIDlet.instance);
		assertFalse(GameScreen.running);
	}
}
