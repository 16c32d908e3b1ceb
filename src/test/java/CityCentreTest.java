import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

import server.CityCentre;
import server.GameServer;
import server.World;

/**
 * The city centre (市中心, GameMenuScreen; issue 4): players, organisations, tasks and alchemy, each job from the
 * centre's main menu in 泉州 (rows 玩家列表 / 要塞 / 泉州商会 / 格物院 / 皇宫). The tests share one client; each sets the
 * role's world first and gives the client the role's records as the server's pushes would.
 */
public class CityCentreTest {
	/**
	 * Every test plays this account and role; the residents belong to a separate account, so they
	 * appear to the client as other players.
	 */
	static final String USER = "13800000004";
	static final String ROLE = "市中客";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;
	/**
	 * Six residents make the player list longer than one page of five rows, which
	 * listsThePlayersInTheCityPageByPage requires.
	 */
	static final String[] RESIDENTS = {"莲花", "铁牛", "小雨", "老周", "阿福", "云舟"};

	ClientHarness h;

	@Before
	public void toTheCentre() throws Exception {
		h = ClientHarness.get();
		residents();
		// A compose form left open by a whisper or gold test would keep the display off the
		// canvas, so it is cancelled before any key is pressed.
		if (h.current() instanceof ComposeForm) {
			h.command("取消");
		}
		// Up to 12 presses back out of the previous test's panel, closing a shown message with
		// SELECT instead of BACK, until the city menu is the panel.
		if (h.scene() instanceof GamePanel) {
			h.closeMessagesAndGoBack(12, () -> h.panel() instanceof GameMenuScreen, () -> shown() != null);
		}
		// enterCity logs in only when the scene is not already the city.
		h.enterCity(USER, ROLE);
		// the centre's menu is built from the city's organisations (126, pushed after the 123 reply)
		ClientHarness.waitFor(() -> h.city().militaryName != null, 5000);
		// A test that relogged into another port leaves the role there, so it is played again from
		// port 1.
		if (!"泉州".equals(h.city().cityName)) {
			relog(1);
		}
		given(CityCentreTest::plain);
		// SELECT on the city menu's first row opens the centre.
		h.keys(SELECT);
		assertEquals(0, screen());
	}

	// ---- the client ----

	Object get(String field) throws Exception {
		// Fields are looked up on the current panel's own class, so these names resolve only while
		// the centre screen is the panel; any other panel makes the lookup throw.
		return ClientHarness.field(h.panel(), field);
	}

	int screen() throws Exception {
		return (Integer) get("screen");
	}

	int cursor() throws Exception {
		return (Integer) get("cursor");
	}

	String[] list() throws Exception {
		return (String[]) get("listItems");
	}

	String[] entries() throws Exception {
		Record[] e = (Record[]) get("entries");
		String[] names = new String[e.length];
		for (int i = 0; i < e.length; i++) {
			names[i] = e[i].name;
		}
		return names;
	}

	/** The message the screen shows now, or null. */
	String shown() throws Exception {
		return ClientHarness.messageShown(h.panel(), "showMessage", "message");
	}

	String dismiss() throws Exception {
		return h.dismiss(shown());
	}

	/** Presses the keys, then waits for the replies (and the pushes of the same response) to be handled. */
	void ask(int... keys) throws Exception {
		h.pressAndWaitForReply(keys);
		// The extra 400 ms leaves time for pushes of the same response that are dispatched after
		// the active flag has already cleared.
		Thread.sleep(400);
	}

	Item target(String name) {
		// Returns the first client item of that name whose storage is 0 or 1, or null when none
		// matches.
		for (Item i : GameData.targets) {
			if (i.name.equals(name) && i.storage < 2) {
				return i;
			}
		}
		return null;
	}

	/** From the centre's menu: the player list, paged to the player of that name, then the menu on that player. */
	void pick(String name) throws Exception {
		// SELECT on the menu's first row asks for page 0 of the player list.
		ask(SELECT);
		// At most five pages are searched, each RIGHT asking for the next; a name not found by
		// then fails the test.
		for (int page = 0; page < 5; page++) {
			String[] rows = list();
			for (int i = 0; i < rows.length; i++) {
				// Rows read name, spaces, level, so the trailing space keeps a name from matching
				// a longer name that begins with it.
				if (rows[i].startsWith(name + " ")) {
					// The cursor moves down i rows from the first, and SELECT opens the menu on
					// that player (screen 11).
					for (int k = 0; k < i; k++) {
						h.keys(DOWN);
					}
					h.keys(SELECT);
					assertEquals(11, screen());
					return;
				}
			}
			ask(RIGHT);
		}
		throw new AssertionError(name + " not listed");
	}

	/** Leaves the game from the city menu and plays the role again, in the city of that port. */
	void relog(int port) throws Exception {
		// BACK on the city menu opens the exit prompt and SELECT confirms it, taking the role out
		// of play.
		h.keys(BACK, SELECT);
		h.menuIdle(20000);
		// The port is changed in the World only, since the next entry into the city takes the port
		// from the World.
		meanwhile(r -> r.port = port);
		h.login(USER, ROLE);
		h.enterCity(USER, ROLE);
		// The centre's menu needs the organisation push, so the wait lasts until it has arrived.
		ClientHarness.waitFor(() -> h.city().militaryName != null, 5000);
	}

	// ---- the world ----

	static World.Role role() {
		return World.roleNamed(ROLE);
	}

	/** Other players in 泉州, of an account nobody plays (so they count as online). */
	static void residents() throws Exception {
		// The residents are created once per JVM under the world lock; the first resident's
		// presence marks the set as made.
		synchronized (ClientHarness.worldLock()) {
			if (World.roleNamed(RESIDENTS[0]) == null) {
				World.Account a = World.register("13800000014", "-");
				for (int i = 0; i < RESIDENTS.length; i++) {
					// Levels run from 2 to 7, so none equals ROLE's level 1; for i = 3 the
					// arguments are 3, 3 and 0 with level 5.
					World.Role r = World.createRole(a, RESIDENTS[i], i % 4, i % 8, i % 2 == 0 ? 1 : 0);
					r.level = 2 + i;
				}
			}
		}
	}

	/** Changes the role in the world, then hands the client its records (6, 7, 4, 10) as pushes would. */
	void given(Consumer<World.Role> change) throws Exception {
		h.changeRoleAndPush(ROLE, change);
	}

	void meanwhile(Consumer<World.Role> change) throws Exception {
		// Without a push the client keeps its old copy, which lets a test make the server disagree
		// with what the client shows.
		ClientHarness.changeRoleQuietly(ROLE, change);
	}

	/** A level-1 warrior of 中国 in 泉州 with 20000 gold, no organisation, task, spouse or discoveries. */
	static void plain(World.Role r) {
		r.job = 0;
		r.gender = 0;
		r.level = 1;
		r.gold = 20000;
		r.exp = 0;
		r.country = 0;
		r.title = 0;
		r.orgType = 0;
		r.orgId = 0;
		r.orgName = "";
		r.spouseId = 0;
		r.taskStatus = 0;
		r.taskText = "";
		r.items.clear();
		r.cannons.clear();
		r.items.add(new World.Item("铁炮", 1, 1, 800));
		r.items.add(new World.Item("伤药", 8, 1, 100));
		r.discoveries.clear();
		// CityCentre keeps offers, tasks, reports and appraisals per role id outside the role, so
		// each map is cleared separately.
		CityCentre.tasks.remove(r.id);
		CityCentre.offers.remove(r.id);
		CityCentre.reported.remove(r.id);
		CityCentre.appraised.remove(r.id);
		// Port 1 is the city toTheCentre expects, and atSea 0 keeps the role in port.
		r.port = 1;
		r.atSea = 0;
	}

	static void uncount(int op, GameServer.Handler real) {
		// GameServer.on replaces the handler, so this puts back the one saved before countRequests
		// wrapped it.
		GameServer.on(op, real);
	}

	// ---- players ----

	@Test
	public void listsThePlayersInTheCityPageByPage() throws Exception {
		// The real handlers are saved before countRequests wraps them, so finally can restore
		// them.
		GameServer.Handler real41 = ClientHarness.handler(41), real42 = ClientHarness.handler(42);
		AtomicInteger pages = ClientHarness.countRequests(41), profiles = ClientHarness.countRequests(42);
		try {
			List<String> expected = new ArrayList<String>();
			// Expected rows come from the server's own list of roles here, each as the name, three
			// spaces and the level.
			for (World.Role o : CityCentre.here(role())) {
				expected.add(o.name + "   " + o.level);
			}
			assertTrue(expected.size() > 5);
			ask(SELECT);
			assertEquals(1, screen());
			assertArrayEquals(expected.subList(0, 5).toArray(), list());
			ask(RIGHT);
			// Page 1 holds rows 5 to 9, or fewer when the list ends sooner.
			assertArrayEquals(expected.subList(5, Math.min(10, expected.size())).toArray(), list());
			assertEquals(1, (byte) (Byte) get("page"));
			ask(LEFT);
			assertArrayEquals(expected.subList(0, 5).toArray(), list());
			// Three page requests, for the opening, RIGHT and LEFT, show that going back asks the
			// server again; listing requests no profile (42).
			assertEquals(3, pages.get());
			assertEquals(0, profiles.get());
			assertTrue(expected.contains(ROLE + "   1"));
		} finally {
			uncount(41, real41);
			uncount(42, real42);
		}
	}

	@Test
	public void whispersToAPlayer() throws Exception {
		World.Role lotus = World.roleNamed("莲花");
		GameServer.Session other;
		synchronized (ClientHarness.worldLock()) {
			// A second server session for 莲花's account, made through the private factory under the
			// lock, gives the whisper a recipient whose outbox can be read.
			Method m = GameServer.class.getDeclaredMethod("newSession", World.Account.class);
			m.setAccessible(true);
			other = (GameServer.Session) m.invoke(null, lotus.account);
			other.role = lotus;
		}
		try {
			pick("莲花");
			h.keys(SELECT);
			assertTrue(h.current() instanceof ComposeForm);
			assertEquals("发言", ((ComposeForm) h.current()).getTitle());
			h.text(1, "明天一起出海");
			// The client sends at most one chat line per 15 s counted from its start, so the test
			// waits out that limit before sending.
			ClientHarness.waitFor(() -> System.currentTimeMillis() - GameData.startTime > 15500, 20000);
			h.command("发送");
			assertEquals(1, screen());
			ClientHarness.waitFor(() -> ClientHarness.chatBoard().contains("你对莲花说：明天一起出海"), 15000);
			@SuppressWarnings("unchecked")
			List<byte[]> outbox = (List<byte[]>) ClientHarness.field(other, "outbox");
			// The first packet queued for 莲花 carries 101 at index 1, and its UTF-8 text names the
			// sender.
			assertEquals(101, outbox.get(0)[1]);
			assertTrue(new String(outbox.get(0), "UTF-8").contains("市中客对你说：明天一起出海"));
		} finally {
			synchronized (ClientHarness.worldLock()) {
				// The extra session is dropped from the server's map, so 莲花 is no longer played in
				// later tests.
				other.role = null;
				((Map<?, ?>) ClientHarness.field(GameServer.class, "sessions")).remove(other.id);
			}
		}
	}

	@Test
	public void viewsAPlayersProfileToItsLastLine() throws Exception {
		pick("阿里");
		// The player menu's second row requests the profile, shown as screen 12.
		ask(DOWN, SELECT);
		assertEquals(12, screen());
		String[] details = (String[]) get("details");
		assertEquals("昵称： 阿里", details[0]);
		assertEquals("职业： 商人", details[1]);
		assertEquals("国家： 奥斯曼", details[5]);
		assertEquals("头衔： 圣骑士", details[6]);
		assertEquals("组织： 泉州商会", details[7]);
		assertEquals("舰船：小帆船", details[8]);
		// four lines show from the cursor on: the last one comes into view, and the cursor stops there
		h.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		// With nine lines, for example, the cursor stops at 5 even though seven DOWNs were
		// pressed.
		assertEquals(details.length - 4, cursor());
		h.keys(BACK);
		assertEquals(1, screen());
	}

	@Test
	public void showsAPlayerWhoLeftAsOffline() throws Exception {
		pick("铁牛");
		World.Role ox = World.roleNamed("铁牛");
		synchronized (ClientHarness.worldLock()) {
			// atSea is set only after the player menu opened, so the profile request finds 铁牛 out
			// of port.
			ox.atSea = 1;
		}
		try {
			ask(DOWN, SELECT);
			assertEquals("对方已经离线", dismiss());
			// After the message is closed, the player menu stays open.
			assertEquals(11, screen());
		} finally {
			synchronized (ClientHarness.worldLock()) {
				ox.atSea = 0;
			}
		}
	}

	@Test
	public void proposesMarriageOnlyWithTheFee() throws Exception {
		GameServer.Handler real = ClientHarness.handler(50);
		AtomicInteger sent = ClientHarness.countRequests(50);
		try {
			pick("莲花");
			h.keys(DOWN, DOWN, SELECT);
			// With 20000 gold the fee check runs in the client, so no request 50 is sent.
			assertEquals("求婚信需要100000金币手续费，你现在余额不足", dismiss());
			assertEquals(0, sent.get());

			given(r -> r.gold = 150000);
			h.keys(BACK);
			pick("莲花");
			h.keys(DOWN, DOWN, SELECT);
			assertEquals(82, screen());
			assertEquals("求婚信需要100000金币手续费", get("message"));
			ask(SELECT);
			assertEquals("发送求婚信成功", dismiss());
			assertEquals(1, sent.get());
			// 150000 minus the 100000 fee leaves 50000 in both the client and the World.
			assertEquals(50000, GameData.gameState.gold);
			assertEquals(50000, role().gold);
		} finally {
			uncount(50, real);
		}
	}

	@Test
	public void sendsGoldRefusingEmptyAndTooLargeAmounts() throws Exception {
		pick("铁牛");
		h.keys(DOWN, DOWN, DOWN, SELECT);
		assertEquals("发金币", ((ComposeForm) h.current()).getTitle());
		h.command("发送");
		// Empty text counts as not positive and is refused.
		assertEquals("发送的金币必须是正数", dismiss());

		h.keys(BACK);
		pick("铁牛");
		h.keys(DOWN, DOWN, DOWN, SELECT);
		// 20001 is one more than the plain role's 20000 gold.
		h.text(1, "20001");
		h.command("发送");
		assertEquals("发送的金币不能超过你的财产", dismiss());

		h.keys(BACK);
		pick("铁牛");
		h.keys(DOWN, DOWN, DOWN, SELECT);
		h.text(1, "500");
		h.command("发送");
		// command() does not wait for the reply, so the wait is made here.
		h.waitForReply(30000);
		assertEquals("发送金币成功", dismiss());
		// 20000 minus the 500 sent leaves 19500.
		assertEquals(19500, GameData.gameState.gold);
		assertEquals(19500, role().gold);
	}

	// ---- organisations ----

	@Test
	public void showsTheTerritoriesInThreeSteps() throws Exception {
		// military
		h.keys(DOWN, SELECT);
		// Each SELECT narrows the view: the organisations (210), the chosen one's cities (211),
		// then a city's details (212); SELECT there returns to the organisation menu.
		ask(SELECT);
		assertEquals(210, screen());
		assertArrayEquals(new String[] {"泉州水师", "海峡船帮", "马拉巴尔卫队", "近卫军", "里斯本舰队"}, entries());
		ask(SELECT);
		assertEquals(211, screen());
		assertArrayEquals(new String[] {"泉州"}, entries());
		ask(SELECT);
		assertEquals(212, screen());
		assertEquals("泉州 总督蒲寿庚", entries()[0]);
		h.keys(SELECT);
		assertEquals(2, screen());

		// guild
		h.keys(BACK, DOWN, DOWN, SELECT);
		ask(SELECT);
		assertEquals(310, screen());
		assertArrayEquals(new String[] {"泉州商会", "胡椒商会", "航海商会"}, entries());
		// DOWN picks the second guild, 胡椒商会, whose only city is 卡利卡特.
		ask(DOWN, SELECT);
		assertEquals(311, screen());
		assertArrayEquals(new String[] {"卡利卡特"}, entries());
		ask(SELECT);
		assertEquals(312, screen());
		assertEquals("国家 印度", entries()[1]);
		h.keys(SELECT);
		assertEquals(3, screen());

		// research
		h.keys(BACK, DOWN, DOWN, DOWN, SELECT);
		ask(SELECT);
		assertEquals(410, screen());
		assertArrayEquals(new String[] {"格物院", "智慧宫"}, entries());
		ask(DOWN, SELECT);
		assertArrayEquals(new String[] {"伊斯坦布尔"}, entries());
		ask(SELECT);
		assertEquals(412, screen());
		h.keys(SELECT);
		assertEquals(4, screen());
	}

	@Test
	public void selectOnAnEmptyTerritoryListGoesBackToTheMenu() throws Exception {
		GameServer.Handler real = ClientHarness.handler(46);
		// A reply holding one zero byte stands in for the list handler, so screen 210 opens with
		// no entries.
		GameServer.on(46, (s, in) -> s.reply(new GameServer.Packet(46).b(0)));
		try {
			h.keys(DOWN, SELECT);
			ask(SELECT);
			assertEquals(210, screen());
			h.keys(SELECT);
			assertEquals(2, screen());
		} finally {
			uncount(46, real);
		}
	}

	@Test
	public void investsInTheMilitaryWithTheDigitPicker() throws Exception {
		// Both funds are read first, since earlier tests may already have invested.
		int fund = server.City.town(1).militaryFund;
		int shown = h.city().militaryFund;
		h.keys(DOWN, SELECT, DOWN, SELECT);
		assertEquals(22, screen());
		// the picker opens on the last of seven digits: 2 on the thousands
		h.keys(LEFT, LEFT, LEFT, UP, UP, SELECT);
		// From the ones digit, three LEFTs reach the thousands and two UPs raise it to 2, which
		// gives the 2000 confirmed on screen 221.
		assertEquals(221, screen());
		assertEquals("你对要泉州投入2000金币", get("message"));
		ask(SELECT);
		assertEquals("投资成功", dismiss());
		assertEquals(2, screen());
		assertEquals(18000, GameData.gameState.gold);
		assertEquals(shown + 2000, h.city().militaryFund);
		assertEquals(18000, role().gold);
		assertEquals(fund + 2000, server.City.town(1).militaryFund);
	}

	@Test
	public void joinsTheOrganisationOfItsJob() throws Exception {
		// a warrior the military
		h.keys(DOWN, SELECT, DOWN, DOWN, SELECT);
		// The military menu's third row asks to join, confirmed on screen 232.
		assertEquals(232, screen());
		assertEquals("真的要加入泉州水师吗？", get("message"));
		ask(SELECT);
		assertEquals("欢迎加入泉州水师", dismiss());
		assertEquals(1, GameData.gameState.orgType);
		assertEquals(1, GameData.gameState.orgId);
		assertEquals(1, role().orgType);
		assertEquals("泉州水师", role().orgName);

		// a merchant the guild
		given(r -> {
			plain(r);
			r.job = 2;
		});
		// plain cleared the warrior's organisation, so the merchant can join the guild through the
		// guild menu's second row.
		h.keys(BACK, DOWN, DOWN, SELECT, DOWN, SELECT);
		assertEquals(322, screen());
		ask(SELECT);
		assertEquals("欢迎加入泉州商会", dismiss());
		assertEquals(4, GameData.gameState.orgType);
		assertEquals(4, role().orgType);
		assertEquals("泉州商会", role().orgName);

		// an alchemist the research association
		given(r -> {
			plain(r);
			r.job = 3;
		});
		h.keys(BACK, DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
		assertEquals(422, screen());
		ask(SELECT);
		assertEquals("欢迎加入格物院", dismiss());
		assertEquals("格物院", GameData.gameState.orgName);
		assertEquals(3, role().orgType);
		assertEquals(1, role().orgId);
	}

	@Test
	public void takesCitizenship() throws Exception {
		given(r -> {
			r.country = 3;
			r.title = 4;
		});
		// The fifth centre row, 皇宫, and its first entry open the citizenship prompt, 511.
		h.keys(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals(511, screen());
		assertEquals("加入中国将使你变为平民", get("message"));
		ask(SELECT);
		assertEquals("欢迎加入中国", dismiss());
		assertEquals(0, GameData.gameState.country);
		assertEquals(0, GameData.gameState.title);
		assertEquals(0, role().country);
		assertEquals(0, role().title);
	}

	@Test
	public void joinsThePiratesOfAPirateCity() throws Exception {
		// relog starts from the city menu, so the centre is left first.
		h.keys(BACK);
		relog(2);
		given(r -> {
			plain(r);
			// plain sets the port back to 1, so port 2 is set again after it.
			r.port = 2;
		});
		h.keys(SELECT);
		// 马六甲: 玩家列表 / 要塞 only
		assertEquals(2, ((String[]) get("mainItems")).length);
		h.keys(DOWN, SELECT);
		assertEquals("落　　　草", ((String[]) get("militaryItems"))[2]);
		h.keys(DOWN, DOWN, SELECT);
		assertEquals("加入海峡船帮会使你失去国籍和头衔", get("message"));
		ask(SELECT);
		assertEquals("欢迎加入海峡船帮", dismiss());
		assertEquals(2, GameData.gameState.orgType);
		// Joining the pirates sets the country to 14 in both the client and the World.
		assertEquals(14, GameData.gameState.country);
		assertEquals(2, role().orgType);
		assertEquals(14, role().country);
	}

	// ---- tasks ----

	@Test
	public void acceptsAndAbandonsATask() throws Exception {
		// The military menu's fourth row asks for a task; the server keeps its offer in
		// CityCentre.offers.
		h.keys(DOWN, SELECT, DOWN, DOWN, DOWN);
		ask(SELECT);
		assertEquals(70, screen());
		String text = CityCentre.offers.get(role().id).text;
		assertTrue(text.startsWith("泉州军部委托"));
		h.keys(SELECT);
		assertEquals(71, screen());
		// the prompt opens on 取消
		assertEquals(1, cursor());
		// UP moves from 取消 to the accept row.
		ask(UP, SELECT);
		assertEquals("任务已经接受", dismiss());
		assertEquals(text, GameData.gameState.taskText);
		assertEquals(1, GameData.gameState.taskStatus);
		assertEquals(1, role().taskStatus);

		// asked again: the task it has, then the abandon prompt and its fee
		ask(DOWN, DOWN, DOWN, SELECT);
		assertEquals(70, screen());
		h.keys(SELECT);
		assertEquals(1, (byte) (Byte) get("taskStatus"));
		assertEquals(1, cursor());
		ask(UP, SELECT);
		assertEquals("任务已经放弃，扣除100金币", dismiss());
		assertEquals(0, GameData.gameState.taskStatus);
		// Abandoning costs 100, so 20000 becomes 19900.
		assertEquals(19900, GameData.gameState.gold);
		assertEquals(19900, role().gold);
		assertEquals(0, role().taskStatus);
	}

	@Test
	public void refusesATask() throws Exception {
		h.keys(DOWN, SELECT, DOWN, DOWN, DOWN);
		ask(SELECT);
		h.keys(SELECT);
		// SELECT on the prompt's default 取消 refuses the task, and the server drops the offer.
		ask(SELECT);
		assertEquals("任务已经拒绝", dismiss());
		assertEquals(2, screen());
		assertEquals(0, role().taskStatus);
		assertNull(CityCentre.offers.get(role().id));
	}

	@Test
	public void completesATaskWithTheRewardPushed() throws Exception {
		h.keys(DOWN, SELECT, DOWN, DOWN, DOWN);
		ask(SELECT);
		h.keys(SELECT);
		ask(UP, SELECT);
		dismiss();
		// the dispatch is due here now (as if it had been carried from another city)
		synchronized (ClientHarness.worldLock()) {
			CityCentre.tasks.get(role().id).targetCity = 1;
		}
		ask(DOWN, DOWN, DOWN, SELECT);
		assertEquals(70, screen());
		assertTrue(list()[0].startsWith("公文已送到"));
		assertEquals(0, GameData.gameState.taskStatus);
		// The reward is 1000 gold (20000 to 21000) and 100 experience, and it is in client state
		// by the time screen 70 shows.
		assertEquals(21000, GameData.gameState.gold);
		assertEquals(100, GameData.gameState.exp);
		h.keys(SELECT);
		assertEquals(2, screen());
		assertEquals(21000, role().gold);
		assertEquals(0, role().taskStatus);
	}

	@Test
	public void anUpdateTakesExperienceAsWellAsGivingIt() throws Exception {
		int exp = GameData.gameState.exp;
		// 107's body: [1 exp +50][4 exp -20]
		GameData.applyServerUpdate(new DataInputStream(new ByteArrayInputStream(
				new byte[] {2, 1, 0, 0, 0, 0, 50, 4, 0, 0, 0, 0, 20})));
		// +50 then -20 leaves the experience 30 higher, applied directly with no server involved.
		assertEquals(exp + 30, GameData.gameState.exp);
	}

	// ---- alchemy ----

	void toTheAlchemyRoom() throws Exception {
		// The research menu, then its fourth row, opens the alchemy room.
		h.keys(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(44, screen());
	}

	@Test
	public void craftsMagicEquipment() throws Exception {
		given(r -> {
			r.job = 3;
			r.items.add(new World.Item("青铜炮", 5, 1, 1500));
			r.items.add(new World.Item("红宝石", 7, 1, 1200));
			r.items.add(new World.Item("红宝石", 7, 1, 1200));
		});
		toTheAlchemyRoom();
		// The first entry crafts equipment; screen 443 lists only the bronze cannon as a base.
		h.keys(SELECT, SELECT);
		assertEquals(443, screen());
		assertArrayEquals(new String[] {"青铜炮"}, list());
		h.keys(SELECT, DOWN, SELECT);
		assertArrayEquals(new String[] {"红宝石", "红宝石"}, list());
		h.keys(SELECT, DOWN, DOWN, SELECT, DOWN, SELECT);
		assertEquals(441, screen());
		ask(DOWN, DOWN, DOWN, SELECT);
		assertEquals("合成成功：魔法青铜炮 获得50经验值", dismiss());
		assertEquals(441, screen());
		assertNotNull(target("魔法青铜炮"));
		assertNull(target("红宝石"));
		assertEquals(50, GameData.gameState.exp);
		assertNotNull(role().item(target("魔法青铜炮").itemId));
		// One cannon and two rubies become one item, so three remain: the two starting items and
		// 魔法青铜炮.
		assertEquals(3, role().items.size());
	}

	@Test
	public void craftsAPotion() throws Exception {
		given(r -> {
			r.job = 3;
			r.items.add(new World.Item("红宝石", 7, 1, 1200));
		});
		toTheAlchemyRoom();
		h.keys(DOWN, SELECT);
		assertEquals(442, screen());
		h.keys(SELECT);
		assertArrayEquals(new String[] {"伤药"}, list());
		h.keys(SELECT, DOWN, SELECT, SELECT);
		ask(DOWN, DOWN, SELECT);
		assertEquals("合成成功：魔法伤药 获得30经验值", dismiss());
		assertEquals(442, screen());
		assertNotNull(target("魔法伤药"));
		assertNull(target("红宝石"));
		// The potion craft uses up the ruby, so three items become two.
		assertEquals(2, role().items.size());
	}

	@Test
	public void aFailedEnchantLeavesTheCannonEquipped() throws Exception {
		final int[] gun = new int[1];
		given(r -> {
			r.job = 3;
			World.Item g = new World.Item("青铜炮", 5, 0, 1500);
			gun[0] = g.id;
			r.items.add(g);
			// The cannon's id is also in cannons, so it is equipped when the crafting starts.
			r.cannons.add(g.id);
			r.items.add(new World.Item("红宝石", 7, 1, 1200));
			r.items.add(new World.Item("蓝宝石", 7, 1, 1200));
		});
		toTheAlchemyRoom();
		h.keys(SELECT, SELECT, SELECT, DOWN, SELECT, SELECT, DOWN, DOWN, SELECT, DOWN, SELECT);
		// one stone was sold meanwhile
		meanwhile(r -> r.items.removeIf(i -> i.name.equals("蓝宝石")));
		ask(DOWN, DOWN, DOWN, SELECT);
		assertEquals("合成材料错误", dismiss());
		// After the failed craft, the equipped list still holds the same id and the cannon's
		// storage stays 0.
		assertArrayEquals(new int[] {gun[0]}, GameData.gameState.cannons);
		assertEquals(0, target("青铜炮").storage);
	}

	// ---- discoveries ----

	@Test
	public void reportsDiscoveries() throws Exception {
		given(r -> {
			r.discoveries.add("青铜古镜");
			r.discoveries.add("石碑拓片");
		});
		// The research menu's fifth row lists the discoveries to report, screen 45.
		h.keys(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN);
		ask(SELECT);
		assertEquals(45, screen());
		assertArrayEquals(new String[] {"青铜古镜", "石碑拓片"}, list());
		ask(SELECT);
		assertEquals("报告成功，获得金币600", dismiss());
		// One report pays 600, so 20000 becomes 20600.
		assertEquals(20600, GameData.gameState.gold);
		assertEquals(20600, role().gold);
		// the list left has one row, and the cursor stays on it
		assertEquals(45, screen());
		assertArrayEquals(new String[] {"石碑拓片"}, list());
		h.keys(DOWN);
		// DOWN on a one-row list keeps the cursor at 0.
		assertEquals(0, cursor());
		ask(SELECT);
		assertEquals("没有可报告的发现物", dismiss());
		assertEquals(4, screen());
		// The World shows both reports paid: 20000 + 2 × 600 = 21200.
		assertEquals(21200, role().gold);
	}

	@Test
	public void appraisesDiscoveries() throws Exception {
		given(r -> {
			r.discoveries.add("青铜古镜");
			r.discoveries.add("石碑拓片");
		});
		h.keys(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, DOWN);
		ask(SELECT);
		assertEquals(46, screen());
		// DOWN selects the second discovery, 石碑拓片, and its confirmation is screen 461.
		h.keys(DOWN, SELECT);
		assertEquals(461, screen());
		assertEquals("鉴定需要1000金币，鉴定吗？", get("message"));
		ask(SELECT);
		assertEquals("鉴定成功，获得经验值80, 石碑拓片是一件古代的珍品", dismiss());
		// The 1000 appraisal fee takes 20000 to 19000.
		assertEquals(19000, GameData.gameState.gold);
		assertEquals(80, GameData.gameState.exp);
		assertEquals(19000, role().gold);
		assertEquals(46, screen());
		assertArrayEquals(new String[] {"青铜古镜"}, list());
	}

	@Test
	public void appraisingTheLastOfAPageShowsThePageBefore() throws Exception {
		given(r -> {
			// Six discoveries give five on page 0 and the sixth alone on page 1.
			for (int i = 1; i <= 6; i++) {
				r.discoveries.add("古物" + i);
			}
		});
		h.keys(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, DOWN);
		ask(SELECT);
		assertEquals(5, list().length);
		ask(RIGHT);
		assertArrayEquals(new String[] {"古物6"}, list());
		h.keys(SELECT);
		ask(SELECT);
		h.waitForReply(30000);
		dismiss();
		assertEquals(46, screen());
		// With page 1 emptied, the screen falls back to page 0 and its five rows.
		assertEquals(0, (byte) (Byte) get("page"));
		assertArrayEquals(new String[] {"古物1", "古物2", "古物3", "古物4", "古物5"}, list());
	}

	// ---- leave ----

	@Test
	public void leavesBackToTheCityMenu() throws Exception {
		h.keys(DOWN, SELECT);
		assertEquals(2, screen());
		h.keys(BACK);
		assertEquals(0, screen());
		// The second BACK leaves the centre: the city menu is the panel again and no reply is
		// awaited.
		h.keys(BACK);
		assertTrue(h.panel() instanceof MainMenuScreen);
		assertFalse((Boolean) ClientHarness.field(h.scene(), "active"));
	}
}
