/*
 * Drives the client at sea by key presses and checks three things: the sea scene's private fields,
 * the menu opened over it, and the server's World role, which the test reads and edits under the
 * server's lock. Before each test the client returns to the login screen and the role 航海家 is put
 * at sea with fixed health, gold, crew, supplies, skills and ship speed. sail then writes a cell
 * and pixel position and logs in, and helpers wait on the scene's busy flag between keys. Each key
 * so acts on a scene that has handled its last reply. A background watcher collects every message
 * text the scene shows, so region and current notices can be checked after they are gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

import server.GameServer;
import server.Sea;
import server.World;

/**
 * At sea (issue 10): the sea scene (RegisterScreen), the menu over it (TownScreen) and the battle playback
 * (BattleScene). Each test logs the role 航海家 in at a place at sea (or sets sail from 泉州's dock) and works the job
 * with the keys; the tests share one client.
 */
public class SeaTest {
	static final String USER = "13800000010";
	static final String ROLE = "航海家";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
	/** 泉州's cell and the cells round it (the npcs 林海, 陈船长 and 阿依莎 sail in 泉州's cell). */
	static final int QUANZHOU = Sea.portCell(1);

	ClientHarness h;
	World.Role me;

	@Before
	public void toTheLoginScreen() throws Exception {
		h = ClientHarness.get();
		// A compose form left open by a test is cancelled first, so the checks below see the scene
		// and not the form.
		if (h.current() instanceof ComposeForm) {
			h.command("取消");
		}
		if (!(h.scene() instanceof MenuScreen)) {
			GameScreen.returnToLogin(false);
		}
		synchronized (lock()) {
			World.Account a = World.account(USER);
			// The role is created on the first test and found through its account on every later
			// one.
			me = a == null ? World.createRole(World.register(USER, "abc123"), ROLE, 0, 0, 0) : a.roles.get(0);
			me.atSea = 1;
			me.port = 1;
			me.hp = me.maxHp = 100;
			me.exp = 0;
			me.level = 1;
			me.gold = 20000;
			me.sailors = 10;
			me.supplies = 200;
			me.orgType = 0;
			me.country = 0;
			// Skills are cleared to zeros, so the skill tests set only the one they use.
			me.skills = new byte[19];
			me.ship.speed = 4;
			me.ship.minCrew = 5;
			// Drops the server's sea state for this role, such as the stealth flag, so none
			// carries into the next test.
			Sea.states.remove(me.id);
		}
	}

	// ---- getting to sea ----

	/** Logs in with the role at sea at place {cell, x, y}; returns when the map is drawn. */
	RegisterScreen sail(int... place) throws Exception {
		// Written under the lock before login, so the server places the ship there when the role
		// logs in.
		synchronized (lock()) {
			me.cell = place[0];
			me.x = place[1];
			me.y = place[2];
		}
		h.login(USER, ROLE);
		ClientHarness.waitFor(() -> h.scene() instanceof RegisterScreen, 30000);
		idle();
		return sea();
	}

	RegisterScreen sea() {
		return (RegisterScreen) h.scene();
	}

	TownScreen menu() throws Exception {
		return (TownScreen) f(sea(), "menu");
	}

	/** Waits until the sea scene waits for no reply (or is gone). */
	void idle() throws Exception {
		// Also passes once the scene is no longer the sea scene, so it doesn't block after
		// entering a port or a city.
		ClientHarness.waitFor(() -> !(h.scene() instanceof RegisterScreen) || !(Boolean) f(h.scene(), "busy"), 30000);
	}

	/** Keys, each once the scene waits for no reply. */
	void press(int... keys) throws Exception {
		for (int k : keys) {
			idle();
			h.keys(k);
		}
		idle();
	}

	/** Opens the sea menu and picks the main row with this label. */
	void pick(String row) throws Exception {
		press(BACK);
		String[] rows = (String[]) f(menu(), "currentMenu");
		int i = Arrays.asList(rows).indexOf(row);
		assertTrue(row + " not in " + Arrays.toString(rows), i >= 0);
		for (int k = 0; k < i; k++) {
			press(DOWN);
		}
		press(OK);
	}

	int page() throws Exception {
		return (Integer) f(menu(), "screenState");
	}

	String notice() throws Exception {
		// Null when the menu shows no message.
		return (Boolean) f(menu(), "showMessage") ? (String) f(menu(), "message") : null;
	}

	List<String> rows() throws Exception {
		return Arrays.asList((String[]) f(menu(), "playerNames"));
	}

	/** Waits for the ships list that the 91 of every 15 s brings. */
	void waitForShips() throws Exception {
		ClientHarness.waitFor(() -> (Byte) f(sea(), "shipCount") > 0, 20000);
	}

	static Object f(Object o, String name) throws Exception {
		return ClientHarness.field(o, name);
	}

	static Object lock() throws Exception {
		return ClientHarness.field(GameServer.class, "lock");
	}

	/**
	 * Cells are numbered row by row: cell(28, 4) is 4 × Sea.COLS + 28.
	 */
	static int cell(int col, int row) {
		return row * Sea.COLS + col;
	}

	// ---- the jobs ----

	@Test
	public void putToSeaFromTheDock() throws Exception {
		synchronized (lock()) {
			// With atSea 0, enterCity starts in the city, so the test can sail out from the dock.
			me.atSea = 0;
		}
		h.enterCity(USER, ROLE);
		// Each key waits for the scene's active flag to clear; the rows are 码头, 出海 and 确定.
		for (int k : new int[] {DOWN, DOWN, DOWN, DOWN, OK, OK, OK}) { // 码头, 出海, 确定
			ClientHarness.waitFor(() -> !(Boolean) f(h.scene(), "active"), 30000);
			h.keys(k);
		}
		ClientHarness.waitFor(() -> h.scene() instanceof RegisterScreen, 30000);
		idle();
		int[] place = Sea.besidePort(1);
		// Index 4 of the loaded cells is the ship's own cell, and every loaded cell must have its
		// data.
		assertEquals(place[0], ((RecordData[]) f(sea(), "cells"))[4].cellId);
		for (RecordData c : (RecordData[]) f(sea(), "cells")) {
			assertNotNull(c.data);
		}
		assertEquals(1, me.atSea);
		press(BACK);
		// At sea beside 泉州 the menu's fourth row is the port name spread by UiHelper.
		assertEquals(UiHelper.spreadChars("泉州"), ((String[]) f(menu(), "currentMenu"))[3]);
	}

	@Test
	public void enclosedShipIsFreed() throws Exception {
		RegisterScreen s = sail(QUANZHOU, 200, 200); // inland on 泉州's island
		// The server moves the ship off the inland point, and the client's position matches the
		// server's.
		assertTrue(me.x != 200 || me.y != 200);
		assertEquals(me.x, GameData.gameState.posX);
		assertEquals(me.y, GameData.gameState.posY);
		assertFalse((Boolean) f(s, "waiting"));
		assertEquals(QUANZHOU, ((RecordData[]) f(s, "cells"))[4].cellId);
	}

	@Test
	public void putToSeaInTheLastRowOfTheWorld() throws Exception {
		RegisterScreen s = sail(cell(20, 19), 100, 350);
		// the block's centre is the cell above; the ship is 350 px down its bottom row, the view at the block's foot
		assertEquals(800 + 350, (Integer) f(s, "shipScreenY") - (Integer) f(s, "offsetX"));
		assertEquals(208 - 1200, f(s, "offsetX"));
	}

	@Test
	public void steerAndChangeSpeed() throws Exception {
		// 南亚's row 4 has a current to the east, row 3 none; the ship is 8 px below the line between them
		RegisterScreen s = sail(cell(28, 4), 100, 8);
		List<String> seen = watchMessages(s);
		// Counts requests of type 119; moving within the loaded block must make none.
		AtomicInteger mapRequests = ClientHarness.countRequests(119);
		// Each UP raises cursor (the speed) by one, to 2 after two presses; offsetX is compared
		// with later values to see the view scroll.
		press(UP, UP);
		assertEquals(2, f(s, "cursor"));
		int y = (Integer) f(s, "offsetX");
		// into the cell above, inside the loaded block
		ClientHarness.waitFor(() -> GameData.gameState.cityId == cell(28, 3), 10000);
		Thread.sleep(500);
		assertTrue((Integer) f(s, "offsetX") > y); // the view scrolls up
		// Two DOWN presses bring the speed back to 0, and leaving row 4's current shows its one
		// message.
		press(DOWN, DOWN);
		assertEquals(0, f(s, "cursor"));
		assertEquals(0, mapRequests.get());
		assertEquals(Arrays.asList("脱离洋流海域"), seen);
		// the next 91 names the ship's own cell
		ClientHarness.waitFor(() -> me.cell == cell(28, 3), 20000);
		assertEquals(GameData.gameState.posY, me.y);
		// DOWN while stopped turns the ship round (dirState 1) at speed 1; LEFT then sets dirState
		// 2 without changing the speed.
		press(DOWN);
		assertEquals(1, f(s, "dirState")); // turned round, speed 1
		assertEquals(1, f(s, "cursor"));
		press(LEFT);
		assertEquals(2, f(s, "dirState"));
		assertEquals(1, f(s, "cursor"));
	}

	@Test
	public void streamTheMapWestWithRegionMessages() throws Exception {
		// row 6, along the top of the cells; 东亚 (col 29) to 南亚 (col 28 and 27)
		RegisterScreen s = sail(cell(29, 6), 100, 16);
		List<String> seen = watchMessages(s);
		press(LEFT, LEFT, LEFT, LEFT, LEFT);
		// The wait lasts until the cell two columns west is the centre of the loaded block; the
		// region message and the cell ids on the server and the client are checked after that.
		ClientHarness.waitFor(() -> ((RecordData[]) f(s, "cells"))[4].cellId == cell(27, 6), 40000);
		press(RIGHT, RIGHT, RIGHT, RIGHT);
		assertTrue(seen.toString(), seen.contains("进入[南亚]"));
		for (RecordData c : (RecordData[]) f(s, "cells")) {
			assertNotNull(c.data);
		}
		assertEquals(cell(27, 6), GameData.gameState.cityId);
		assertEquals(cell(27, 6), me.cell);
	}

	@Test
	public void streamTheMapEastWithRegionMessages() throws Exception {
		RegisterScreen s = sail(cell(28, 6), 300, 16);
		List<String> seen = watchMessages(s);
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		ClientHarness.waitFor(() -> ((RecordData[]) f(s, "cells"))[4].cellId == cell(29, 6), 30000);
		ClientHarness.waitFor(() -> seen.contains("进入[东亚]"), 10000);
		assertEquals(cell(29, 6), me.cell);
	}

	@Test
	public void streamTheMapNorthIntoACurrent() throws Exception {
		// 东亚's row 7 has a current to the south; sailing north from row 8 along the cells' west edge
		RegisterScreen s = sail(cell(30, 8), 16, 200);
		List<String> seen = watchMessages(s);
		press(UP, UP, UP, UP);
		ClientHarness.waitFor(() -> seen.contains("洋流区域：南向"), 30000);
		ClientHarness.waitFor(() -> ((RecordData[]) f(s, "cells"))[4].cellId == cell(30, 7), 30000);
	}

	@Test
	public void streamTheMapSouthIntoACurrent() throws Exception {
		RegisterScreen s = sail(cell(30, 6), 16, 200);
		List<String> seen = watchMessages(s);
		press(DOWN, DOWN, DOWN, DOWN, DOWN);
		ClientHarness.waitFor(() -> ((RecordData[]) f(s, "cells"))[4].cellId == cell(30, 7), 30000);
		ClientHarness.waitFor(() -> seen.contains("洋流区域：南向"), 10000);
	}

	@Test
	public void seeTheShipsNearBy() throws Exception {
		sail(Sea.besidePort(1));
		waitForShips();
		pick("玩家列表");
		press(OK); // 附近玩家
		assertEquals(11, page());
		// The three ships sailing in 泉州's cell in the order listed, and the scene's shipCount
		// agrees.
		assertEquals(Arrays.asList("林海", "陈船长", "阿依莎"), rows());
		assertEquals(3, (byte) (Byte) f(sea(), "shipCount"));
	}

	@Test
	public void pageTheAreaPlayers() throws Exception {
		sail(Sea.besidePort(1));
		pick("玩家列表");
		press(DOWN, OK); // 地区玩家
		assertEquals(12, page());
		// 地区玩家 shows five rows per page, each a name and a level three spaces apart; two pages,
		// the second ending with this role at level 1.
		assertEquals(5, rows().size());
		assertEquals("林海   5", rows().get(0));
		assertEquals(2, f(menu(), "pageCount"));
		press(RIGHT);
		assertEquals(1, (byte) (Byte) f(menu(), "pageIndex"));
		assertEquals(Arrays.asList("钱多多   7", "周舵手   2", "海蛇   6", ROLE + "   1"), rows());
	}

	@Test
	public void whisperToAPlayer() throws Exception {
		World.Role lin = World.roleNamed("林海");
		GameServer.Session other;
		synchronized (lock()) {
			// Makes a second server session for 林海 through the private newSession, so a whisper to
			// him lands in its outbox; the finally block clears its role and removes it from
			// sessions.
			Method m = GameServer.class.getDeclaredMethod("newSession", World.Account.class);
			m.setAccessible(true);
			other = (GameServer.Session) m.invoke(null, lin.account);
			other.role = lin;
		}
		try {
			sail(Sea.besidePort(1));
			waitForShips();
			pick("玩家列表");
			press(OK, OK, OK); // 附近玩家, 林海, 悄悄话
			assertTrue(h.current() instanceof ComposeForm);
			h.text(1, "一起去马六甲");
			ClientHarness.waitFor(() -> System.currentTimeMillis() - GameData.startTime > 15500, 20000);
			h.command("发送");
			ClientHarness.waitFor(() -> {
				@SuppressWarnings("unchecked")
				List<byte[]> out = (List<byte[]>) f(other, "outbox");
				// The first queued packet is decoded as UTF-8 and must contain the sender's name
				// with the whisper text.
				return !out.isEmpty() && new String(out.get(0), "UTF-8").contains(ROLE + "对你说：一起去马六甲");
			}, 15000);
		} finally {
			synchronized (lock()) {
				other.role = null;
				((Map<?, ?>) f(GameServer.class, "sessions")).remove(other.id);
			}
		}
	}

	@Test
	public void viewAPlayersProfile() throws Exception {
		sail(Sea.besidePort(1));
		waitForShips();
		pick("玩家列表");
		press(OK, OK, DOWN, OK); // 附近玩家, 林海, 查看
		// 查看 opens the profile page (111); OK returns to page 0.
		assertEquals(111, page());
		String[] lines = (String[]) f(menu(), "profileLines");
		assertEquals("昵称：林海", lines[0]);
		assertEquals("职业：商人", lines[1]);
		assertEquals("种族：中国人", lines[2]);
		assertEquals("国家：中国", lines[5]);
		assertEquals("舰船：小帆船", lines[8]);
		press(OK);
		assertEquals(0, page());
	}

	@Test
	public void attackAPlayer() throws Exception {
		sail(Sea.besidePort(1));
		waitForShips();
		pick("玩家列表");
		press(OK, DOWN, OK, DOWN, DOWN, OK); // 附近玩家, 陈船长, 攻击
		assertEquals(5, page());
		// 攻击 opens the tactics page (5) with five rows, and the scene's message counts 30 s down
		// with the default tactic.
		assertEquals(Arrays.asList("保守作战", "大胆作战", "勇猛作战", "逃　　跑", "投　　降"), rows());
		assertEquals("30秒后战斗开始保守作战", f(sea(), "message"));
	}

	@Test
	public void personalInfo() throws Exception {
		synchronized (lock()) {
			me.discoveries.clear();
			me.discoveries.add("一只古瓷瓶");
		}
		sail(Sea.besidePort(1));
		pick("个人资料");
		assertTrue((Boolean) f(menu(), "inSubScreen"));
		ItemScreen info = (ItemScreen) f(menu(), "subScreen");
		press(OK, DOWN, DOWN, DOWN, OK); // 资料, 发现物 (72)
		ClientHarness.waitFor(() -> Arrays.asList((String[]) f(info, "lines")).contains("一只古瓷瓶"), 15000);
		press(BACK, BACK, BACK);
		assertFalse((Boolean) f(menu(), "inSubScreen"));
		assertEquals(0, page());
	}

	@Test
	public void healWithTheSkill() throws Exception {
		synchronized (lock()) {
			me.hp = 60;
			me.skills[8] = 2;
		}
		sail(Sea.besidePort(1));
		pick("技　　　能");
		press(OK); // 医疗
		// 医疗 at skill level 2 heals 20: 60 becomes 80 on the server and the client.
		assertEquals("通过医疗HP增加20", notice());
		assertEquals(80, GameData.gameState.hp);
		assertEquals(80, me.hp);
	}

	@Test
	public void stealthOnAndOff() throws Exception {
		RegisterScreen s = sail(Sea.besidePort(1));
		pick("技　　　能");
		press(DOWN, OK); // 潜行
		// 潜行 sets direction 1 and closes the menu; the option then reads 解除潜行, and choosing it
		// again clears the flag and sets direction 0.
		assertEquals(1, s.getDirection());
		assertFalse(menu().active);
		assertTrue(Sea.states.get(me.id).stealth);
		pick("技　　　能");
		assertEquals("解除潜行", ((String[]) f(menu(), "skillOptions"))[1]);
		press(DOWN, OK);
		assertEquals(0, s.getDirection());
		assertFalse(Sea.states.get(me.id).stealth);
	}

	@Test
	public void scoutTheSea() throws Exception {
		sail(Sea.besidePort(1));
		pick("技　　　能");
		press(DOWN, DOWN, OK); // 侦查
		// Scouting names the three ships in the cell and the port there.
		assertEquals("侦察：附近有3艘船：林海、陈船长、阿依莎；此处有港口泉州", notice());
	}

	@Test
	public void approachAPortAndEnter() throws Exception {
		sail(Sea.besidePort(1));
		pick(UiHelper.spreadChars("泉州"));
		// With the defaults from setUp the port row enters 泉州 at once; orgType 2 with country 10
		// instead opens page 4 to choose 进港 or 攻城.
		ClientHarness.waitFor(() -> h.scene() instanceof GamePanel && !(Boolean) f(h.scene(), "active"), 30000);
		assertEquals("泉州", ((GamePanel) h.scene()).cityName);
		assertEquals(1, GameData.gameState.port);
		assertEquals(0, me.atSea);
	}

	@Test
	public void approachAPortAndChooseToEnter() throws Exception {
		synchronized (lock()) {
			me.orgType = 2;
			me.country = 10;
		}
		sail(Sea.besidePort(1));
		pick(UiHelper.spreadChars("泉州"));
		assertEquals(4, page()); // 进港 / 攻城
		press(OK);
		ClientHarness.waitFor(() -> h.scene() instanceof GamePanel && !(Boolean) f(h.scene(), "active"), 30000);
		assertEquals("泉州", ((GamePanel) h.scene()).cityName);
	}

	@Test
	public void attackACity() throws Exception {
		synchronized (lock()) {
			me.orgType = 2;
			me.country = 10;
		}
		sail(Sea.besidePort(1));
		pick(UiHelper.spreadChars("泉州"));
		press(DOWN, OK); // 攻城
		assertEquals(5, page());
		assertEquals(Arrays.asList("保守作战", "大胆作战", "勇猛作战"), rows());
	}

	@Test
	public void goAshoreAndFind() throws Exception {
		synchronized (lock()) {
			me.discoveries.clear();
		}
		// The find at spot 1 gives 50 experience: 0 becomes 50 on the server and the client adds
		// the same.
		sail(Sea.besideSpot(1));
		int exp = GameData.gameState.exp;
		pick("上　　　岸");
		assertEquals("你在岛上的沙滩下挖出了一只古瓷瓶, 获得50经验值", notice());
		assertEquals(exp + 50, GameData.gameState.exp);
		assertEquals(50, me.exp);
	}

	@Test
	public void goAshoreAndForceTheTrap() throws Exception {
		synchronized (lock()) {
			// With skill 1 set, spot 2 opens the trap page (42); forcing it costs 30 life (100 to
			// 70) and gives 80 experience.
			me.skills[1] = 1;
		}
		sail(Sea.besideSpot(2));
		pick("上　　　岸");
		assertEquals("岛上的山洞里有一道机关", notice());
		assertEquals(42, page());
		press(OK, OK); // close the notice, 硬闯
		assertEquals("你在洞中找到了一把古剑, 获得80经验值", notice());
		assertEquals(70, GameData.gameState.hp);
		assertEquals(70, me.hp);
		assertEquals(0, page());
	}

	@Test
	public void fightABattleAndSeeTheResult() throws Exception {
		RegisterScreen s = sail(Sea.besidePort(1));
		waitForShips();
		int gold = me.gold;
		// The ship is under way north before the fight, so an unchanged offsetX after the playback
		// shows it stayed still; gold may rise but never fall.
		press(UP); // under way north
		pick("玩家列表");
		press(OK, DOWN, OK, DOWN, DOWN, OK); // 附近玩家, 陈船长, 攻击
		int y = (Integer) f(s, "offsetX");
		press(OK); // 保守作战
		TownScreen m = menu();
		ClientHarness.waitFor(() -> (Boolean) f(m, "inSubView"), 15000); // the playback
		BattleScene b = (BattleScene) f(m, "detailView");
		assertEquals("陈船长", f(b, "enemyName"));
		ClientHarness.waitFor(() -> !(Boolean) f(m, "inSubView") && notice() != null, 60000);
		assertTrue(notice(), notice().startsWith("你战胜了陈船长") || notice().startsWith("你和陈船长"));
		assertTrue(me.gold >= gold);
		assertEquals(y, f(s, "offsetX")); // the ship lay still through the battle
		// OK closes the result, the menu closes and the ship is stopped.
		press(OK);
		assertFalse(m.active);
		assertEquals(0, f(sea(), "cursor"));
	}

	@Test
	public void beingAttackedOpensTheTacticsAndThe30sChoice() throws Exception {
		RegisterScreen s = sail(cell(34, 4), 100, 16);
		World.Role snake = World.roleNamed("海蛇");
		synchronized (lock()) {
			// 海蛇 is placed near this ship so the server starts an attack; the tactics page opens
			// while the ship still sails, and it stops once the battle has played.
			snake.x = 150;
			snake.y = 60;
		}
		ClientHarness.waitFor(() -> page() == 5 && menu().active, 20000);
		assertEquals("受到攻击： 海蛇  (6级 野蛮人  火炮)", f(menu(), "message"));
		assertTrue((Boolean) f(s, "sailing"));
		// no choice: after 30 s 保守作战 goes out and the battle plays
		ClientHarness.waitFor(() -> (Boolean) f(menu(), "inSubView"), 45000);
		ClientHarness.waitFor(() -> !(Boolean) f(menu(), "inSubView") && notice() != null, 60000);
		assertFalse((Boolean) f(s, "sailing"));
	}

	@Test
	public void suppliesRunOut() throws Exception {
		synchronized (lock()) {
			// One unit of supplies runs out at sea, and a message box reports it.
			me.supplies = 1;
		}
		sail(Sea.besidePort(1));
		ClientHarness.waitFor(() -> GameData.gameState.supplies == 0 && UiHelper.messageLines != null, 20000);
		assertEquals("补给耗尽了，船长", String.join("", UiHelper.messageLines));
	}

	@Test
	public void tooFewSailorsStrandTheShip() throws Exception {
		World.Item gun;
		synchronized (lock()) {
			// Four sailors are one below the minimum crew of 5 set in setUp, with one cannon on
			// board; once the ship moves it is stranded, the client's cannon array is cleared and
			// the speed drops to 0.
			me.sailors = 4;
			gun = me.items.get(0);
			gun.storage = 0;
			me.cannons.clear();
			me.cannons.add(gun.id);
		}
		RegisterScreen s = sail(cell(20, 2), 100, 16);
		press(LEFT, LEFT);
		ClientHarness.waitFor(() -> UiHelper.messageLines != null, 20000);
		assertEquals("舰船搁浅了，船长", String.join("", UiHelper.messageLines));
		assertNull(GameData.gameState.cannons);
		assertEquals(0, f(s, "cursor"));
	}

	@Test
	public void levelUpNotice() throws Exception {
		synchronized (lock()) {
			// 980 plus the 50 from spot 1's find brings the notice that a level-up waits in a
			// city.
			me.exp = 980;
		}
		RegisterScreen s = sail(Sea.besideSpot(1));
		List<String> seen = watchMessages(s);
		pick("上　　　岸");
		ClientHarness.waitFor(() -> seen.contains("可以到城市中升级了"), 15000);
	}

	@Test
	public void exitFromTheSeaMenuSavesThePlace() throws Exception {
		// In the top row of the world, UP moves the ship north of y 16; 退出 opens page 9, and 确定
		// saves the place the client reports.
		RegisterScreen s = sail(cell(20, 0), 100, 16); // the top row of the world
		press(UP);
		Thread.sleep(1000);
		press(BACK, UP, OK); // 退出
		assertEquals(9, page());
		press(OK); // 确定
		h.menuIdle(15000);
		assertEquals(cell(20, 0), me.cell);
		assertEquals(GameData.gameState.posX, me.x);
		assertEquals(GameData.gameState.posY, me.y);
		assertTrue(me.y < 16);
	}

	@Test
	public void closingTheMenuStopsTheShip() throws Exception {
		RegisterScreen s = sail(cell(20, 2), 100, 16);
		press(LEFT, LEFT, LEFT);
		// The first BACK opens the menu and the second closes it, stopping the ship: the speed is
		// 0 and offsetY doesn't change over 500 ms.
		press(BACK);
		assertTrue(menu().active);
		press(BACK);
		assertFalse(menu().active);
		assertEquals(0, f(s, "cursor"));
		int x = (Integer) f(s, "offsetY");
		Thread.sleep(500);
		assertEquals(x, f(s, "offsetY"));
		press(LEFT); // under way again from the stop: speed 1
		assertEquals(1, f(s, "cursor"));
	}

	/** Collects every message the sea scene shows from now on. */
	List<String> watchMessages(RegisterScreen s) {
		final List<String> seen = new ArrayList<String>();
		// Polls the scene's message every 20 ms while it is still the current scene and keeps each
		// non-empty text once, in the order first seen; a text replaced within 20 ms can be
		// missed. Any failure, such as the scene going away, ends the thread, and being a daemon
		// it never keeps the JVM alive.
		Thread t = new Thread(() -> {
			try {
				while (h.scene() == s) {
					String m = (String) f(s, "message");
					synchronized (seen) {
						if (m.length() > 0 && !seen.contains(m)) {
							seen.add(m);
						}
					}
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// the scene is gone
			}
		});
		t.setDaemon(true);
		t.start();
		return seen;
	}
}
