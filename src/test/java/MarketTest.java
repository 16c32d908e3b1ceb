/*
 * Drives the game client through the commercial district's market, shop, shipyard and investment
 * with key presses. Each outcome is checked twice: in the client's GameData and screen fields, and
 * in the server's World and Market. One ClientHarness keeps a logged-in client across tests, and
 * the @Before method brings it back to the district's main menu. given resets the role, usually
 * through plain, and pushes its records, so the client starts in step with the server. meanwhile
 * changes only the server, so a test can watch the server refuse what the client still allows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

import server.Market;
import server.World;

/**
 * The commercial district (商业区, PortScreen; issue 5): market, shop, shipyard and investment, each job from the
 * district's main menu in 泉州. The tests share one client; each sets the role's world first (and gives the client the
 * role's records as the server's pushes would) so that the order does not matter.
 */
public class MarketTest {
	/**
	 * Account and role the harness logs in with; role() looks the same name up in the server's
	 * World, so client and server views of one role can be compared.
	 */
	static final String USER = "13800000005";
	static final String ROLE = "商客";
	/**
	 * Key codes passed to the harness's key-press methods; every test is a key path that starts
	 * from the district's main menu.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

	/**
	 * Shared harness, fetched again before each test; its client still shows whatever screen the
	 * previous test left.
	 */
	ClientHarness h;

	@Before
	public void toTheDistrict() throws Exception {
		h = ClientHarness.get();
		// A compose form left open, as sendsCoinsToAnInvestor leaves one, is cancelled first;
		// otherwise the following keys would not reach the port screen.
		if (h.current() instanceof ComposeForm) {
			h.command("取消");
		}
		// When the port screen is still up, messages are closed and its sub-screens backed out of,
		// using the two message and state conditions, before BACK leaves it. enterCity then starts
		// from the same place whatever the last test did.
		if (h.scene() instanceof GamePanel && h.panel() instanceof PortScreen) {
			h.closeMessagesAndGoBack(12, () -> shown() != null || state() != 0, () -> shown() != null);
			h.keys(BACK);
		}
		h.enterCity(USER, ROLE);
		// DOWN then SELECT picks the district from the city menu; state 0 is the district's own
		// menu.
		h.keys(DOWN, SELECT);
		assertEquals(0, state());
	}

	// ---- the client ----

	PortScreen port() throws Exception {
		// Throws ClassCastException when some other panel is showing, so a wrong key path fails at
		// the first read.
		return (PortScreen) h.panel();
	}

	Object get(String field) throws Exception {
		// Reads a field of the port screen by name, so tests check the client's own values for
		// state, title, labels, digits and cursor.
		return ClientHarness.field(port(), field);
	}

	int state() throws Exception {
		// The expected values read as a path of menu choices, one digit per level. 1 is market, 2
		// shop, 3 shipyard, 4 investment; then 11 and 12 under the market, 211 and 212 under the
		// shop's buy list, and so on.
		return (Integer) get("screenState");
	}

	/** The message the screen shows now, or null. */
	String shown() throws Exception {
		return ClientHarness.messageShown(port(), "hasMessage", "message");
	}

	String title() throws Exception {
		return (String) get("title");
	}

	String[] labels() throws Exception {
		return (String[]) get("currentLabels");
	}

	/** Dismisses the message shown and returns it. */
	String dismiss() throws Exception {
		return h.dismiss(shown());
	}

	/** What the screen draws now. */
	int[] draw() throws Exception {
		// Pixels of the screen's current frame as int colours; showsAShipSheetWithItsPicture
		// indexes them directly.
		return ClientHarness.pixelsOf(port());
	}

	Item target(String name) {
		// Linear search of the client's item list; the first match wins and null means absent,
		// which sellsAnOwnItem uses to see a sold item is gone.
		for (Item i : GameData.targets) {
			if (i.name.equals(name)) {
				return i;
			}
		}
		return null;
	}

	// ---- the world ----

	static World.Role role() {
		return World.roleNamed(ROLE);
	}

	/** Changes the role in the world, then hands the client its records (6, 7, 4, 10) as pushes would. */
	void given(Consumer<World.Role> change) throws Exception {
		h.changeRoleAndPush(ROLE, change);
	}

	/** Changes the world only: the client does not know yet. */
	void meanwhile(Consumer<World.Role> change) throws Exception {
		// Lets client and server disagree, so a test can see the server refuse a request the
		// client still sends.
		ClientHarness.changeRoleQuietly(ROLE, change);
	}

	/** A role with 20000 gold sailing an empty 小帆船, no spare or deposited ships, no cargo. */
	static void plain(World.Role r) {
		// The World outlives each test, so every field these tests touch is reset here rather than
		// trusted from an earlier test.
		r.gold = 20000;
		r.sailors = 0;
		r.supplies = 0;
		r.cargo.clear();
		// Skill 4 at 0 makes the client refuse bargaining until bargainsForGoods raises it.
		r.skills[4] = 0;
		r.cannons.clear();
		r.ship = new World.Ship(1, "小帆船");
		r.storedShips.clear();
		// Spare ships and this role's open offers are removed; the consigning tests leave offers
		// behind in Market.offers.
		Market.dock(r).clear();
		Market.offers.removeIf(o -> o.seller == r);
		// Port 1 is the city traded in; investsInTheCity reads the same city through
		// server.City.town(1).
		r.port = 1;
	}

	static World.Cargo cargo(int type, int quantity, int price) {
		World.Cargo c = new World.Cargo();
		c.type = type;
		// The label comes from the server's goods table by type; type 0 shows as 丝绸 in these
		// tests.
		c.label = server.City.GOODS[type];
		c.tier = 1;
		c.quantity = quantity;
		c.price = price;
		return c;
	}

	/**
	 * Static and only ever incremented, so each ship built by ship() gets a fresh id across the
	 * whole run, starting at 3001.
	 */
	static int nextShip = 3001;

	static World.Ship ship(String name, int value) {
		World.Ship s = Market.template(nextShip++, 2, name, "水密隔舱", 2, 6, 2, 500, 15, value);
		// storedAt 1 puts the ship at port 1, where plain leaves the role.
		s.storedAt = 1;
		return s;
	}

	// ---- market ----

	@Test
	public void buysGoods() throws Exception {
		// Worked price: 10 × 210 = 2100, plus 5% gives 2205, and 20000 − 2205 = 17795 on both
		// client and server.
		given(MarketTest::plain);
		h.keys(SELECT, SELECT);
		assertEquals(11, state());
		assertEquals("丝绸(1)", labels()[0]);
		// 10 silk at 210 (the specialty price), 5% tax: the picker allows the free hold, 100
		h.keys(SELECT, RIGHT, UP, SELECT);
		// With three digits for 100 free, RIGHT then UP sets the middle digit, so the amount
		// picked is 10.
		assertEquals("收你 2205", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals("谢谢捧场，下次再来我一定给你个好价钱", dismiss());
		assertEquals(11, state());
		assertEquals(17795, GameData.gameState.gold);
		assertEquals(1, GameData.cargo.length);
		assertEquals("丝绸", GameData.cargo[0].label);
		assertEquals(10, GameData.cargo[0].quantity);
		assertEquals(210, GameData.cargo[0].price);
		assertEquals(17795, role().gold);
		assertEquals(10, role().cargo.get(0).quantity);

		// the same goods again (90 free: two digits): one entry with more
		h.keys(SELECT, UP, SELECT);
		h.pressAndWaitForReply(SELECT);
		dismiss();
		// A second purchase of a held kind merges into the same entry: 10 + 10 = 20, still one
		// cargo record.
		assertEquals(1, GameData.cargo.length);
		assertEquals(20, GameData.cargo[0].quantity);
		assertEquals(20, role().cargo.get(0).quantity);
	}

	@Test
	public void bargainsForGoods() throws Exception {
		given(MarketTest::plain);
		// After the amount, DOWN DOWN SELECT picks the confirm step's third option, bargaining;
		// with skill 4 at 0 the client refuses it.
		h.keys(SELECT, SELECT, SELECT, RIGHT, UP, SELECT, DOWN, DOWN, SELECT);
		assertEquals("你还不懂交涉术，不能还价", dismiss());
		assertEquals(11, state());

		// Only the skill changes here; the rest of plain's state stays.
		given(r -> r.skills[4] = 4);
		h.keys(SELECT, RIGHT, UP, SELECT, DOWN, DOWN, SELECT);
		assertEquals("还价要先收1050", title());
		h.keys(SELECT);
		assertArrayEquals(new String[] {"95折", "9折", "85折"}, labels());
		// 95% taken
		h.pressAndWaitForReply(SELECT);
		assertEquals("谢谢捧场，下次再来我一定给你个好价钱", dismiss());
		// 2205 × 95 / 100 is 2094 in integer division, leaving 17906; the 1050 shown as a deposit
		// is not kept when the offer is taken.
		assertEquals(20000 - 2205 * 95 / 100, GameData.gameState.gold);
		assertEquals(10, GameData.cargo[0].quantity);
		assertEquals(20000 - 2205 * 95 / 100, role().gold);

		// 85% for 10 more (90 free: two digits) refused: the deposit is lost, nothing bought, back to the district's menu
		h.keys(SELECT, UP, SELECT, DOWN, DOWN, SELECT, SELECT, DOWN, DOWN);
		h.pressAndWaitForReply(SELECT);
		assertEquals("看来你没什么诚心做生意，定金我没收了，下次再来吧", dismiss());
		assertEquals(0, state());
		// Refusal costs exactly the deposit: 17906 − 1050 = 16856, while the cargo stays at 10.
		assertEquals(20000 - 2205 * 95 / 100 - 1050, GameData.gameState.gold);
		assertEquals(10, GameData.cargo[0].quantity);
		assertEquals(10, role().cargo.get(0).quantity);
	}

	@Test
	public void refusesGoodsForGoldOrHoldSpace() throws Exception {
		given(r -> {
			plain(r);
			// 100 gold is far below the 2205 the order costs, so the server answers 你的钱不够.
			r.gold = 100;
		});
		h.keys(SELECT, SELECT, SELECT, RIGHT, UP, SELECT);
		h.pressAndWaitForReply(SELECT);
		assertEquals("你的钱不够！", dismiss());
		assertEquals(11, state());

		// the hold filled meanwhile (the client still counts 100 free)
		meanwhile(r -> {
			r.gold = 20000;
			// Neither change is pushed, so the client still shows 100 free and sends the order;
			// the server refuses it and gold stays 20000.
			r.sailors = 95;
		});
		h.keys(SELECT, RIGHT, UP, SELECT);
		h.pressAndWaitForReply(SELECT);
		assertEquals("你船上的空仓太少", dismiss());
		assertEquals(0, GameData.cargo.length);
		assertTrue(role().cargo.isEmpty());
		assertEquals(20000, role().gold);
	}

	@Test
	public void refusesASixthKindOfGoods() throws Exception {
		given(r -> {
			plain(r);
			// Five kinds are held (types 1, 2, 3, 4 and 11); the first row, 丝绸 of type 0, would be
			// a sixth.
			r.cargo.add(cargo(1, 1, 175));
			r.cargo.add(cargo(2, 1, 120));
			r.cargo.add(cargo(3, 1, 400));
			r.cargo.add(cargo(4, 1, 80));
			r.cargo.add(cargo(11, 1, 60));
		});
		// Counts requests of kind 24 from here on; it staying 0 shows both the refusal and the
		// later move into the quantity picker happen in the client alone.
		AtomicInteger sent = ClientHarness.countRequests(24);
		h.keys(SELECT, SELECT, SELECT);
		assertEquals("对不起,最多只能带5种商品", dismiss());
		assertEquals(11, state());
		// a kind already held may be bought
		h.keys(DOWN, SELECT);
		assertEquals(112, state());
		assertEquals(0, sent.get());
	}

	@Test
	public void sellsGoods() throws Exception {
		given(r -> {
			plain(r);
			r.cargo.add(cargo(0, 10, 210));
		});
		h.keys(SELECT, DOWN, SELECT);
		assertEquals(12, state());
		assertEquals("丝绸(1)", labels()[0]);
		// the picker starts at all 10; sell 5
		h.keys(SELECT);
		// Two digits, 1 and 0, read as the 10 held.
		assertArrayEquals(new byte[] {1, 0}, (byte[]) get("quantityDigits"));
		// DOWN turns the tens digit to 0, RIGHT moves to the units, and five UPs make 5.
		h.keys(DOWN, RIGHT, UP, UP, UP, UP, UP, SELECT);
		// 5 × 210 = 1050, less 5% is 997 after integer division.
		assertEquals("5件丝绸，付你997", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals("谢谢捧场，下次再来我一定给你个好价钱", dismiss());
		assertEquals(20997, GameData.gameState.gold);
		assertEquals(5, GameData.cargo[0].quantity);
		assertEquals(5, role().cargo.get(0).quantity);
		assertEquals(20997, role().gold);

		// the rest: the entry goes, and with no goods left the trade menu shows
		h.keys(SELECT, SELECT);
		h.pressAndWaitForReply(SELECT);
		dismiss();
		// With the hold empty the client falls back to the trade menu, state 1, rather than an
		// empty sell list.
		assertEquals(1, state());
		assertEquals(0, GameData.cargo.length);
		assertTrue(role().cargo.isEmpty());
		assertEquals(20997 + 997, role().gold);
	}

	// ---- shop ----

	@Test
	public void buysAConsignedItem() throws Exception {
		given(MarketTest::plain);
		World.Item amulet = new World.Item("旧护身符", 4, 2, 900);
		synchronized (ClientHarness.worldLock()) {
			// Consigned straight on the server, so the client learns of the offer only by listing
			// it.
			Market.consign(Market.merchant, 1, amulet, 1000);
		}
		// Recorded to show the seller gets the consign price, 1000, not the 1050 the buyer pays.
		int merchantGold = Market.merchant.gold;
		// 商店 → 买进 → 寄卖品 → 护身符
		h.pressAndWaitForReply(DOWN, SELECT, SELECT, SELECT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(2111, state());
		assertEquals("旧护身符", labels()[0]);
		h.keys(SELECT, SELECT);
		assertEquals("收你 1050，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		// it was the only one: back to the categories
		assertEquals(211, state());
		// 20000 − 1050 = 18950; the amulet lands in the bag with storage 1.
		assertEquals(18950, GameData.gameState.gold);
		assertEquals(1, target("旧护身符").storage);
		assertEquals(amulet.id, target("旧护身符").itemId);
		assertEquals(18950, role().gold);
		// assertSame shows the server hands over the same item object that was consigned.
		assertSame(amulet, role().item(amulet.id));
		assertEquals(merchantGold + 1000, Market.merchant.gold);
		assertFalse(Market.merchant.items.contains(amulet));
	}

	@Test
	public void buysBackAnOwnConsignedItem() throws Exception {
		// One-element array so the lambda can hand the item it creates back out.
		final World.Item[] ring = new World.Item[1];
		given(r -> {
			plain(r);
			r.items.clear();
			r.items.add(ring[0] = new World.Item("金戒指", 2, 1, 900));
			Market.consign(r, 1, ring[0], 2000);
		});
		int before = GameData.targets.length;
		// 商店 → 买进 → 寄卖品 → 戒指: the role's own offer is listed with the others
		h.pressAndWaitForReply(DOWN, SELECT, SELECT, SELECT, DOWN, SELECT);
		// The row is found by label, as other offers may share the list.
		int row = java.util.Arrays.asList(labels()).indexOf("金戒指");
		for (int i = 0; i < row; i++) {
			h.keys(DOWN);
		}
		h.keys(SELECT, SELECT);
		h.pressAndWaitForReply(SELECT);
		// the bag item is back (not a second one), at its own price; the seller is the buyer
		assertEquals(before, GameData.targets.length);
		assertEquals(1, target("金戒指").storage);
		assertEquals(900, target("金戒指").price);
		// Buyer pays 2000 plus 5%, 2100, and as seller gets 2000 back, a net cost of 100.
		assertEquals(20000 - 2100 + 2000, GameData.gameState.gold);
		assertEquals(1, ring[0].storage);
		assertEquals(1, role().items.size());
		assertEquals(20000 - 2100 + 2000, role().gold);
	}

	@Test
	public void buysAShopItem() throws Exception {
		given(MarketTest::plain);
		int before = GameData.targets.length;
		// 商店 → 买进 → 非寄卖品: the catalogue, five to a page
		h.pressAndWaitForReply(DOWN, SELECT, SELECT, DOWN, SELECT);
		assertEquals(212, state());
		assertEquals("铁炮", labels()[0]);
		assertEquals(5, labels().length);
		h.keys(SELECT, SELECT);
		assertEquals("收你 840，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals("谢谢捧场，下次再来我一定给你个好价钱", dismiss());
		assertEquals(212, state());
		// 20000 − 840 = 19160; the new item is appended at the end of targets.
		assertEquals(19160, GameData.gameState.gold);
		assertEquals(before + 1, GameData.targets.length);
		Item bought = GameData.targets[before];
		assertEquals("铁炮", bought.name);
		World.Item held = role().item(bought.itemId);
		assertNotNull(held);
		assertEquals(1, held.storage);
		assertEquals(19160, role().gold);
	}

	@Test
	public void readsAnItemDescription() throws Exception {
		given(MarketTest::plain);
		h.pressAndWaitForReply(DOWN, SELECT, SELECT, DOWN, SELECT);
		// Third catalogue row, then DOWN SELECT in its options asks for the description; state
		// 2120 stays on it.
		h.keys(DOWN, DOWN, SELECT);
		h.pressAndWaitForReply(DOWN, SELECT);
		assertEquals("银戒指：戒指，价值600金币", dismiss());
		assertEquals(2120, state());
	}

	@Test
	public void sellsAnOwnItem() throws Exception {
		given(r -> {
			plain(r);
			r.items.clear();
			r.items.add(new World.Item("旧披风", 3, 1, 700));
			r.items.add(new World.Item("密函", 9, 1, 0));
		});
		// 商店 → 卖出
		h.keys(DOWN, SELECT, DOWN, SELECT);
		assertEquals(22, state());
		assertArrayEquals(new String[] {"旧披风", "密函"}, labels());
		h.keys(SELECT, SELECT);
		// The offer for an item of value 700 is 332, so gold becomes 20332 on both sides.
		assertEquals("旧披风，付你332，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals(22, state());
		assertArrayEquals(new String[] {"密函"}, labels());
		assertEquals(20332, GameData.gameState.gold);
		assertNull(target("旧披风"));
		assertEquals(1, role().items.size());
		assertEquals(20332, role().gold);

		// a quest item stays
		h.keys(SELECT, SELECT);
		h.pressAndWaitForReply(SELECT);
		assertEquals("任务道具不能出售", dismiss());
		assertEquals(22, state());
		assertNotNull(target("密函"));
		assertEquals(1, role().items.size());
	}

	@Test
	public void keepsTheSalePageAfterARefusedOffer() throws Exception {
		given(r -> {
			plain(r);
			r.items.clear();
			// Seven items fill a page of five and a page of two.
			for (int i = 1; i <= 7; i++) {
				r.items.add(new World.Item("旧物" + i, 6, 1, 100 * i));
			}
		});
		h.keys(DOWN, SELECT, DOWN, SELECT);
		assertEquals(5, labels().length);
		// 卖出, then 拒绝: the same page again
		h.keys(SELECT, SELECT, DOWN, SELECT);
		assertEquals(22, state());
		assertArrayEquals(new String[] {"旧物1", "旧物2", "旧物3", "旧物4", "旧物5"}, labels());
		// RIGHT turns to the second page, and a refusal there keeps that page too.
		h.keys(RIGHT, SELECT, SELECT, DOWN, SELECT);
		assertEquals(22, state());
		assertArrayEquals(new String[] {"旧物6", "旧物7"}, labels());
	}

	@Test
	public void appraisesAnOwnItem() throws Exception {
		given(r -> {
			plain(r);
			r.items.clear();
			r.items.add(new World.Item("旧披风", 3, 1, 700));
		});
		// The keys open the shop's sell list and the first item; DOWN SELECT asks for its
		// appraisal, state 220.
		h.keys(DOWN, SELECT, DOWN, SELECT, SELECT);
		h.pressAndWaitForReply(DOWN, SELECT);
		assertEquals("旧披风，披风，价值700金币", dismiss());
		assertEquals(220, state());
	}

	@Test
	public void consignsAnOwnItem() throws Exception {
		final World.Item[] cloak = new World.Item[1];
		given(r -> {
			plain(r);
			r.items.clear();
			r.items.add(cloak[0] = new World.Item("旧披风", 3, 1, 700));
		});
		// 商店 → 寄卖 → 寄卖, a price of 1200
		h.keys(DOWN, SELECT, DOWN, DOWN, SELECT);
		assertEquals(23, state());
		h.keys(SELECT, SELECT);
		assertEquals("请选择想要的价格", title());
		// The cursor moves and digit increments enter 1200 in the price picker.
		h.keys(RIGHT, RIGHT, RIGHT, UP, RIGHT, UP, UP);
		h.pressAndWaitForReply(SELECT);
		assertEquals("您就放心吧", dismiss());
		assertEquals(2, state());
		// Storage 2 marks a consigned item on both sides; after a purchase or retrieval it is 1.
		assertEquals(2, target("旧披风").storage);
		assertEquals(2, cloak[0].storage);
		Market.Offer offer = null;
		// The offer is found by identity with the bag item; the last match is kept.
		for (Market.Offer o : Market.offers) {
			if (o.item == cloak[0]) {
				offer = o;
			}
		}
		assertNotNull(offer);
		assertEquals(1200, offer.price);
		assertSame(role(), offer.seller);
	}

	@Test
	public void retrievesAConsignedItem() throws Exception {
		final World.Item[] cloak = new World.Item[1];
		given(r -> {
			plain(r);
			r.items.clear();
			r.items.add(cloak[0] = new World.Item("旧披风", 3, 1, 700));
			Market.consign(r, 1, cloak[0], 1000);
		});
		// given's push already told the client the item is consigned, before any key is pressed.
		assertEquals(2, target("旧披风").storage);
		// 商店 → 取回
		h.pressAndWaitForReply(DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(24, state());
		assertEquals("旧披风", labels()[0]);
		h.keys(SELECT, SELECT);
		assertEquals("取回要付手续费100，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals(2, state());
		// 20000 − 100 fee = 19900.
		assertEquals(19900, GameData.gameState.gold);
		assertEquals(1, target("旧披风").storage);
		assertEquals(1, cloak[0].storage);
		assertEquals(19900, role().gold);
		for (Market.Offer o : Market.offers) {
			assertTrue(o.item != cloak[0]);
		}
	}

	// ---- shipyard ----

	@Test
	public void buysAYardShip() throws Exception {
		given(MarketTest::plain);
		// 船厂 → 买进 → 非寄卖品
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, SELECT, DOWN, SELECT);
		assertEquals(312, state());
		assertEquals("卡拉维尔", labels()[1]);
		h.keys(DOWN, SELECT, SELECT);
		assertEquals("收你 12600，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals("谢谢捧场，下次再来我一定给你个好价钱", dismiss());
		assertEquals(312, state());
		// 20000 − 12600 = 7400.
		assertEquals(7400, GameData.gameState.gold);
		assertEquals(7400, role().gold);
		// A bought ship goes to the dock as a spare at port 1; the ship in use is kept.
		assertEquals(1, Market.dock(role()).size());
		assertEquals("卡拉维尔", Market.dock(role()).get(0).name);
		assertEquals(1, Market.dock(role()).get(0).storedAt);
	}

	@Test
	public void pagesTheCatalogueToAShorterLastPage() throws Exception {
		given(MarketTest::plain);
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, SELECT, DOWN, SELECT);
		// the fifth row, then the next page: it has one row
		h.keys(DOWN, DOWN, DOWN, DOWN, RIGHT);
		assertArrayEquals(new String[] {"宝船"}, labels());
		assertEquals(0, ((Byte) get("cursor")).intValue());
		h.keys(SELECT, SELECT);
		assertEquals(3121, state());
		assertEquals("收你 157500，可以吗？", title());
	}

	@Test
	public void buysAConsignedShip() throws Exception {
		given(MarketTest::plain);
		World.Ship junk = ship("旧福船", 16000);
		synchronized (ClientHarness.worldLock()) {
			// Other ship offers are removed so 旧福船 is the only row.
			Market.offers.removeIf(o -> o.ship != null);
			Market.offers.add(new Market.Offer(Market.merchant, 1, 8000, null, junk));
		}
		int merchantGold = Market.merchant.gold;
		// 船厂 → 买进 → 寄卖品
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, SELECT, SELECT);
		assertEquals(311, state());
		assertArrayEquals(new String[] {"旧福船"}, labels());
		h.keys(SELECT, SELECT);
		// 8000 plus 5% is 8400; 20000 − 8400 = 11600 and the merchant gains 8000.
		assertEquals("收你 8400，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		// Buying the last offer returns to the shipyard menu, state 3.
		assertEquals(3, state());
		assertEquals(11600, GameData.gameState.gold);
		assertEquals(11600, role().gold);
		assertEquals(merchantGold + 8000, Market.merchant.gold);
		assertEquals("旧福船", Market.dock(role()).get(0).name);
		for (Market.Offer o : Market.offers) {
			assertTrue(o.ship == null);
		}
	}

	@Test
	public void sellsOwnShips() throws Exception {
		given(r -> {
			plain(r);
			Market.dock(r).add(ship("福船", 25000));
		});
		// 船厂 → 卖出: the ship in use and the spare
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, DOWN, SELECT);
		assertEquals(32, state());
		// The ship in use is listed first, then the spares.
		assertArrayEquals(new String[] {"小帆船", "福船"}, labels());
		h.keys(DOWN, SELECT, SELECT);
		assertEquals("福船，付你11875，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals("谢谢捧场，下次再来我一定给你个好价钱", dismiss());
		assertArrayEquals(new String[] {"小帆船"}, labels());
		// 20000 + 11875 = 31875.
		assertEquals(31875, GameData.gameState.gold);
		assertTrue(Market.dock(role()).isEmpty());

		// the ship in use: the role takes a rowboat and the client hears of it (10)
		h.keys(SELECT, SELECT);
		h.pressAndWaitForReply(SELECT);
		assertEquals(3, state());
		// The sloop brings 34250 − 31875 = 2375.
		assertEquals(34250, GameData.gameState.gold);
		// The new ship reaches the client after the sale's reply, so it is polled for up to 15000
		// ms.
		ClientHarness.waitFor(() -> GameData.ship.shipId == 0, 15000);
		assertEquals("小划艇", GameData.ship.text);
		assertEquals(0, role().ship.id);
		assertEquals(34250, role().gold);
	}

	@Test
	public void refusesToSellALoadedShip() throws Exception {
		given(r -> {
			plain(r);
			r.sailors = 10;
		});
		// Kind-28 requests are counted; each refusal below comes from the client, and the count
		// stays 0.
		AtomicInteger sold = ClientHarness.countRequests(28);
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, DOWN, SELECT);
		h.keys(SELECT, SELECT);
		assertEquals("船上还有船员，请先解雇船员", dismiss());
		assertEquals(32, state());
		// Each blocking load is set alone through given, so the client knows it before the next
		// try.
		given(r -> {
			r.sailors = 0;
			r.cargo.add(cargo(0, 1, 210));
		});
		h.keys(SELECT, SELECT);
		assertEquals("船上还有货物，请先卖出货物", dismiss());
		given(r -> {
			r.cargo.clear();
			r.supplies = 5;
		});
		h.keys(SELECT, SELECT);
		assertEquals("船上还有补给，请先清空补给", dismiss());
		assertEquals(0, sold.get());
		assertEquals(1, role().ship.id);
	}

	@Test
	public void consignsAnOwnShip() throws Exception {
		given(MarketTest::plain);
		World.Ship sloop = role().ship;
		// 船厂 → 寄卖 → the ship in use → 寄卖, a price of 6000
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
		assertEquals(33, state());
		// After two SELECTs, the cursor moves and six increments enter 6000.
		h.keys(SELECT, SELECT, RIGHT, RIGHT, RIGHT, UP, UP, UP, UP, UP, UP);
		h.pressAndWaitForReply(SELECT);
		assertEquals(3, state());
		// Consigning the ship in use leaves the role on ship id 0 and the client hears of it
		// later, so it is polled.
		ClientHarness.waitFor(() -> GameData.ship.shipId == 0, 15000);
		assertEquals(0, role().ship.id);
		Market.Offer offer = null;
		for (Market.Offer o : Market.offers) {
			if (o.ship == sloop) {
				offer = o;
			}
		}
		assertNotNull(offer);
		assertEquals(6000, offer.price);
		assertSame(role(), offer.seller);
	}

	@Test
	public void storesTheShipInUse() throws Exception {
		given(MarketTest::plain);
		World.Ship sloop = role().ship;
		// 船厂 → 寄存
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
		assertEquals("您的船已寄存", dismiss());
		assertEquals(3, state());
		ClientHarness.waitFor(() -> GameData.ship.shipId == 0, 15000);
		assertEquals(0, role().ship.id);
		assertEquals(1, role().storedShips.size());
		assertSame(sloop, role().storedShips.get(0));
		assertEquals(1, sloop.storedAt);

		// a rowboat is not stored
		AtomicInteger stored = ClientHarness.countRequests(30);
		// With the rowboat now in use, the same row is refused on the client and no kind-30
		// request goes out.
		h.keys(DOWN, DOWN, DOWN, SELECT);
		assertEquals("小划艇不能寄存！", dismiss());
		assertEquals(0, stored.get());
	}

	@Test
	public void switchesShip() throws Exception {
		final World.Ship junk = ship("福船", 25000);
		given(r -> {
			plain(r);
			Market.dock(r).add(junk);
		});
		World.Ship sloop = role().ship;
		// 船厂 → 换船
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(35, state());
		assertArrayEquals(new String[] {"福船"}, labels());
		// Both keys wait for replies: one for the spare list's choice, one for the switch.
		h.pressAndWaitForReply(SELECT, SELECT);
		assertEquals("水手长：更换了新船，旧船存在船坞备用", dismiss());
		assertEquals(3, state());
		ClientHarness.waitFor(() -> "福船".equals(GameData.ship.text), 15000);
		assertEquals(junk.id, GameData.ship.shipId);
		// 500 matches the value ship() passes to Market.template.
		assertEquals(500, GameData.ship.capacity);
		assertSame(junk, role().ship);
		assertSame(sloop, Market.dock(role()).get(0));
	}

	@Test
	public void retrievesAStoredShip() throws Exception {
		final World.Ship caravel = ship("卡拉维尔", 12000);
		given(r -> {
			plain(r);
			r.storedShips.add(caravel);
		});
		// 船厂 → 取回
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(36, state());
		assertArrayEquals(new String[] {"卡拉维尔"}, labels());
		h.keys(SELECT, SELECT);
		// For a ship of value 12000 the fee is 1200; 20000 − 1200 = 18800.
		assertEquals("取回要付手续费1200，可以吗？", title());
		h.pressAndWaitForReply(SELECT);
		assertEquals(3, state());
		assertEquals(18800, GameData.gameState.gold);
		assertEquals(18800, role().gold);
		assertTrue(role().storedShips.isEmpty());
		// The retrieved ship goes to the dock as a spare, not into use.
		assertSame(caravel, Market.dock(role()).get(0));
	}

	@Test
	public void showsAShipSheetWithItsPicture() throws Exception {
		given(MarketTest::plain);
		h.pressAndWaitForReply(DOWN, DOWN, SELECT, SELECT, DOWN, SELECT);
		h.keys(DOWN, SELECT);
		// The second catalogue row's options, then DOWN SELECT asks for the sheet the server
		// sends, kept as shopInfo.
		h.pressAndWaitForReply(DOWN, SELECT);
		assertEquals(300, state());
		ItemRecord sheet = (ItemRecord) get("shopInfo");
		assertEquals("卡拉维尔", sheet.text);
		assertEquals(3, sheet.speed);
		assertEquals(4, sheet.gunSlots);
		assertEquals(2, sheet.gunners);
		assertEquals(200, sheet.capacity);
		assertEquals(10, sheet.minCrew);
		assertEquals("逆风航行", sheet.label);
		assertEquals(60, port().picture.getWidth());
		// The top byte is masked off below, so only the RGB part is compared.
		int[] rgb = draw();
		// the picture's sky at its place on the sheet
		assertEquals(0x9AD0F0, rgb[25 * 176 + 112] & 0xFFFFFF);
		// any key goes back
		h.keys(SELECT);
		assertEquals(3120, state());
	}

	// ---- investment ----

	@Test
	public void viewsAnInvestorsProfile() throws Exception {
		given(MarketTest::plain);
		// 投资 → 投资人
		h.pressAndWaitForReply(DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals(41, state());
		// Each row shows the investor's name, two spaces, then an amount.
		assertEquals("阿里  50000", labels()[0]);
		h.keys(SELECT);
		h.pressAndWaitForReply(SELECT);
		assertEquals(411, state());
		assertArrayEquals(new String[] {"昵称： 阿里", "职业： 商人", "种族： 阿拉伯人", "性别： 男", "婚否： 未婚", "国家： 奥斯曼",
				"头衔： 圣骑士", "组织： 泉州商会"}, (String[]) get("detailLines"));
		h.keys(SELECT);
		assertEquals(41, state());
	}

	@Test
	public void sendsCoinsToAnInvestor() throws Exception {
		given(MarketTest::plain);
		h.pressAndWaitForReply(DOWN, DOWN, DOWN, SELECT, SELECT);
		h.keys(SELECT, DOWN, SELECT);
		assertTrue(h.current() instanceof ComposeForm);
		// Field 1 of the compose form takes the amount, and 发送 sends it.
		h.text(1, "500");
		h.command("发送");
		// The answer arrives as a message after the form closes, so it is polled for up to 20000
		// ms.
		ClientHarness.waitFor(() -> shown() != null, 20000);
		assertEquals("发送金币成功", dismiss());
		assertEquals(19500, GameData.gameState.gold);
		assertEquals(19500, role().gold);
	}

	@Test
	public void investsInTheCity() throws Exception {
		given(MarketTest::plain);
		int fund = h.city().commerceFund;
		// Integer division: a fund of 1900 gives 1900 / 19 + 1 = 101.
		int least = fund / 19 + 1;
		// 投资 → 投资: the picker starts at the least amount
		h.keys(DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
		assertEquals(42, state());
		assertEquals(least, UiHelper.bytesToInt((byte[]) get("quantityDigits")));
		h.keys(SELECT);
		assertEquals("你要为本城投资" + least + "，确定吗？", title());
		h.pressAndWaitForReply(SELECT);
		// startsWith, as the message goes on after the amount.
		assertTrue(dismiss().startsWith("你为泉州投资了" + least));
		assertEquals(4, state());
		assertEquals(fund + least, h.city().commerceFund);
		assertEquals(20000 - least, GameData.gameState.gold);
		assertEquals(fund + least, server.City.town(1).commerceFund);
		assertEquals(20000 - least, role().gold);
		// Investments are kept per city, then per role id.
		assertTrue(Market.investments.get(1).containsKey(role().id));
	}

	@Test
	public void leavesBackToTheCityMenu() throws Exception {
		// DOWN DOWN SELECT enters the shipyard; BACK returns to the district's menu, and a second
		// BACK leaves the district.
		h.keys(DOWN, DOWN, SELECT, BACK);
		assertEquals(0, state());
		h.keys(BACK);
		assertTrue(h.panel() instanceof MainMenuScreen);
	}
}
