/*
 * Drives the client's personal-data pages by key presses and checks two things: the screens'
 * private fields, read by reflection, and the server's World role objects, which the test reads
 * and edits directly. A one-time setup builds the profile role and a married partner, and gives
 * the role a task, discoveries, stored ships, cargo and a bag of items. Each test enters the city,
 * walks the profile menu's states, and is backed out to the city menu afterwards. The tests share
 * one client and one world and run in name order, so divorce, equipment changes, removed items and
 * the level-up all carry into later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;
import server.Sea;
import server.World;

/**
 * The personal-data pages (issue 9): 个人资料档 (ItemScreen) in the city and at sea, and the level-up (SkillScreen).
 * The role 资料客 is made before the client logs in: married to 配偶, with experience enough to level up, a task,
 * discoveries, stored ships, cargo and a bag of equipment. The tests share one client and run in name order (the
 * marriage ends in a6, the level-up happens in e2, z1 goes to sea).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
	static final String USER = "13800000009";
	static final String ROLE = "资料客";
	/**
	 * Key codes handed to the harness; SELECT confirms a row and BACK leaves the current state.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

	static World.Role me;
	static World.Role spouse;
	ClientHarness h;

	@BeforeClass
	public static void makeRoles() {
		me = World.createRole(World.register(USER, "abc123"), ROLE, 0, 0, 0);
		spouse = World.createRole(World.register("13800000019", "abc123"), "配偶", 2, 1, 1);
		spouse.level = 3;
		spouse.country = 1;
		spouse.title = 2;
		spouse.orgName = "泉州商会";
		spouse.birthplace = "马六甲";
		// The marriage is written on both roles by hand, so a6 can check that divorce clears the
		// spouse id on each side.
		me.spouseId = spouse.id;
		me.spouseName = spouse.name;
		me.spouseHomeCity = spouse.homeCity;
		spouse.spouseId = me.id;
		spouse.spouseName = me.name;
		// Experience high enough for a level-up, which makes the profile menu show six rows until
		// e2 spends it; hp 60 is lifted to 100 on entering the city (a1).
		me.exp = 1200;
		me.hp = 60;
		me.birthplace = "泉州";
		me.taskStatus = 1;
		me.taskText = "把货物送到马六甲";
		// Seven discoveries fill two pages at five per page: 发现物1 to 5, then 6 and 7 (a4).
		for (int i = 1; i <= 7; i++) {
			me.discoveries.add("发现物" + i);
		}
		// Six stored ships give one full page of five and a second page holding only the sixth,
		// whose distinct stats c5 reads back.
		for (int i = 1; i <= 6; i++) {
			World.Ship s = new World.Ship(100 + i, "寄存船" + i);
			// c5 shows this location as 所在地: 马六甲.
			s.storedAt = 2;
			me.storedShips.add(s);
		}
		World.Ship last = me.storedShips.get(5);
		last.speed = 3;
		last.gunSlots = 4;
		last.gunners = 3;
		last.minCrew = 20;
		last.capacity = 300;
		last.special = "坚固";
		World.Cargo silk = new World.Cargo();
		silk.label = "丝绸";
		silk.quantity = 10;
		silk.price = 300;
		me.cargo.add(silk);
		// the bag: 铁炮 (cannon) and 伤药 (medicine) of a new role, and more
		World.Item iron = me.items.get(0);
		iron.storage = 0;
		me.cannons.add(iron.id);
		// The third constructor argument is the storage state and the last is the value: b7 reads
		// 价值700金币 for the ring made with 700.
		World.Item copper = new World.Item("铜炮", 1, 0, 900);
		me.items.add(copper);
		me.cannons.add(copper.id);
		me.items.add(new World.Item("重炮", 5, 1, 2000));
		me.items.add(new World.Item("红披风", 3, 1, 300));
		me.items.add(new World.Item("蓝披风", 3, 0, 300));
		me.items.add(new World.Item("金戒指", 2, 1, 700));
		me.items.add(new World.Item("银戒指", 2, 1, 400));
		me.items.add(new World.Item("宝石", 7, 1, 1000));
	}

	@Before
	public void setUp() throws Exception {
		// One harness is shared by every test; entering the city before each test gives each a
		// known starting panel.
		h = ClientHarness.get();
		h.enterCity(USER, ROLE);
	}

	/** Back to the city menu, whatever a test left open. */
	@After
	public void leave() throws Exception {
		// Closes whatever screen or message a test left open, so the next setUp starts from the
		// city menu even after a failure.
		h.leaveToCityMenu(12, ItemScreen.class, () -> message() != null);
	}

	ItemScreen info() throws Exception {
		return (ItemScreen) h.panel();
	}

	/**
	 * Reads a private field of the current profile panel by reflection, so the name must match the
	 * screen's own field name.
	 */
	Object get(String name) throws Exception {
		return ClientHarness.field(info(), name);
	}

	/**
	 * States seen in these tests: 0 the main menu, 1 the 资料 submenu, 11 to 16 its pages, 21 to 23
	 * the item categories, 200 an item's actions, 201 a description, 202 a discard confirmation,
	 * 31 to 34 ship pages, 340 one stored ship, 4 skills and 5 specialties.
	 */
	int state() throws Exception {
		return (Integer) get("state");
	}

	String[] lines() throws Exception {
		return (String[]) get("lines");
	}

	String message() throws Exception {
		return ClientHarness.messageShown(info(), "showMessage", "message");
	}

	/** From the city menu into 个人资料档, then down to main row n and select. */
	void open(int row) throws Exception {
		// From the city menu, UP then SELECT opens 个人资料档; the assert fails fast if another panel
		// opened instead.
		h.keys(UP, SELECT);
		assertSame(ItemScreen.class, h.panel().getClass());
		for (int i = 0; i < row; i++) {
			h.keys(DOWN);
		}
		h.keys(SELECT);
	}

	/** Opens the item category (0 装备, 1 药品, 2 其他) and moves to the item with this name. */
	void item(int category, String name) throws Exception {
		// Main row 1 is 道具; the category rows are 0 to 2 and the state becomes 21 + category, so
		// 装备 is 21, 药品 22 and 其他 23.
		open(1);
		for (int i = 0; i < category; i++) {
			h.keys(DOWN);
		}
		h.keys(SELECT);
		assertEquals(21 + category, state());
		// Pages right until the name is on the page shown, so the item must exist in that category
		// or the loop never ends.
		while (!Arrays.asList(lines()).contains(name)) {
			h.keys(RIGHT);
		}
		// Moves the cursor from the page's first row down to the row holding the name.
		for (int i = 0; !lines()[i].equals(name); i++) {
			h.keys(DOWN);
		}
	}

	/** The action rows the item's menu shows. */
	String[] actions() throws Exception {
		// choiceIndices holds, for each row of this item's menu, an index into actionLabels; for
		// 宝石 the mapping gives 丢弃, 查看, 发送 (b5).
		byte[] codes = (byte[]) get("choiceIndices");
		String[] labels = (String[]) get("actionLabels");
		String[] rows = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			rows[i] = labels[codes[i]];
		}
		return rows;
	}

	/** Selects the action with this label in the item's menu. */
	void action(String label) throws Exception {
		// SELECT opens the item's action menu (state 200). A label that is absent gives indexOf
		// -1, so no DOWN is pressed and the first action is chosen. The last SELECT waits until
		// the server's reply is handled, so the asserts after it see the new storage values.
		h.keys(SELECT);
		assertEquals(200, state());
		int at = Arrays.asList(actions()).indexOf(label);
		for (int i = 0; i < at; i++) {
			h.keys(DOWN);
		}
		h.pressAndWaitForReplyHandled(SELECT);
	}

	/**
	 * Finds the client's copy of an item by id, or null; tests compare its storage with the
	 * server's World.Item of the same id.
	 */
	static Item target(int itemId) {
		for (Item i : GameData.targets) {
			if (i.itemId == itemId) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Finds the server-side bag item by name, or null once it has been discarded or used.
	 */
	static World.Item bag(String name) {
		for (World.Item i : me.items) {
			if (i.name.equals(name)) {
				return i;
			}
		}
		return null;
	}

	/** Queues a packet for the client; it comes with the reply to its next request. */
	static void push(GameServer.Packet p) throws Exception {
		// Walks the server's sessions map under the world lock and queues the packet only on the
		// session whose role is this test's role.
		synchronized (ClientHarness.worldLock()) {
			for (Object s : ((Map<?, ?>) ClientHarness.field(GameServer.class, "sessions")).values()) {
				if (((GameServer.Session) s).role == me) {
					((GameServer.Session) s).push(p);
				}
			}
		}
	}

	/** Paints the scene (the panel with its frame) as the device would; a fault in paint fails the test. */
	void draw() throws Exception {
		ClientHarness.pixelsOf((Screen) h.panel());
	}

	// ---- 资料 ----

	@Test
	public void a1BasicProfile() throws Exception {
		// Row 0 of the main menu is 资料; SELECT on its first row shows the basic page, state 11.
		open(0);
		h.keys(SELECT);
		assertEquals(11, state());
		// in a city the role has full life: GamePanel's layout sets it, and the world agrees
		assertEquals(100, me.hp);
		assertEquals(Arrays.asList("昵称: 资料客", "种族: 中国人", "国家: 中国", "职业: 战士", "性别: 男", "组织: ", "等级: 1",
				"经验: 1200", "生命: 100/100", "头衔: 平民", "语言: ", "出生地: 泉州", "家中包位: 20"), Arrays.asList(lines()));
		draw();
		// BACK from a page returns to the 资料 submenu, state 1, not to the main menu.
		h.keys(BACK);
		assertEquals(1, state());
	}

	@Test
	public void a2Attributes() throws Exception {
		open(0);
		// One DOWN reaches 属性 (state 12); every stat of the new role reads 10.
		h.keys(DOWN, SELECT);
		assertEquals(12, state());
		assertEquals(Arrays.asList("力量 :  10 点", "敏捷 :  10 点", "体力 :  10 点", "智力 :  10 点", "感知 :  10 点",
				"魅力 :  10 点"), Arrays.asList(lines()));
	}

	@Test
	public void a3CurrentTask() throws Exception {
		open(0);
		h.keys(DOWN, DOWN, SELECT);
		assertEquals(13, state());
		assertEquals("把货物送到马六甲", ClientHarness.joined(lines()));
		// with no task the panel stays closed and a message says so
		h.keys(BACK);
		// Clears the task on the server and sends the role record, so the same 任务 row now refuses
		// with a message box and the state stays 1.
		h.changeRoleAndPush(ROLE, r -> {
			r.taskStatus = 0;
			r.taskText = "";
		});
		h.keys(DOWN, DOWN, SELECT);
		assertEquals(1, state());
		assertEquals("你现在没有任务！", ClientHarness.messageBoxText());
	}

	@Test
	public void a4DiscoveriesPaged() throws Exception {
		open(0);
		// 发现物 needs a reply from the server, so the last key waits for it; seven entries at five
		// per page give pageCount 2.
		h.pressAndWaitForReplyHandled(DOWN, DOWN, DOWN, SELECT);
		assertEquals(14, state());
		assertEquals(Arrays.asList("发现物1", "发现物2", "发现物3", "发现物4", "发现物5"), Arrays.asList(lines()));
		assertEquals(2, get("pageCount"));
		// pageIndex counts from 0, so the second page reads 1.
		h.pressAndWaitForReplyHandled(RIGHT);
		assertEquals(Arrays.asList("发现物6", "发现物7"), Arrays.asList(lines()));
		assertEquals(1, get("pageIndex"));
		draw();
	}

	@Test
	public void a5SpouseData() throws Exception {
		open(0);
		// Six rows while married; going UP from the top reaches the last rows, 配偶资料 with two UPs
		// (state 15) and 离婚 with one (state 16). a6 sees four rows once these two are gone.
		assertEquals(6, ((String[]) get("infoMenuLabels")).length);
		h.pressAndWaitForReplyHandled(UP, UP, SELECT);
		assertEquals(15, state());
		// The partner's level 3 and title 2 read 等级: 3 and 骑士, and with no session the last-login
		// row reads 不在线.
		assertEquals(Arrays.asList("昵称: 配偶", "等级: 3", "种族: 马来人", "国家: 印度", "头衔: 骑士", "组织: 泉州商会",
				"出生地: 马六甲", "最后登陆时间: 不在线"), Arrays.asList(lines()));
	}

	@Test
	public void a6DivorceAfterConfirming() throws Exception {
		open(0);
		h.keys(UP, SELECT);
		assertEquals(16, state());
		assertEquals("真的要离婚吗？", get("message"));
		draw();
		// 取消 keeps the marriage
		h.keys(DOWN, SELECT);
		assertEquals(1, state());
		assertEquals(spouse.id, me.spouseId);
		// Reopens the confirmation and accepts it; the reply clears spouseId in the client's game
		// state and on both server roles.
		h.keys(UP, SELECT);
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals("离婚成功", message());
		assertEquals(4, ((String[]) get("infoMenuLabels")).length);
		assertEquals(0, GameData.gameState.spouseId);
		assertEquals(0, me.spouseId);
		assertEquals(0, spouse.spouseId);
	}

	@Test
	public void a7DiscoveriesStartOnTheFirstPageAfterPagingItems() throws Exception {
		open(1);
		// Opens 装备, pages right, backs out twice to the main menu, then goes to 发现物 under 资料, to
		// check that the item paging does not leave the discoveries on their second page.
		h.keys(SELECT, RIGHT, BACK, BACK, SELECT, DOWN, DOWN, DOWN);
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(14, state());
		assertEquals("发现物1", lines()[0]);
	}

	// ---- 道具 ----

	@Test
	public void b1BrowseItemsByCategory() throws Exception {
		open(1);
		h.keys(SELECT);
		assertEquals(21, state());
		// The first page of 装备 holds five items; itemKinds runs parallel to these rows.
		assertEquals(Arrays.asList("铁炮", "铜炮", "重炮", "红披风", "蓝披风"), Arrays.asList(lines()));
		// ✓ on the equipped ones
		assertArrayEquals(new byte[] {0, 0, 1, 1, 0}, (byte[]) get("itemKinds"));
		draw();
		h.keys(RIGHT);
		assertEquals(Arrays.asList("金戒指", "银戒指"), Arrays.asList(lines()));
		// BACK returns to the category list, where each DOWN picks the next category.
		h.keys(BACK, DOWN, SELECT);
		assertEquals(Arrays.asList("伤药"), Arrays.asList(lines()));
		h.keys(BACK, DOWN, DOWN, SELECT);
		assertEquals(Arrays.asList("宝石"), Arrays.asList(lines()));
	}

	@Test
	public void b2EquipAndRefuseWhatIsEquipped() throws Exception {
		World.Item red = bag("红披风");
		World.Item blue = bag("蓝披风");
		item(0, "红披风");
		action("装配");
		assertEquals(0, target(red.id).storage);
		assertEquals(1, target(blue.id).storage);
		assertEquals(0, red.storage);
		assertEquals(1, blue.storage);
		// Equipping 红披风 sends 蓝披风 back to the bag (storage 1), so rows 3 and 4 swap their marks.
		assertArrayEquals(new byte[] {0, 0, 1, 0, 1}, (byte[]) get("itemKinds"));
		// a second time: refused at once
		h.keys(DOWN, DOWN, DOWN);
		action("装配");
		assertEquals("该物品已经装备", message());

		// a cannon with all gun slots taken replaces the first cannon
		World.Item iron = bag("铁炮");
		World.Item heavy = bag("重炮");
		h.keys(SELECT, DOWN, DOWN);
		action("装配");
		assertEquals(Arrays.asList(heavy.id, bag("铜炮").id), me.cannons);
		assertEquals(1, iron.storage);
		assertEquals(heavy.id, GameData.gameState.cannons[0]);
		assertEquals(1, target(iron.id).storage);
		assertEquals(0, target(heavy.id).storage);
	}

	@Test
	public void b3RefuseACannonWithoutGunSlots() throws Exception {
		// Zero gun slots are pushed to the client with the next reply; the finally block restores
		// 2 and checks the client got it, so later tests see the usual ship.
		me.ship.gunSlots = 0;
		push(me.shipRecord());
		try {
			// the next reply (74) brings the ship with it
			item(0, "铁炮");
			// 查看 is here only to make a request whose reply carries the pushed ship record.
			action("查看");
			assertEquals(0, GameData.ship.gunSlots);
			h.keys(BACK);
			action("装配");
			assertEquals("你的舰船不能装配更多的火炮", message());
		} finally {
			me.ship.gunSlots = 2;
			push(me.shipRecord());
			h.keys(SELECT);
			action("查看");
			assertEquals(2, GameData.ship.gunSlots);
		}
	}

	@Test
	public void b4UnequipAndRefuseWhatIsNotEquipped() throws Exception {
		World.Item copper = bag("铜炮");
		item(0, "铜炮");
		action("卸下");
		// Taking 铜炮 off puts it in the bag and leaves only 重炮 on board, so the client's cannon
		// array shrinks to one entry.
		assertEquals(1, target(copper.id).storage);
		assertEquals(1, copper.storage);
		assertFalse(me.cannons.contains(copper.id));
		assertEquals(1, GameData.gameState.cannons.length);
		// One DOWN returns to 铜炮, now in the bag, so a second 卸下 is refused.
		h.keys(DOWN);
		action("卸下");
		assertEquals("该物品没有装备", message());
	}

	@Test
	public void b5DiscardAfterConfirming() throws Exception {
		World.Item stone = bag("宝石");
		item(2, "宝石");
		h.keys(SELECT);
		assertArrayEquals(new String[] {"丢弃", "查看", "发送"}, actions());
		h.keys(SELECT);
		// 丢弃 asks first (state 202); accepting sets storage 4 on the client and removes the item
		// from the server bag.
		assertEquals(202, state());
		assertEquals("真的丢弃宝石?", get("message"));
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(4, target(stone.id).storage);
		assertFalse(me.items.contains(stone));
		// the category is empty now
		assertEquals(2, state());
		h.keys(DOWN, DOWN, SELECT);
		assertEquals("没有该类物品", message());
	}

	@Test
	public void b6UseAMedicine() throws Exception {
		World.Item potion = bag("伤药");
		// 30 + 50 = 80: the medicine heals 50; the client's role record arrives after the reply,
		// hence the wait.
		me.hp = 30;
		item(1, "伤药");
		action("使用");
		assertEquals(4, target(potion.id).storage);
		assertFalse(me.items.contains(potion));
		assertEquals(80, me.hp);
		// the role record follows the reply
		ClientHarness.waitFor(() -> GameData.gameState.hp == 80, 10000);
	}

	@Test
	public void b7ReadAnItemsDescription() throws Exception {
		item(0, "金戒指");
		action("查看");
		assertEquals(201, state());
		draw();
		// The description page (state 201) wraps its text; SELECT returns to the category's rows,
		// state 21.
		assertEquals("金戒指，戒指，价值700金币", ClientHarness.joined((String[]) get("wrappedText")));
		h.keys(SELECT);
		assertEquals(21, state());
	}

	@Test
	public void b8MailAnItem() throws Exception {
		World.Item ring = bag("银戒指");
		item(0, "银戒指");
		h.keys(SELECT);
		int at = Arrays.asList(actions()).indexOf("发送");
		for (int i = 0; i < at; i++) {
			h.keys(DOWN);
		}
		h.keys(SELECT);
		// 发送 opens a compose form: field 0 takes the recipient's name and field 1 the fee.
		assertTrue(h.current() instanceof ComposeForm);
		h.text(0, "配偶");
		h.text(1, "50");
		h.command("发送");
		assertTrue(h.current() instanceof GameScreen);
		h.waitForReplyHandled();
		assertEquals("发送道具成功", message());
		// While in the post the item has storage 3 and its row reads 银戒指 (邮寄中); the server puts
		// the same item object into the recipient's parcels with fee 50, even though a6 ended the
		// marriage.
		assertEquals(3, target(ring.id).storage);
		assertTrue(Arrays.asList(lines()).contains("银戒指 (邮寄中)"));
		assertEquals(3, ring.storage);
		assertEquals(1, spouse.parcels.size());
		assertSame(ring, spouse.parcels.get(0).item);
		assertEquals(50, spouse.parcels.get(0).fee);
	}

	// ---- 舰船 ----

	@Test
	public void c1ShipAttributes() throws Exception {
		open(2);
		h.keys(SELECT);
		assertEquals(31, state());
		// 火炮数 is read from the server's cannon list because earlier tests changed how many cannons
		// are on board.
		assertEquals(Arrays.asList("名称: 小帆船", "特殊: 无", "速度: 2", "最少人数: 5", "当前人数: 10",
				"火炮数: " + me.cannons.size(), "最大火炮数: 2", "每门炮需炮手: 2", "当前补给数: 20", "最大舱位: 100",
				"价值: 5000"), Arrays.asList(lines()));
	}

	@Test
	public void c2Cargo() throws Exception {
		open(2);
		h.keys(DOWN, SELECT);
		assertEquals(32, state());
		// Each cargo row joins label, quantity and price with two spaces.
		assertEquals(Arrays.asList("丝绸  10  300"), Arrays.asList(lines()));
	}

	@Test
	public void c3ReorderCannons() throws Exception {
		// two cannons on board
		item(0, "铁炮");
		action("装配");
		h.keys(BACK, BACK);
		assertEquals(2, me.cannons.size());
		int first = me.cannons.get(0);
		int second = me.cannons.get(1);
		// From the main menu, row 2 (舰船) and its row 2 open the cannon order, state 33.
		h.keys(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
		assertEquals(33, state());
		draw();
		// the first cannon one place down, then submit
		h.keys(RIGHT);
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(3, state());
		assertEquals(Arrays.asList(second, first), me.cannons);
		assertArrayEquals(new int[] {second, first}, GameData.gameState.cannons);
	}

	@Test
	public void c4RefuseReorderingFewerThanTwoCannons() throws Exception {
		// Taking 铁炮 off again leaves one cannon, too few to reorder; SELECT closes the refusal and
		// stays in the 舰船 menu.
		item(0, "铁炮");
		action("卸下");
		h.keys(BACK, BACK);
		assertEquals(1, me.cannons.size());
		h.keys(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
		assertEquals("你的舰船没有可以调整的火炮", message());
		h.keys(SELECT);
		assertEquals(3, state());
	}

	@Test
	public void c5StoredShipsPagedAndOnesData() throws Exception {
		// after a second page of items, the stored ships still start on their first page
		open(1);
		// UP from the first row of 舰船 reaches its last row, the stored ships; the item paging
		// before it checks that pageIndex restarts at 0.
		h.keys(SELECT, RIGHT, BACK, BACK, DOWN, DOWN, SELECT, UP);
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(34, state());
		assertEquals(Arrays.asList("寄存船1", "寄存船2", "寄存船3", "寄存船4", "寄存船5"),
				Arrays.asList((String[]) get("shipNames")));
		assertEquals(0, get("pageIndex"));
		h.pressAndWaitForReplyHandled(RIGHT);
		assertEquals(Arrays.asList("寄存船6"), Arrays.asList((String[]) get("shipNames")));
		// SELECT on the only ship of page 2 opens its details (state 340); BACK returns to the
		// list, state 34.
		h.pressAndWaitForReplyHandled(SELECT);
		assertEquals(340, state());
		draw();
		assertEquals(Arrays.asList("船速: 3", "炮台个数: 4", "每门炮需要人数: 3", "最少船员数: 20", "最大容量: 300",
				"特殊属性: 坚固", "所在地: 马六甲"), Arrays.asList(lines()));
		h.keys(BACK);
		assertEquals(34, state());
	}

	// ---- 技能, 专长 ----

	@Test
	public void d1SkillLevels() throws Exception {
		open(3);
		assertEquals(4, state());
		// 19 skill rows; the 造船术 row follows the server's skill value.
		assertEquals(19, lines().length);
		assertEquals("炼金术  :  0", lines()[0]);
		assertEquals("造船术  :  " + me.skills[3], lines()[3]);
	}

	@Test
	public void d2Specialties() throws Exception {
		open(4);
		assertEquals(5, state());
		// 33 specialty rows; each reads 有 or 无 from the server's value.
		assertEquals(33, lines().length);
		assertEquals("初级驾驶术  :  " + (me.specialties[0] == 0 ? "无" : "有"), lines()[0]);
	}

	// ---- 升级 ----

	SkillScreen skill() throws Exception {
		return (SkillScreen) h.panel();
	}

	Object skillField(String name) throws Exception {
		return ClientHarness.field(skill(), name);
	}

	/** 升级 from the profile menu: the points of 104, two stat points on 力量, the one language (汉语). */
	void spendStatsAndLanguage() throws Exception {
		h.keys(UP, SELECT);
		// While a level-up is due the main menu has six rows and the last, reached with UP, is 升级;
		// it waits for the reply with the points.
		assertEquals(6, ((String[]) get("mainMenuLabels")).length);
		h.keys(UP);
		h.pressAndWaitForReplyHandled(SELECT);
		assertSame(SkillScreen.class, h.panel().getClass());
		assertEquals(0, skillField("mode"));
		assertEquals(2, skillField("pointsLeft"));
		draw();
		// Mode 0 spends two stat points: two RIGHTs take 力量 from 10 to 12 and the third finds no
		// points left.
		h.keys(RIGHT, RIGHT, RIGHT);
		assertEquals(12, ((byte[]) skillField("stats"))[0]);
		// SELECT moves to mode 1, languages, with one point, which RIGHT spends on the one
		// language; the next SELECT moves to mode 2, skills.
		h.keys(SELECT);
		assertEquals(1, skillField("mode"));
		assertEquals(1, skillField("slotPoints"));
		h.keys(RIGHT, SELECT);
		assertEquals(2, skillField("mode"));
		draw();
	}

	@Test
	public void e1LevelUpAbandonedSavesNothing() throws Exception {
		spendStatsAndLanguage();
		// Leaving before the last step sends nothing: level, stats and languages stay unchanged on
		// the server and the client, and the 语言 row stays empty.
		h.keys(BACK);
		assertSame(ItemScreen.class, h.panel().getClass());
		assertEquals(1, me.level);
		assertEquals(10, me.attributes[0]);
		assertEquals(0, me.languages[0]);
		assertEquals(1, GameData.gameState.level);
		assertEquals(0, GameData.gameState.languages[0]);
		h.keys(SELECT, SELECT);
		assertEquals("语言: ", lines()[10]);
	}

	@Test
	public void e2LevelUp() throws Exception {
		spendStatsAndLanguage();
		// 造船术 one level up, then the first specialty
		h.keys(DOWN, DOWN, DOWN, RIGHT);
		assertEquals(1, ((byte[]) skillField("skillLevels"))[3]);
		h.keys(SELECT);
		assertEquals(3, skillField("mode"));
		draw();
		h.keys(RIGHT);
		h.pressAndWaitForReplyHandled(SELECT);
		// The submit raises the level to 2 and max life from 100 to 115 (+15); the client's role
		// record comes in later replies, hence the wait on skillFlags.
		assertEquals("恭喜您晋升为2级,生命值+15", skillField("message"));
		assertEquals(2, me.level);
		assertEquals(115, me.maxHp);
		assertArrayEquals(new byte[] {12, 10, 10, 10, 10, 10}, me.attributes);
		assertEquals(1, me.skills[3]);
		assertEquals(1, me.specialties[0]);
		assertEquals(1, me.languages[0]);
		assertEquals(2, GameData.gameState.level);
		assertEquals(115, GameData.gameState.maxHp);
		// 6 and 9 sub 0, 1, 2 follow the reply
		ClientHarness.waitFor(() -> GameData.gameState.skillFlags[0] == 1, 10000);
		assertEquals(12, GameData.gameState.attributes[0]);
		assertEquals(1, GameData.gameState.spellLevels[3]);
		h.keys(SELECT);
		assertSame(ItemScreen.class, h.panel().getClass());
		// With no level-up left the main menu has five rows, and the basic page shows the language
		// chosen.
		assertEquals(5, ((String[]) get("mainMenuLabels")).length);
		h.keys(SELECT, SELECT);
		assertEquals("经验: " + me.exp, lines()[7]);
		assertEquals("语言: 汉语 ", lines()[10]);
	}

	// ---- leaving ----

	@Test
	public void f1LeaveToTheCityMenu() throws Exception {
		open(0);
		// BACK from the 资料 submenu gives the main menu (state 0), and BACK again the city's main
		// menu screen.
		h.keys(BACK);
		assertEquals(0, state());
		h.keys(BACK);
		assertTrue(h.panel() instanceof MainMenuScreen);
	}

	@Test
	public void z1AtSeaMailingIsRefusedAndBackLeadsToTheSeaMenu() throws Exception {
		// Puts the role at sea beside port 1 under the world lock, so the next login starts at
		// sea; the test runs last, and its finally block puts the role back in the city.
		synchronized (ClientHarness.worldLock()) {
			int[] place = Sea.besidePort(1);
			me.atSea = 1;
			me.cell = place[0];
			me.x = place[1];
			me.y = place[2];
		}
		try {
			GameScreen.returnToLogin(false);
			h.login(USER, ROLE);
			ClientHarness.waitFor(() -> h.scene() instanceof RegisterScreen
					&& !(Boolean) ClientHarness.field(h.scene(), "busy"), 30000);
			// At sea, 个人资料 opens as a sub screen of the sea menu instead of as the current panel.
			TownScreen menu = (TownScreen) ClientHarness.field(h.scene(), "menu");
			h.keys(BACK);
			int row = Arrays.asList((String[]) ClientHarness.field(menu, "currentMenu")).indexOf("个人资料");
			for (int i = 0; i < row; i++) {
				h.keys(DOWN);
			}
			h.keys(SELECT);
			assertTrue((Boolean) ClientHarness.field(menu, "inSubScreen"));
			ItemScreen info = (ItemScreen) ClientHarness.field(menu, "subScreen");
			// 资料 is skipped: row 1 opens 道具, and SELECT opens 装备 (state 21).
			h.keys(DOWN, SELECT, SELECT);
			assertEquals(21, ClientHarness.field(info, "state"));
			// SELECT opens the first item's actions, and UP from the top reaches 发送, which at sea
			// is refused with a message.
			h.keys(SELECT, UP, SELECT);
			assertEquals("只有在城市里才可以发送装备", ClientHarness.field(info, "message"));
			assertTrue(h.current() instanceof GameScreen);
			// SELECT closes the message, and three BACKs leave the item, the category and the
			// profile, closing the sub screen.
			h.keys(SELECT, BACK, BACK, BACK);
			assertFalse((Boolean) ClientHarness.field(menu, "inSubScreen"));
		} finally {
			synchronized (ClientHarness.worldLock()) {
				me.atSea = 0;
			}
			GameScreen.returnToLogin(false);
		}
	}
}
