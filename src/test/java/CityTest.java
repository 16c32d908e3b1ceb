import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import server.City;
import server.GameServer;

/** The city frame (issue 3): entering the city, its menu, chat, leaving, lost connections and the heartbeat. */
public class CityTest {
	static final String USER = "13800000003";
	static final String ROLE = "城客";
	static final int UP = -1, DOWN = -2, SELECT = -5, BACK = -7, STAR = 42, POUND = 35;

	ClientHarness h;

	@Before
	public void setUp() throws Exception {
		h = ClientHarness.get();
	}

	/** What the city scene draws now, as RGB pixels of the 176 x 208 screen. */
	int[] draw() {
		return ClientHarness.pixelsOf(h.city());
	}

	/**
	 * Pixels in the box whose red, green and blue each reach those of color, or for a colour with a zero channel,
	 * stay below 0x90 there (text is drawn smoothed, so its colour is met only roughly).
	 */
	static int count(int[] rgb, int x0, int y0, int x1, int y1, int color) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				boolean all = true;
				for (int shift = 0; shift < 24; shift += 8) {
					int want = color >> shift & 0xFF, have = rgb[y * 176 + x] >> shift & 0xFF;
					all &= want == 0 ? have < 0x90 : have >= want;
				}
				if (all) {
					n++;
				}
			}
		}
		return n;
	}

	void leaveCity() throws Exception {
		if (h.scene() instanceof GamePanel) {
			h.enterCity(USER, ROLE);
			h.keys(BACK, SELECT);
			h.menuIdle(20000);
		}
	}

	@Test
	public void entersTheCityAfterRoleLogin() throws Exception {
		h.enterCity(USER, ROLE);
		// 126 and 11 come in the frames after the 123 reply
		ClientHarness.waitFor(() -> h.city().marketGoods != null, 2000);
		assertEquals("泉州", h.city().cityName);
		assertEquals(3, h.city().cities.length);
		assertEquals("泉州", h.city().cities[0].name);
		assertEquals("泉州水师", h.city().militaryName);
		assertEquals(5, h.city().marketGoods.length);
		int[] rgb = draw();
		// name and country at the top left, language and region at the top right, in light text
		assertTrue(count(rgb, 20, 3, 60, 30, 0xA0A0A0) > 30);
		assertTrue(count(rgb, 140, 3, 176, 30, 0xA0A0A0) > 30);
		// the map strip at the left above the frame, the buildings at the right
		assertEquals(0x4A7A3A, rgb[140 * 176 + 20] & 0xFFFFFF);
		assertEquals(0x927252, rgb[100 * 176 + 160] & 0xFFFFFF);
		// the menu's six rows
		assertTrue(count(rgb, 58, 42, 118, 156, 0xA0A0A0) > 300);
	}

	@Test
	public void opensEachCityMenuEntryAndComesBack() throws Exception {
		h.enterCity(USER, ROLE);
		Class<?>[] screens = {GameMenuScreen.class, PortScreen.class, MessageBoxCanvas.class, HomeStorageScreen.class,
				GameScreen2.class, ItemScreen.class};
		for (int i = 0; i < screens.length; i++) {
			for (int k = 0; k < i; k++) {
				h.keys(DOWN);
			}
			h.keys(SELECT);
			h.waitForReply(20000);
			assertSame(screens[i], h.panel().getClass());
			draw();
			h.keys(BACK);
			ClientHarness.waitFor(() -> h.panel() instanceof MainMenuScreen, 5000);
		}
		// up from the first row wraps to the last
		h.keys(UP, SELECT);
		assertSame(ItemScreen.class, h.panel().getClass());
		h.keys(BACK);
	}

	@Test
	public void chatsOnTheBoard() throws Exception {
		h.enterCity(USER, ROLE);
		final AtomicInteger sent = ClientHarness.countRequests(100);
		try {
			GameData.statusText = "";
			h.keys(POUND);
			assertTrue(h.current() instanceof ComposeForm);
			h.text(1, "");
			h.command("发送");
			assertTrue(h.current() instanceof GameScreen);
			assertEquals("不能发布空信息", GameData.statusText);

			// one line per 15 s
			ClientHarness.waitFor(() -> System.currentTimeMillis() - GameData.startTime > 15500, 20000);
			h.keys(POUND);
			h.text(1, "今天出海吗");
			h.command("发送");
			ClientHarness.waitFor(() -> ClientHarness.chatBoard().contains("城客：今天出海吗"), 15000);
			assertEquals(1, sent.get());
			int[] rgb = new int[176 * 208];
			Image img = Image.createImage(176, 208);
			img.getGraphics().fillRect(0, 0, 176, 208);
			GameScreen.overlayScene.paint(img.getGraphics());
			img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
			assertTrue("a yellow line at the bottom", count(rgb, 0, 190, 176, 208, 0xC0C000) > 10);

			// the board stays under the other screens
			h.keys(DOWN, SELECT);
			assertTrue((Boolean) ClientHarness.field(GameScreen.class, "overlayVisible"));
			h.keys(STAR);
			assertTrue(MessageBoard.expanded);
			h.keys(STAR);
			assertFalse(MessageBoard.expanded);
			h.keys(BACK);
		} finally {
			GameServer.on(100, City::chat);
		}
	}

	@Test
	public void leavesTheGameFromTheExitConfirm() throws Exception {
		h.enterCity(USER, ROLE);
		h.keys(BACK);
		h.keys(DOWN, SELECT);
		assertTrue("取消 keeps the city", h.panel() instanceof MainMenuScreen);
		h.keys(BACK, SELECT);
		assertTrue(h.scene() instanceof MenuScreen);
		h.menuIdle(20000);
		assertFalse(GameScreen.connected);
		// the server has taken the role out of play
		GameServer.Session s = (GameServer.Session) ((Map<?, ?>) ClientHarness.field(GameServer.class, "sessions"))
				.get(GameData.sessionParamName);
		assertEquals(USER, s.account.user);
		assertEquals(null, s.role);
	}

	@Test
	public void returnsToLoginWhenTheServerForgetsTheSession() throws Exception {
		h.enterCity(USER, ROLE);
		((Map<?, ?>) ClientHarness.field(GameServer.class, "sessions")).clear();
		// the next request is the idle heartbeat
		ClientHarness.waitFor(() -> h.scene() instanceof MenuScreen, 25000);
		assertEquals("服务器连接已断，请您重新登陆", ClientHarness.messageBoxText());
		assertFalse(GameScreen.connected);
		h.keys(SELECT);
	}

	@Test
	public void returnsToLoginWhenTheCityNeverAnswers() throws Exception {
		leaveCity();
		GameServer.on(123, (s, in) -> { });
		try {
			h.login(USER, ROLE);
			assertTrue(h.city() != null && (Boolean) ClientHarness.field(h.city(), "active"));
			long start = System.currentTimeMillis();
			ClientHarness.waitFor(() -> h.scene() instanceof MenuScreen, 70000);
			assertTrue(System.currentTimeMillis() - start > 50000);
			assertEquals("连接服务器超时，请您重新登陆", ClientHarness.messageBoxText());
			h.keys(SELECT);
		} finally {
			GameServer.on(123, City::enter);
		}
	}

	@Test
	public void sendsTheHeartbeatWhenIdle() throws Exception {
		h.enterCity(USER, ROLE);
		final AtomicLong beat = new AtomicLong();
		GameServer.on(99, (s, in) -> beat.compareAndSet(0, System.currentTimeMillis()));
		try {
			long idleSince = GameScreen.lastActivityTime;
			ClientHarness.waitFor(() -> beat.get() != 0, 25000);
			assertTrue(beat.get() - idleSince >= 15000);
		} finally {
			GameServer.on(99, (s, in) -> { });
		}
		assertTrue("still in the city", h.scene() instanceof GamePanel);
	}
}
