/*
 * Tests the residential district screen from end to end. A fresh harness enters the city for each
 * test, which walks from the city menu into the home's action menu, presses keys, and compares the
 * screen's mode and fields with the server's Home store and the role. The role is made once in
 * makeRole and its home store persists between tests, so each test first puts into the store or
 * role what it needs. Tests that fill the bag or lower gold restore them in finally. leave() runs
 * after every test and returns to the city menu, so each test's key walk starts from the same
 * place. draw() paints the screen in the modes tests reach, so an exception in paint fails the
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.Home;
import server.World;

/** The residential district (issue 7): home items, home gold, home slots, the city's task giver, leaving. */
public class HomeTest {
	static final String USER = "13800000007";
	static final String ROLE = "居家";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

	ClientHarness h;

	/** The role, made before the client logs in, carries a task item (kind 9) besides the new role's cannon and medicine. */
	@BeforeClass
	public static void makeRole() {
		World.Role r = World.createRole(World.register(USER, "abc123"), ROLE, 0, 0, 0);
		// TASK_ITEM_KIND marks the letter as a task item, which the home refuses to store. It is
		// added before login so the client's bag already lists it.
		r.items.add(new World.Item("密信", Home.TASK_ITEM_KIND, 1, 0));
	}

	@Before
	public void setUp() throws Exception {
		h = ClientHarness.get();
		h.enterCity(USER, ROLE);
	}

	static World.Role role() {
		// Looks the role up by name on each call rather than keeping a reference.
		return World.roleNamed(ROLE);
	}

	HomeStorageScreen home() throws Exception {
		return (HomeStorageScreen) h.panel();
	}

	Object get(String name) throws Exception {
		return ClientHarness.field(home(), name);
	}

	int mode() throws Exception {
		return (Integer) get("mode");
	}

	/** The message the district shows now, or null. */
	String message() throws Exception {
		return ClientHarness.messageShown(home(), "showMessage", "message");
	}

	/** From the city menu into 居民区, then 回家 (the role is in its home city) into the home's action menu. */
	void openHome() throws Exception {
		h.keys(DOWN, DOWN, DOWN, SELECT);
		assertSame(HomeStorageScreen.class, home().getClass());
		// Two rows are expected: the home entry, and the city name spread out by spreadChars. The
		// role starts in that city, so going home is allowed.
		assertArrayEquals(new String[] {"回　　　家", UiHelper.spreadChars("泉州")}, (String[]) get("rowTexts"));
		h.keys(SELECT);
		// Mode 1 is the home's action menu.
		assertEquals(1, mode());
	}

	/** Back to the city menu, whatever a test left open. */
	@After
	public void leave() throws Exception {
		// The lambda tells the harness whether a message is open on the district screen.
		h.leaveToCityMenu(10, HomeStorageScreen.class, () -> message() != null);
	}

	/** Moves the cursor of a list page to the row with this text. */
	void pick(String row) throws Exception {
		String[] rows = (String[]) get("rowTexts");
		// Presses DOWN until the cursor's row matches. The row must be present, or the index runs
		// past the array.
		for (int i = 0; !rows[i].equals(row); i++) {
			h.keys(DOWN);
		}
	}

	static World.Item bagItem(String name) {
		for (World.Item i : role().items) {
			if (i.name.equals(name)) {
				return i;
			}
		}
		return null;
	}

	static boolean held(int itemId) {
		for (Item i : GameData.targets) {
			// Only storage values below 2 count as carried; an item moved into the home no longer
			// matches.
			if (i.itemId == itemId && i.storage < 2) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void takesAnItemFromHome() throws Exception {
		World.Item stored = new World.Item("宝剑", 2, 1, 1500);
		Home.store(role()).items.add(stored);
		openHome();
		// Waits for the server's reply to be handled before checking mode 11, the list of stored
		// items.
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(11, mode());
		assertEquals("宝剑", ((String[]) get("rowTexts"))[0]);
		// The row value shown is the 1500 given as the item's last constructor argument.
		assertEquals(1500, ((int[]) get("rowValues"))[0]);
		draw();
		h.pressAndWaitForReplyHandled(SELECT);
		assertTrue(held(stored.id));
		assertTrue(role().items.contains(stored));
		assertTrue(Home.store(role()).items.isEmpty());
		// the list is empty now: back to the action menu
		assertEquals(1, mode());
		h.pressAndWaitForReplyHandled(SELECT);
		// With the store now empty, asking to take again gives a message instead of a list.
		assertEquals("没有可取的物品", message());
	}

	@Test
	public void refusesToTakeAnItemIntoAFullBag() throws Exception {
		World.Item stored = new World.Item("宝剑", 2, 1, 1500);
		Home.store(role()).items.add(stored);
		int before = role().items.size();
		// Filler items are added until bagFull; the size before is kept so finally removes only
		// these.
		while (!role().bagFull()) {
			role().items.add(new World.Item("石头", 7, 1, 1));
		}
		try {
			openHome();
			h.pressAndWaitForReplyHandled(SELECT);
			h.pressAndWaitForReplyHandled(SELECT);
			assertEquals("背包里已经放不下你的物品了！", message());
			assertFalse(held(stored.id));
			assertTrue(Home.store(role()).items.contains(stored));
		} finally {
			while (role().items.size() > before) {
				role().items.remove(role().items.size() - 1);
			}
			// The store is emptied so the sword does not show up in the take list of a later test.
			Home.store(role()).items.clear();
		}
	}

	@Test
	public void putsAnItemIntoHome() throws Exception {
		World.Item item = bagItem("伤药");
		assertTrue(held(item.id));
		openHome();
		h.keys(DOWN, SELECT);
		// DOWN and SELECT from the action menu open mode 12, the bag items that can be put away.
		assertEquals(12, mode());
		draw();
		pick("伤药");
		h.pressAndWaitForReplyHandled(SELECT);
		assertFalse(held(item.id));
		assertFalse(role().items.contains(item));
		assertTrue(Home.store(role()).items.contains(item));
		// and back into the bag
		h.keys(BACK);
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals("伤药", ((String[]) get("rowTexts"))[0]);
		h.pressAndWaitForReplyHandled(SELECT);
		assertTrue(held(item.id));
		assertTrue(role().items.contains(item));
	}

	@Test
	public void refusesToPutATaskItemIntoHome() throws Exception {
		World.Item letter = bagItem("密信");
		openHome();
		h.keys(DOWN, SELECT);
		pick("密信");
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals("这是任务道具", message());
		assertTrue(held(letter.id));
		assertTrue(role().items.contains(letter));
	}

	@Test
	public void takesGoldFromHome() throws Exception {
		// With no gold at home the take-gold row only shows a message; the SELECT below closes it
		// before gold is stored.
		Home.store(role()).gold = 0;
		openHome();
		h.pressAndWaitForReplyHandled(DOWN, DOWN, SELECT);
		assertEquals("家里没钱", message());
		h.keys(SELECT);
		Home.store(role()).gold = 3500;
		int gold = role().gold;
		int money = GameData.gameState.gold;
		h.pressAndWaitForReplyHandled(DOWN, DOWN, SELECT);
		assertEquals(13, mode());
		// the picker starts at all the home's gold
		assertArrayEquals(new byte[] {3, 5, 0, 0}, (byte[]) get("amountDigits"));
		draw();
		h.keys(DOWN);
		assertArrayEquals(new byte[] {2, 5, 0, 0}, (byte[]) get("amountDigits"));
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(1, mode());
		assertEquals(money + 2500, GameData.gameState.gold);
		assertEquals(gold + 2500, role().gold);
		assertEquals(1000, Home.store(role()).gold);
	}

	@Test
	public void putsGoldIntoHome() throws Exception {
		Home.store(role()).gold = 0;
		int gold = role().gold;
		assertEquals(gold, GameData.gameState.gold);
		// The picker has one digit per digit of the role's gold, and unit is the leading place
		// value. Gold 4321 gives four digits and a unit of 1000.
		String digits = Integer.toString(gold);
		int unit = (int) Math.pow(10, digits.length() - 1);
		openHome();
		h.keys(DOWN, DOWN, DOWN, SELECT);
		assertEquals(14, mode());
		assertEquals(digits.length(), ((byte[]) get("amountDigits")).length);
		// a digit cannot take the amount past the role's gold
		h.keys(UP, UP, UP, UP, UP, UP, UP, UP, UP);
		assertEquals(digits.charAt(0) - '0', ((byte[]) get("amountDigits"))[0]);
		while (((byte[]) get("amountDigits"))[0] > 1) {
			h.keys(DOWN);
		}
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(1, mode());
		assertEquals(gold - unit, GameData.gameState.gold);
		assertEquals(gold - unit, role().gold);
		assertEquals(unit, Home.store(role()).gold);
	}

	@Test
	public void buysHomeSlots() throws Exception {
		int gold = role().gold;
		int slots = role().homeSlots;
		assertEquals(slots, GameData.gameState.homeSlots);
		openHome();
		h.keys(UP, SELECT);
		assertEquals(15, mode());
		draw();
		// Each purchase adds 20 slots. The price is 1000 when the role has 20 slots and 10000
		// otherwise, so 20 slots reads as 40 for 1000.
		assertEquals((slots + 20) + "包位需要" + (slots == 20 ? 1000 : 10000) + ", 要买吗？", get("confirmText"));
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals("你的包位增加了", message());
		assertEquals(slots + 20, role().homeSlots);
		assertEquals(slots + 20, GameData.gameState.homeSlots);
		assertEquals(role().gold, GameData.gameState.gold);
		assertTrue(role().gold < gold);
	}

	@Test
	public void refusesHomeSlotsForTooLittleGold() throws Exception {
		int gold = role().gold;
		int slots = role().homeSlots;
		// 10 gold is below either price, so the purchase must be refused and the slots unchanged.
		role().gold = 10;
		try {
			openHome();
			h.keys(UP, SELECT);
			h.pressAndWaitForReplyHandled(SELECT);
			assertEquals("你的金钱不够", message());
			assertEquals(slots, role().homeSlots);
			assertEquals(slots, GameData.gameState.homeSlots);
		} finally {
			role().gold = gold;
		}
	}

	/** From the city menu: the city row of 居民区 asks its task giver (68 action 0). */
	void askTask() throws Exception {
		// Enters the district, moves to its city row, and waits for the reply to the task request.
		h.keys(DOWN, DOWN, DOWN, SELECT);
		h.keys(DOWN);
		h.pressAndWaitForReplyHandled(SELECT);
	}

	@Test
	public void declinesAndAcceptsTheCityTask() throws Exception {
		Home.clearTask(role());
		askTask();
		// Mode 70 shows the offered task's text across the rows.
		assertEquals(70, mode());
		assertTrue(ClientHarness.joined((String[]) get("rowTexts")).startsWith("把这封信送到马六甲"));
		draw();
		// the prompt opens on 取消; back on it declines
		h.keys(SELECT);
		assertEquals(71, mode());
		assertEquals(1, ((Byte) get("cursor")).intValue());
		draw();
		// BACK on the prompt declines; the server's taskStatus stays 0.
		h.pressAndWaitForReplyHandled(BACK);
		assertEquals("任务已经拒绝", message());
		assertEquals(0, role().taskStatus);
		// Closes the message; the cursor is still on the city row for the second request.
		h.keys(SELECT);

		// asked again and accepted
		h.keys(DOWN);
		h.pressAndWaitForReplyHandled(SELECT);
		// SELECT opens the prompt and UP moves off cancel onto accept.
		h.keys(SELECT, UP);
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals("任务已经接受", message());
		assertEquals(1, role().taskStatus);
		assertEquals(1, GameData.gameState.taskStatus);
		assertEquals(role().taskText, GameData.gameState.taskText);
		assertTrue(GameData.gameState.taskText.startsWith("把这封信送到马六甲"));
	}

	@Test
	public void abandonsTheCityTaskForAFee() throws Exception {
		Home.clearTask(role());
		// An accepted task is built straight into the server's table. Its giver city is the role's
		// port, so asking here offers to abandon it.
		Home.Task t = new Home.Task();
		t.giverCity = role().port;
		t.targetCity = 2;
		t.text = "把这封信送到马六甲的居民区";
		Home.tasks.put(role().id, t);
		role().taskStatus = 1;
		role().taskText = t.text;
		int gold = role().gold;
		int money = GameData.gameState.gold;
		// The fee is the level squared times 100: level 3 would pay 900.
		int fee = role().level * role().level * 100;
		askTask();
		assertEquals(70, mode());
		h.keys(SELECT);
		assertEquals(71, mode());
		// taskState 1 means the prompt is about an accepted task, so its choice abandons rather
		// than accepts.
		assertEquals(1, ((Byte) get("taskState")).intValue());
		h.keys(UP);
		h.pressAndWaitForReplyHandled(SELECT);
		// the reply, then the fee as 107
		ClientHarness.waitFor(() -> GameData.gameState.gold == money - fee, 10000);
		assertEquals("任务已经放弃，扣除" + fee + "金币", message());
		assertEquals(0, GameData.gameState.taskStatus);
		assertEquals("你当前没有任务", GameData.gameState.taskText);
		assertEquals(0, role().taskStatus);
		assertEquals(gold - fee, role().gold);
		assertNull(Home.tasks.get(role().id));
	}

	@Test
	public void finishesTheCityTaskAndGetsTheReward() throws Exception {
		Home.clearTask(role());
		Home.Task t = new Home.Task();
		t.giverCity = 3;
		// The target city is the role's port, so asking here completes the task and pays 700 gold
		// and 70 experience.
		t.targetCity = role().port;
		t.reward = 700;
		t.exp = 70;
		t.text = "把这封信送到泉州的居民区";
		Home.tasks.put(role().id, t);
		role().taskStatus = 1;
		int money = GameData.gameState.gold;
		int exp = GameData.gameState.exp;
		askTask();
		// The reward may arrive after the reply, so the test waits on experience before checking
		// gold.
		ClientHarness.waitFor(() -> GameData.gameState.exp == exp + 70, 10000);
		assertEquals(70, mode());
		assertEquals(money + 700, GameData.gameState.gold);
		assertEquals(role().gold, GameData.gameState.gold);
		assertEquals(0, GameData.gameState.taskStatus);
		assertEquals(0, role().taskStatus);
		// a finished task goes back to the district's rows
		h.keys(SELECT);
		assertEquals(0, mode());
	}

	@Test
	public void leavesToTheCityMenu() throws Exception {
		// Enters the district and its home menu, then the first BACK returns to the district rows
		// and the second to the city menu.
		h.keys(DOWN, DOWN, DOWN, SELECT);
		h.keys(SELECT);
		assertEquals(1, mode());
		h.keys(BACK);
		assertEquals(0, mode());
		h.keys(BACK);
		assertTrue(h.panel() instanceof MainMenuScreen);
	}

	/** Paints the district as the device would; a fault in paint fails the test. */
	void draw() throws Exception {
		// The pixels are discarded; only an exception while painting matters here.
		ClientHarness.pixelsOf(home());
	}
}
