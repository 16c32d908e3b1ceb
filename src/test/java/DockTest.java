/*
 * Drives the harbour screen through the shared client harness. Each test opens the dock from the
 * city menu, presses keys, and then checks three things: the screen's private state and counts
 * fields, the message dialog, and both the server's role and the client's GameData copy.
 * Server-side values are changed only under the world lock. crew() pushes the new sailors and
 * supplies and waits until the client shows them, so later key presses see the new hold. Dan is
 * created once and shared by every test. Tests that need a given crew or free hold set it first,
 * and tests that lower his gold restore it in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;
import server.World;

/** The harbour (码头, GameScreen2): the client plays Dan, whose ship (小帆船) holds 100 and needs 5 sailors. */
public class DockTest {
	/**
	 * Key codes the harness feeds the client's canvas; OK is the select key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
	static ClientHarness h;
	static World.Role dan;

	@BeforeClass
	public static void setUp() throws Exception {
		h = ClientHarness.get();
		synchronized (ClientHarness.worldLock()) {
			// Registration and role creation run under the world lock because the server's threads
			// read the same World; the Role object is kept so tests can change its gold, sailors
			// and supplies directly.
			dan = World.createRole(World.register("9500011", "abc123"), "Dan", 0, 0, 0);
		}
	}

	@Test
	public void hireSailors() throws Exception {
		GameScreen2 d = openDock();
		room();
		int sailors = GameData.gameState.sailors;
		int gold = dan.gold;
		h.pressWhenIdle(DOWN, OK); // 招募水手
		// State 2 is the hire picker, reached from the second menu row.
		assertEquals(2, ClientHarness.field(d, "state"));
		// RIGHT then UP three times sets the picker; the count actually chosen is read back from
		// the counts digit bytes rather than computed from the presses.
		h.pressWhenIdle(RIGHT, UP, UP, UP);
		int n = UiHelper.bytesToInt((byte[]) ClientHarness.field(d, "counts"));
		h.pressWhenIdle(OK);
		// Each sailor costs 20 gold: with n = 3 the text shows 60 spent and the crew three higher.
		assertEquals("你花费了" + n * 20 + "，现在船上水手数为" + (sailors + n), message(d));
		assertEquals(sailors + n, dan.sailors);
		assertEquals(gold - n * 20, dan.gold);
		assertEquals(dan.gold, GameData.gameState.gold);
	}

	@Test
	public void hiringWithoutTheGoldIsRefused() throws Exception {
		GameScreen2 d = openDock();
		room();
		int sailors = dan.sailors;
		int gold = dan.gold;
		synchronized (ClientHarness.worldLock()) {
			// 10 gold is below the 20 that a single sailor costs, so the hire must be refused.
			dan.gold = 10;
		}
		try {
			h.pressWhenIdle(DOWN, OK, RIGHT, UP, OK); // 招募水手, 1 sailor
			assertEquals("抱歉，你的钱不够！", message(d));
			assertEquals(sailors, dan.sailors);
		} finally {
			synchronized (ClientHarness.worldLock()) {
				dan.gold = gold;
			}
		}
	}

	@Test
	public void buySuppliesForAsManyDaysAsTheHoldTakes() throws Exception {
		GameScreen2 d = openDock();
		// With the ship's 100, sailors 15 plus supplies 55 use 70 and leave 30 free. At one case
		// per 10 sailor-days, 30 cases feed 15 sailors for 20 days.
		crew(15, 55); // 30 free: 20 days for 15 sailors are 30 cases
		h.pressWhenIdle(DOWN, DOWN, OK); // 补给
		assertEquals(3, ClientHarness.field(d, "state"));
		// The supply picker opens preset to the most days the free hold allows.
		assertEquals(20, UiHelper.bytesToInt((byte[]) ClientHarness.field(d, "counts")));
		h.pressWhenIdle(OK);
		// 55 cases aboard plus the 30 bought gives 85, which with 15 sailors fills the hold
		// exactly.
		assertEquals("已装上您的补给，船上已有85仓补给", message(d));
		assertEquals(85, dan.supplies);
		assertEquals(dan.ship.capacity, dan.holdUsed());
	}

	@Test
	public void workForMoneyThenRest() throws Exception {
		GameScreen2 d = openDock();
		// Working is refused soon after lastTime, as the second press below shows. The test waits
		// until more than 15 s have passed since lastTime, giving up after 20 s.
		ClientHarness.waitFor(() -> System.currentTimeMillis() - (Long) ClientHarness.field(d, "lastTime") > 15000, 20000);
		int money = GameData.gameState.gold;
		h.pressWhenIdle(DOWN, DOWN, DOWN, OK); // 打工
		// The salary is taken from the change in the client's gold; it may be zero, and that case
		// chooses the other text.
		int salary = GameData.gameState.gold - money;
		assertEquals(salary == 0 ? "你的运气不好，老板一分钱都没有给你" : "辛勤工作一天,赚得金币" + salary, message(d));
		assertEquals(dan.gold, GameData.gameState.gold);
		// The first OK closes the message and the second selects work again while still inside the
		// rest period.
		h.pressWhenIdle(OK, OK); // close, 打工 again
		assertEquals("你太累了，需要休息！", message(d));
	}

	@Test
	public void dismissTheSailors() throws Exception {
		GameScreen2 d = openDock();
		// Dismissing needs a crew; if none is left from earlier tests, 12 sailors are pushed and
		// the supplies are kept.
		if (GameData.gameState.sailors == 0) {
			crew(12, GameData.gameState.supplies);
		}
		h.pressWhenIdle(DOWN, DOWN, DOWN, DOWN, OK); // 解雇水手, preset to all
		assertEquals(5, ClientHarness.field(d, "state"));
		// The dismiss picker starts at the whole crew, so a single OK lets everyone go.
		assertEquals(GameData.gameState.sailors, UiHelper.bytesToInt((byte[]) ClientHarness.field(d, "counts")));
		h.pressWhenIdle(OK);
		assertEquals(0, ClientHarness.field(d, "state"));
		assertEquals(null, message(d));
		assertEquals(0, GameData.gameState.sailors);
		assertEquals(0, dan.sailors);
	}

	@Test
	public void clearTheSupplies() throws Exception {
		GameScreen2 d = openDock();
		if (GameData.gameState.supplies == 0) {
			crew(GameData.gameState.sailors, 20);
		}
		h.pressWhenIdle(DOWN, DOWN, DOWN, DOWN, DOWN, OK); // 清空补给
		assertEquals(6, ClientHarness.field(d, "state"));
		// A confirmation prompt comes first; supplies are cleared only on the second OK.
		assertEquals("你确定清空补给吗？", ClientHarness.field(d, "message"));
		h.pressWhenIdle(OK); // 确定
		assertEquals("补给已经清空", message(d));
		assertEquals(0, GameData.gameState.supplies);
		assertEquals(0, dan.supplies);
	}

	@Test
	public void setSailOffersToHireOrBuyFirst() throws Exception {
		GameScreen2 d = openDock();
		// Two sailors is below the five the ship needs, so setting sail offers the hire picker
		// instead (state 12).
		crew(2, 20);
		h.pressWhenIdle(OK); // 出海
		assertEquals(12, ClientHarness.field(d, "state"));
		assertEquals("船长，水手不够，先招够水手再出海吧", ClientHarness.field(d, "message"));
		h.pressWhenIdle(OK); // 确定: the hire picker
		assertEquals(2, ClientHarness.field(d, "state"));
		// BACK leaves the picker so that the next crew() and OK start again from the dock menu.
		h.pressWhenIdle(BACK);
		crew(10, 0);
		h.pressWhenIdle(OK); // 出海
		// Enough sailors but no supplies gives state 13, which leads to the supply picker.
		assertEquals(13, ClientHarness.field(d, "state"));
		h.pressWhenIdle(OK); // 确定: the supply picker
		assertEquals(3, ClientHarness.field(d, "state"));
		h.pressWhenIdle(BACK);
	}

	@Test
	public void setSailToTheSeaBesideThePort() throws Exception {
		GameScreen2 d = openDock();
		crew(10, 20);
		h.pressWhenIdle(OK); // 出海
		// 20 cases for 10 sailors at one case per 10 sailor-days gives 20 days.
		assertEquals("可操作0门炮、航行20天", ClientHarness.field(d, "message"));
		// keys() is used without waiting for idle because the dock is being left; the test then
		// waits up to 30 s for RegisterScreen.
		h.keys(OK); // 确定
		try {
			ClientHarness.waitFor(() -> h.scene() instanceof RegisterScreen, 30000);
			// Sea.besidePort is reached by reflection; its array holds the city id, x and y, which
			// the client's position must match.
			Method beside = Class.forName("server.Sea").getDeclaredMethod("besidePort", int.class);
			beside.setAccessible(true);
			int[] place = (int[]) beside.invoke(null, dan.port);
			assertEquals(1, dan.atSea);
			assertEquals(place[0], GameData.gameState.cityId);
			assertEquals(place[1], GameData.gameState.posX);
			assertEquals(place[2], GameData.gameState.posY);
		} finally {
			// back to the login screen, as the sea menu's 退出 does, and into the city again
			h.display().callSerially(() -> GameScreen.returnToLogin(true));
			h.menuIdle(30000);
			synchronized (ClientHarness.worldLock()) {
				dan.atSea = 0;
			}
		}
	}

	@Test
	public void voyageOfMoreThan127Days() throws Exception {
		GameScreen2 d = openDock();
		crew(5, 95);
		h.pressWhenIdle(OK); // 出海
		// 95 cases for 5 sailors gives 190 days. That is above 127, the largest signed byte, and
		// the text must show it in full.
		assertEquals("可操作0门炮、航行190天", ClientHarness.field(d, "message"));
		h.pressWhenIdle(BACK);
	}

	@Test
	public void serverPushOfSuppliesAndSailors() throws Exception {
		GameScreen2 d = openDock();
		crew(7, 33);
		// A push on its own leaves the scene's active flag false and the dock in its menu state 0.
		assertFalse((Boolean) ClientHarness.field(h.scene(), "active"));
		assertEquals(0, ClientHarness.field(d, "state"));
	}

	@Test
	public void leaveBackToTheCityMenu() throws Exception {
		openDock();
		h.pressWhenIdle(BACK);
		assertTrue(h.panel() instanceof MainMenuScreen);
	}

	// ---- helpers ----

	/** The harbour's menu, opened from the city menu. */
	static GameScreen2 openDock() throws Exception {
		// Four DOWNs and OK pick the harbour row of the city menu for this account and role.
		return (GameScreen2) h.openFromCityMenu(5, "9500011", "Dan", DOWN, DOWN, DOWN, DOWN, OK);
	}

	/** The server sets the sailors and supplies and pushes them (5); waits until the client has them. */
	static void crew(int sailors, int supplies) throws Exception {
		synchronized (ClientHarness.worldLock()) {
			dan.sailors = sailors;
			dan.supplies = supplies;
			// Packet 5 carries supplies first, then sailors.
			ClientHarness.sessionOf(dan).push(new GameServer.Packet(5).vi(supplies).vi(sailors));
		}
		// The client applies the push on its own thread, so the test waits (up to 30 s) until both
		// values have arrived.
		ClientHarness.waitFor(() -> GameData.gameState.sailors == sailors && GameData.gameState.supplies == supplies,
				30000);
	}

	/** Makes room in the hold for the hire picker (at least 10 free), if needed. */
	static void room() throws Exception {
		// The hire picker needs at least 10 free. 10 sailors and 20 supplies use 30 of the 100 and
		// leave 70.
		if (h.city().computeFreeSpace() < 10) {
			crew(10, 20);
		}
	}

	/** The message dialog's text, or null when none is shown. */
	static String message(GameScreen2 d) throws Exception {
		return ClientHarness.messageShown(d, "showMessage", "message");
	}
}
