// Part of the game-server stand-in (see GameServer): the commercial district (商业区, PortScreen). The market (goods of
// the city's op-11 list bought into the cargo, 24, and sold from it, 25); the shop (its catalogue 17/34, items other
// roles consigned 23/35, and the role's own items: 36 sell, 37 consign, 21/38 take back, 39 descriptions); the
// shipyard (catalogue 16/26, ships consigned by others 22/27, own ships 18 with 28 sell and 29 consign, 30 deposit,
// 114/31 switch, 113/32 take back, 33 a ship's sheet with its picture); investment (45 investors, 118 a profile,
// 40 with action 0 into the city's commerce fund).
// Prices follow what the client quotes: GamePanel.adjustByBonus (the city's price index) then applyRate (its tax),
// both skipped for the governor; bargaining (discount slot 1..3) costs a deposit of half the base when refused.
// Ships: the one in use (World.Role.ship, id 0 = rowboat), spares in the shipyard's dock (bought ships, the old ship
// after a switch; kept here per role), and deposited ships (World.Role.storedShips, 30, taken back with 32 into the
// dock for a tenth of their value). After the ship in use changes hands the new ship data (10) follows the reply.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

public class Market {
    /** Rows per page of every server-paged list. */
    static final int PAGE = 5;
    /** Most kinds of goods a cargo holds. */
    static final int KINDS = 5;
    /** Most spare ships a role keeps in the shipyards' docks. */
    static final int DOCK_SIZE = 5;
    /** Item kind of quest items, which cannot be sold. */
    static final int QUEST_KIND = 9;

    /** The shipyard's catalogue (16): the same in every city. */
    static final List<World.Ship> YARD = new ArrayList<World.Ship>();
    /** The shop's catalogue (17): items with ids of their own; a bought one gets a new id. */
    static final List<World.Item> SHOP = new ArrayList<World.Item>();

    /** An item or ship put up for sale by a role, in a city. */
    public static class Offer {
        public final World.Role seller;
        public final int port;
        public final int price;
        public final World.Item item;
        public final World.Ship ship;

        public Offer(World.Role seller, int port, int price, World.Item item, World.Ship ship) {
            this.seller = seller;
            this.port = port;
            this.price = price;
            this.item = item;
            this.ship = ship;
        }
    }

    public static final List<Offer> offers = new ArrayList<Offer>();
    /** Spare ships in the docks, per role id; each ship's storedAt is the port. */
    static final Map<Integer, List<World.Ship>> docks = new HashMap<Integer, List<World.Ship>>();
    /** What each role invested in each city: port id → role id → gold. */
    public static final Map<Integer, Map<Integer, Integer>> investments = new HashMap<Integer, Map<Integer, Integer>>();
    private static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    private static int nextShipId = 2001;
    /** A merchant of the world who consigns goods and invests; other roles may join him. */
    public static World.Role merchant;

    static {
        YARD.add(template(101, 0, "小帆船", "无", 2, 2, 2, 100, 5, 5000));
        YARD.add(template(102, 1, "卡拉维尔", "逆风航行", 3, 4, 2, 200, 10, 12000));
        YARD.add(template(103, 2, "福船", "水密隔舱", 2, 6, 2, 500, 15, 25000));
        YARD.add(template(104, 3, "克拉克", "坚固", 2, 8, 3, 400, 20, 30000));
        YARD.add(template(105, 4, "盖伦", "重炮", 3, 10, 3, 600, 30, 60000));
        YARD.add(template(106, 5, "宝船", "旗舰", 1, 12, 4, 1000, 50, 150000));
        SHOP.add(new World.Item("铁炮", 1, 1, 800));
        SHOP.add(new World.Item("青铜炮", 5, 1, 1500));
        SHOP.add(new World.Item("银戒指", 2, 1, 600));
        SHOP.add(new World.Item("丝绸披风", 3, 1, 700));
        SHOP.add(new World.Item("护身符", 4, 1, 900));
        SHOP.add(new World.Item("红宝石", 7, 1, 1200));
        SHOP.add(new World.Item("伤药", 8, 1, 100));
    }

    public static World.Ship template(int id, int sprite, String name, String special, int speed, int guns, int gunners,
            int capacity, int minCrew, int value) {
        World.Ship s = new World.Ship(id, name);
        s.sprite = sprite;
        s.special = special;
        s.speed = speed;
        s.gunSlots = guns;
        s.gunners = gunners;
        s.capacity = capacity;
        s.minCrew = minCrew;
        s.value = value;
        return s;
    }

    /** A new ship like t, under a new id. */
    static World.Ship copy(World.Ship t) {
        World.Ship s = template(nextShipId++, t.sprite, t.name, t.special, t.speed, t.gunSlots, t.gunners, t.capacity,
                t.minCrew, t.value);
        s.newFlag = t.newFlag;
        return s;
    }

    /** The rowboat a role sails once its ship is gone: one gun, no crew needed, a small hold, worth nothing. */
    public static World.Ship rowboat() {
        return template(0, 0, "小划艇", "无", 1, 1, 0, 30, 0, 0);
    }

    static void register() {
        GameServer.on(24, Market::buyGoods);
        GameServer.on(25, Market::sellGoods);
        GameServer.on(17, Market::shopList);
        GameServer.on(34, Market::buyShopItem);
        GameServer.on(23, Market::consignedItems);
        GameServer.on(35, Market::buyConsignedItem);
        GameServer.on(36, Market::sellItem);
        GameServer.on(37, Market::consignItem);
        GameServer.on(21, Market::ownConsigned);
        GameServer.on(38, Market::retrieveItem);
        GameServer.on(39, Market::itemText);
        GameServer.on(16, Market::yardList);
        GameServer.on(26, Market::buyYardShip);
        GameServer.on(22, Market::consignedShips);
        GameServer.on(27, Market::buyConsignedShip);
        GameServer.on(18, Market::ownShips);
        GameServer.on(28, Market::sellShip);
        GameServer.on(29, Market::consignShip);
        GameServer.on(30, Market::depositShip);
        GameServer.on(114, Market::switchList);
        GameServer.on(31, Market::switchShip);
        GameServer.on(113, Market::depositedList);
        GameServer.on(32, Market::retrieveShip);
        GameServer.on(33, Market::shipSheet);
        GameServer.on(45, Market::investorList);
        GameServer.on(118, Market::investorProfile);
        // 40 is also the military investment of the city centre (action 1): that one keeps its own handler.
        final GameServer.Handler other = GameServer.handlers.get(40);
        GameServer.on(40, (s, in) -> {
            in.mark(1);
            if (in.b() == 0 || other == null) {
                invest(s, in);
            } else {
                in.reset();
                other.handle(s, in);
            }
        });
        seed();
    }

    /** The merchant 阿里 of 泉州 (port 1): a few consigned items and a ship there, and an investment. */
    static void seed() {
        World.Account a = World.register("market-merchant", "-");
        merchant = World.createRole(a, "阿里", 2, 3, 0);
        merchant.country = 2;
        merchant.title = 3;
        merchant.orgName = "泉州商会";
        merchant.gold = 100000;
        consign(merchant, 1, new World.Item("青铜炮", 5, 2, 1500), 2500);
        consign(merchant, 1, new World.Item("银戒指", 2, 2, 600), 900);
        consign(merchant, 1, new World.Item("红宝石", 7, 2, 1200), 1800);
        offers.add(new Offer(merchant, 1, 9000, null, copy(YARD.get(1))));
        invested(1, merchant, 50000);
    }

    /** The item (in r's bag) is up for sale in that city at price. */
    public static void consign(World.Role r, int port, World.Item i, int price) {
        i.storage = 2;
        if (!r.items.contains(i)) {
            r.items.add(i);
        }
        offers.add(new Offer(r, port, price, i, null));
    }

    static void invested(int port, World.Role r, int gold) {
        Map<Integer, Integer> m = investments.get(port);
        if (m == null) {
            m = new LinkedHashMap<Integer, Integer>();
            investments.put(port, m);
        }
        Integer had = m.get(r.id);
        m.put(r.id, (had == null ? 0 : had) + gold);
    }

    // ---- prices ----

    static City.Town town(World.Role r) {
        City.Town t = City.town(r.port);
        return t != null ? t : City.town(1);
    }

    /** GamePanel.adjustByBonus: the city's price index raises a buying price or lowers a selling one. */
    static int adjust(World.Role r, int value, boolean up) {
        City.Town t = town(r);
        if (r.name.equals(t.governor)) {
            return value;
        }
        if (up ? t.priceIndex > 100 : t.priceIndex < 100 && t.priceIndex > 0) {
            value = value * t.priceIndex / 100;
        }
        return value;
    }

    /** GamePanel.applyRate: base × count with the city's tax added (buying) or taken off (selling). */
    static int rate(World.Role r, int base, int count, boolean up) {
        City.Town t = town(r);
        if (r.name.equals(t.governor)) {
            return base * count;
        }
        return base * count * (up ? 100 + t.taxRate : 100 - t.taxRate) / 100;
    }

    /** What the client quotes for count at base: rate(adjust(base)). */
    static int price(World.Role r, int base, int count, boolean up) {
        return rate(r, adjust(r, base, up), count, up);
    }

    /** The percentage of discount slot 1..3 for the role's bargaining skill (交涉术), as the client lists them. */
    static int discount(World.Role r, int slot) {
        int skill = r.skills[4];
        int[][] bands = {{95, 9, 85}, {9, 85, 8}, {85, 8, 75}, {8, 75, 7}, {75, 7, 65}};
        int rate = bands[skill <= 5 ? 0 : skill <= 10 ? 1 : skill <= 15 ? 2 : skill <= 20 ? 3 : 4][slot - 1];
        return rate < 10 ? rate * 10 : rate;
    }

    /** Whether the seller takes the offer of that slot: the first always, deeper ones with more skill. */
    static boolean bargainTaken(World.Role r, int slot) {
        return slot <= 1 + r.skills[4] / 4;
    }

    /**
     * Pays the cost of a purchase (goods, shop item, yard ship), bargained with discount slot 1..3 (0: no bargain): a
     * refused bargain costs the deposit and replies refused; too little gold replies 6. True when the cost is paid and
     * the purchase goes on; otherwise the reply is sent.
     */
    static boolean pay(GameServer.Session s, GameServer.Packet p, int cost, int deposit, int slot,
            Supplier<GameServer.Packet> refused) {
        World.Role r = s.role;
        if (slot > 0) {
            if (!bargainTaken(r, slot)) {
                if (deposit > r.gold) {
                    s.reply(p.b(6));
                    return false;
                }
                r.gold -= deposit;
                s.reply(refused.get());
                return false;
            }
            cost = cost * discount(r, slot) / 100;
        }
        if (cost > r.gold) {
            s.reply(p.b(6));
            return false;
        }
        r.gold -= cost;
        return true;
    }

    // ---- market: goods ----

    /** 24 [byte type, VI count, byte discount]: 0 byte accepted VI gold (VI unit price if accepted 0); 6 gold; 1 hold. */
    private static void buyGoods(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int type = in.b();
        int count = in.vi();
        int slot = in.b();
        City.Town t = town(r);
        City.Goods g = t.goods(type);
        World.Cargo held = cargo(r, type, t.commerceLevel);
        GameServer.Packet p = new GameServer.Packet(24);
        if (g == null || count <= 0 || held == null && r.cargo.size() >= KINDS) {
            s.reply(p.b(2));
            return;
        }
        if (r.holdUsed() + count > r.ship.capacity) {
            s.reply(p.b(1));
            return;
        }
        if (!pay(s, p, price(r, g.price, count, true), count * g.price / 2, slot, () -> p.b(0).b(1).vi(r.gold))) {
            return;
        }
        if (held == null) {
            held = new World.Cargo();
            held.type = type;
            held.label = g.label;
            held.tier = t.commerceLevel;
            r.cargo.add(held);
        }
        held.quantity += count;
        held.price = g.price;
        s.reply(p.b(0).b(0).vi(r.gold).vi(g.price));
    }

    static World.Cargo cargo(World.Role r, int type, int tier) {
        for (World.Cargo c : r.cargo) {
            if (c.type == type && (tier < 0 || c.tier == tier)) {
                return c;
            }
        }
        return null;
    }

    /** 25 [byte type, VI count]: 0 VI gold; 1 not that much held. Sold at the price the cargo was bought for. */
    private static void sellGoods(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Cargo c = cargo(r, in.b(), -1);
        int count = in.vi();
        if (c == null || count <= 0 || count > c.quantity) {
            s.reply(new GameServer.Packet(25).b(1));
            return;
        }
        r.gold += price(r, c.price, count, false);
        c.quantity -= count;
        if (c.quantity == 0) {
            r.cargo.remove(c);
        }
        s.reply(new GameServer.Packet(25).b(0).vi(r.gold));
    }

    // ---- shop: items ----

    /** 17: the shop's catalogue. */
    private static void shopList(GameServer.Session s, GameServer.Req in) {
        GameServer.Packet p = new GameServer.Packet(17).b(SHOP.size());
        for (World.Item i : SHOP) {
            p.vi(i.id).b(i.kind).utf(i.name).vi(i.price);
        }
        s.reply(p);
    }

    static World.Item shopItem(int id) {
        for (World.Item i : SHOP) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    /** 34 [VI itemId, byte discount]: 0 VI gold byte ok (VI new item id if ok 0); 34 bag full; 6 gold or no such item. */
    private static void buyShopItem(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Item i = shopItem(in.vi());
        int slot = in.b();
        GameServer.Packet p = new GameServer.Packet(34);
        if (i == null) {
            s.reply(p.b(1));
            return;
        }
        if (r.bagFull()) {
            s.reply(p.b(34));
            return;
        }
        if (!pay(s, p, price(r, i.price, 1, true), i.price / 2, slot, () -> p.b(0).vi(r.gold).b(1))) {
            return;
        }
        World.Item bought = new World.Item(i.name, i.kind, 1, i.price);
        r.items.add(bought);
        s.reply(p.b(0).vi(r.gold).b(0).vi(bought.id));
    }

    /** The category (0 火炮 … 5 其他) of an item kind. */
    static int category(int kind) {
        switch (kind) {
            case 1:
            case 5:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 7:
                return 4;
            default:
                return 5;
        }
    }

    /** First row of a page; past the end, the last page. */
    static int first(int page, int total) {
        int from = Math.max(0, page) * PAGE;
        return from < total ? from : Math.max(0, (total - 1) / PAGE * PAGE);
    }

    static int pages(int total) {
        return (total + PAGE - 1) / PAGE;
    }

    /** The rows of that page of the list: PAGE a page; past the end, those of the last page. */
    static <T> List<T> rowsOf(List<T> list, int page) {
        int from = first(page, list.size());
        return list.subList(from, Math.min(from + PAGE, list.size()));
    }

    /** One page of a list as op: byte pageCount, byte n, then each of the n rows as row writes it. */
    static <T> GameServer.Packet page(int op, List<T> list, int page, BiConsumer<GameServer.Packet, T> row) {
        List<T> rows = rowsOf(list, page);
        GameServer.Packet p = new GameServer.Packet(op).b(pages(list.size())).b(rows.size());
        for (T t : rows) {
            row.accept(p, t);
        }
        return p;
    }

    /** The offers that meet the test, in their order. */
    static List<Offer> offersWhere(Predicate<Offer> test) {
        List<Offer> list = new ArrayList<Offer>();
        for (Offer o : offers) {
            if (test.test(o)) {
                list.add(o);
            }
        }
        return list;
    }

    /** The first offer that meets the test, or null. */
    static Offer firstOffer(Predicate<Offer> test) {
        List<Offer> list = offersWhere(test);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Buys an offer of this city (35, 27): 1 when there is none, it lies elsewhere or the buyer may not buy it
     * (refused); 6 gold; 34 no room for it (full). Otherwise the offer is gone, the buyer pays the price quoted to
     * him, the seller gets the asked one, and true; the caller then hands over the goods and replies.
     */
    static boolean buyOffer(GameServer.Session s, GameServer.Packet p, Offer o, boolean refused, BooleanSupplier full) {
        World.Role r = s.role;
        if (o == null || o.port != r.port || refused) {
            s.reply(p.b(1));
            return false;
        }
        int cost = price(r, o.price, 1, true);
        if (cost > r.gold) {
            s.reply(p.b(6));
            return false;
        }
        if (full.getAsBoolean()) {
            s.reply(p.b(34));
            return false;
        }
        offers.remove(o);
        r.gold -= cost;
        o.seller.gold += o.price;
        return true;
    }

    /** 23 [byte category, byte page]: the items consigned in this city, own ones too. */
    private static void consignedItems(GameServer.Session s, GameServer.Req in) throws IOException {
        int cat = in.b();
        int page = in.b();
        List<Offer> list = offersWhere(o -> o.item != null && o.port == s.role.port && category(o.item.kind) == cat);
        s.reply(page(23, list, page, (p, o) -> p.vi(o.item.id).utf(o.item.name).b(o.item.kind).vi(o.price)));
    }

    static Offer itemOffer(int id) {
        return firstOffer(o -> o.item != null && o.item.id == id);
    }

    /**
     * 35 [VI itemId]: 0 byte flag VI itemId VI price VI gold (flag 1: the item is new in the bag; 0: the buyer's own
     * consigned item comes back); 6 gold; 34 bag full; 1 sold out. The seller gets the asked price.
     */
    private static void buyConsignedItem(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        Offer o = itemOffer(in.vi());
        GameServer.Packet p = new GameServer.Packet(35);
        if (!buyOffer(s, p, o, false, () -> o.seller != r && r.bagFull())) {
            return;
        }
        boolean own = o.seller == r;
        o.item.storage = 1;
        if (!own) {
            o.seller.items.remove(o.item);
            r.items.add(o.item);
        }
        s.reply(p.b(0).b(own ? 0 : 1).vi(o.item.id).vi(o.item.price).vi(r.gold));
    }

    /** An equipped cannon leaves the cannon list when the item leaves the bag. */
    static void unmount(World.Role r, World.Item i) {
        if (i.storage == 0) {
            r.cannons.remove((Integer) i.id);
        }
    }

    /** 36 [VI itemId]: 0 VI gold (half the value, lowered like any sale); 1 a quest item or not held. */
    private static void sellItem(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Item i = r.item(in.vi());
        if (i == null || i.storage > 1 || i.kind == QUEST_KIND) {
            s.reply(new GameServer.Packet(36).b(1));
            return;
        }
        unmount(r, i);
        r.items.remove(i);
        r.gold += rate(r, adjust(r, i.price, false) / 2, 1, false);
        s.reply(new GameServer.Packet(36).b(0).vi(r.gold));
    }

    /** 37 [VI itemId, VI price]: 0 the item is up for sale here (storage 2); 1 not held, a quest item or no price. */
    private static void consignItem(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Item i = r.item(in.vi());
        int price = in.vi();
        if (i == null || i.storage > 1 || i.kind == QUEST_KIND || price <= 0) {
            s.reply(new GameServer.Packet(37).b(1));
            return;
        }
        unmount(r, i);
        consign(r, r.port, i, price);
        s.reply(new GameServer.Packet(37).b(0));
    }

    /** 21 [byte page]: the role's own items consigned in this city. */
    private static void ownConsigned(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        List<Offer> list = offersWhere(o -> o.item != null && o.seller == s.role && o.port == s.role.port);
        s.reply(page(21, list, page, (p, o) -> p.vi(o.item.id).utf(o.item.name).vi(o.price)));
    }

    /** 38 [VI itemId]: 0 VI gold VI itemId (a tenth of the asked price is paid, the item is back in the bag); 1. */
    private static void retrieveItem(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        Offer o = itemOffer(in.vi());
        if (o == null || o.seller != r || o.price / 10 > r.gold) {
            s.reply(new GameServer.Packet(38).b(1));
            return;
        }
        offers.remove(o);
        r.gold -= o.price / 10;
        o.item.storage = 1;
        s.reply(new GameServer.Packet(38).b(0).vi(r.gold).vi(o.item.id));
    }

    /** 39 [VI itemId]: a description of a catalogue, consigned or own item. */
    private static void itemText(GameServer.Session s, GameServer.Req in) throws IOException {
        int id = in.vi();
        World.Item i = shopItem(id);
        Offer o = itemOffer(id);
        if (i == null && o != null) {
            i = o.item;
        }
        if (i == null) {
            i = s.role.item(id);
        }
        String text = i == null ? "没有这件物品"
                : i.name + "：" + Profile.KIND_NAMES[i.kind >= 0 && i.kind < Profile.KIND_NAMES.length ? i.kind : 0]
                        + "，价值" + i.price + "金币" + (o != null ? "，" + o.seller.name + "寄卖" : "");
        s.reply(new GameServer.Packet(39).utf(text));
    }

    // ---- shipyard ----

    /** The role's spare ships in the docks. */
    public static List<World.Ship> dock(World.Role r) {
        List<World.Ship> d = docks.get(r.id);
        if (d == null) {
            d = new ArrayList<World.Ship>();
            docks.put(r.id, d);
        }
        return d;
    }

    static List<World.Ship> here(List<World.Ship> ships, int port) {
        List<World.Ship> list = new ArrayList<World.Ship>();
        for (World.Ship ship : ships) {
            if (ship.storedAt == port) {
                list.add(ship);
            }
        }
        return list;
    }

    static World.Ship find(List<World.Ship> ships, int id) {
        for (World.Ship ship : ships) {
            if (ship.id == id) {
                return ship;
            }
        }
        return null;
    }

    /** One page of ships as 18, 113 and 114 send them: byte pageCount, byte n, n × (VI id, UTF name, VI value). */
    static GameServer.Packet shipPage(int op, List<World.Ship> list, int page) {
        return page(op, list, page, (p, ship) -> p.vi(ship.id).utf(ship.name).vi(ship.value));
    }

    /** Whether the ship in use carries nothing: no supplies, sailors or goods. */
    static boolean clear(World.Role r) {
        return r.supplies == 0 && r.sailors == 0 && r.cargo.isEmpty();
    }

    /** The ship in use leaves: equipped cannons go back to the bag and the role sails a rowboat, or next. */
    static void replaceShip(World.Role r, World.Ship next) {
        for (Integer id : r.cannons) {
            World.Item i = r.item(id);
            if (i != null) {
                i.storage = 1;
            }
        }
        r.cannons.clear();
        r.ship = next != null ? next : rowboat();
    }

    /** 16: the yard's catalogue. */
    private static void yardList(GameServer.Session s, GameServer.Req in) {
        GameServer.Packet p = new GameServer.Packet(16).b(YARD.size());
        for (World.Ship t : YARD) {
            p.vi(t.id).utf(t.name).vi(t.value);
        }
        s.reply(p);
    }

    /** 26 [VI shipId, byte discount]: 0 byte accepted VI gold; 34 the dock is full; 6 gold (or no such ship). */
    private static void buyYardShip(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Ship t = find(YARD, in.vi());
        int slot = in.b();
        GameServer.Packet p = new GameServer.Packet(26);
        if (t == null) {
            s.reply(p.b(6));
            return;
        }
        if (dock(r).size() >= DOCK_SIZE) {
            s.reply(p.b(34));
            return;
        }
        if (!pay(s, p, price(r, t.value, 1, true), t.value / 2, slot, () -> p.b(0).b(1).vi(r.gold))) {
            return;
        }
        World.Ship ship = copy(t);
        ship.storedAt = r.port;
        dock(r).add(ship);
        s.reply(p.b(0).b(0).vi(r.gold));
    }

    /** 22 [byte page]: ships other roles consigned in this city. */
    private static void consignedShips(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        List<Offer> list = offersWhere(o -> o.ship != null && o.port == s.role.port && o.seller != s.role);
        s.reply(page(22, list, page, (p, o) -> p.vi(o.ship.id).utf(o.ship.name).vi(o.price)));
    }

    static Offer shipOffer(int id) {
        return firstOffer(o -> o.ship != null && o.ship.id == id);
    }

    /** 27 [VI offerId]: 0 VI gold (the ship lies in the buyer's dock); 6 gold; 34 the dock is full; 1 sold out. */
    private static void buyConsignedShip(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        Offer o = shipOffer(in.vi());
        GameServer.Packet p = new GameServer.Packet(27);
        if (!buyOffer(s, p, o, o != null && o.seller == r, () -> dock(r).size() >= DOCK_SIZE)) {
            return;
        }
        World.Ship ship = copy(o.ship);
        ship.storedAt = r.port;
        dock(r).add(ship);
        s.reply(p.b(0).vi(r.gold));
    }

    /** The role's own ships in this city: the one in use (not a rowboat) and the spares in the dock. */
    static List<World.Ship> own(World.Role r) {
        List<World.Ship> list = new ArrayList<World.Ship>();
        if (r.ship.id != 0) {
            list.add(r.ship);
        }
        list.addAll(here(dock(r), r.port));
        return list;
    }

    /** 18 [byte page]: own ships, for selling or consigning. */
    private static void ownShips(GameServer.Session s, GameServer.Req in) throws IOException {
        s.reply(shipPage(18, own(s.role), in.b()));
    }

    /**
     * The own ship with this id leaves the role (sold or consigned): from the dock, or as the ship in use if that one is
     * clear. Returns null when there is no such ship or the ship in use is not clear.
     */
    static World.Ship release(World.Role r, int id) {
        World.Ship ship = find(here(dock(r), r.port), id);
        if (ship != null) {
            dock(r).remove(ship);
            return ship;
        }
        if (r.ship.id != 0 && r.ship.id == id && clear(r)) {
            ship = r.ship;
            replaceShip(r, null);
            return ship;
        }
        return null;
    }

    /** 28 [VI shipId]: 0 VI gold (half the value, lowered like any sale); 1 no such ship or the ship in use not clear. */
    private static void sellShip(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Ship before = r.ship;
        World.Ship ship = release(r, in.vi());
        if (ship == null) {
            s.reply(new GameServer.Packet(28).b(1));
            return;
        }
        r.gold += price(r, ship.value / 2, 1, false);
        s.reply(new GameServer.Packet(28).b(0).vi(r.gold));
        if (r.ship != before) {
            s.push(r.shipRecord());
        }
    }

    /** 29 [VI shipId, VI price]: 0 the ship is up for sale here; 1 no such ship, the ship in use not clear, no price. */
    private static void consignShip(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int id = in.vi();
        int price = in.vi();
        World.Ship before = r.ship;
        World.Ship ship = price > 0 ? release(r, id) : null;
        if (ship == null) {
            s.reply(new GameServer.Packet(29).b(1));
            return;
        }
        offers.add(new Offer(r, r.port, price, null, ship));
        s.reply(new GameServer.Packet(29).b(0));
        if (r.ship != before) {
            s.push(r.shipRecord());
        }
    }

    /** 30: the ship in use is deposited here and the role takes a rowboat; 11 a rowboat; 1 the ship not clear. */
    private static void depositShip(GameServer.Session s, GameServer.Req in) {
        World.Role r = s.role;
        if (r.ship.id == 0) {
            s.reply(new GameServer.Packet(30).b(11));
            return;
        }
        if (!clear(r)) {
            s.reply(new GameServer.Packet(30).b(1));
            return;
        }
        World.Ship ship = r.ship;
        ship.storedAt = r.port;
        r.storedShips.add(ship);
        replaceShip(r, null);
        s.reply(new GameServer.Packet(30).b(0));
        s.push(r.shipRecord());
    }

    /** 114 [byte page]: the spare ships in this city's dock. */
    private static void switchList(GameServer.Session s, GameServer.Req in) throws IOException {
        s.reply(shipPage(114, here(dock(s.role), s.role.port), in.b()));
    }

    /** 31 [VI shipId]: 0 the spare is the ship in use, the old one (not a rowboat) a spare; 12 not clear; 1 none. */
    private static void switchShip(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Ship next = find(here(dock(r), r.port), in.vi());
        if (next == null) {
            s.reply(new GameServer.Packet(31).b(1));
            return;
        }
        if (!clear(r)) {
            s.reply(new GameServer.Packet(31).b(12));
            return;
        }
        dock(r).remove(next);
        if (r.ship.id != 0) {
            r.ship.storedAt = r.port;
            dock(r).add(r.ship);
        }
        replaceShip(r, next);
        r.supplies = 0;
        s.reply(new GameServer.Packet(31).b(0));
        s.push(r.shipRecord());
    }

    /** 113 [byte page]: the ships deposited in this city. */
    private static void depositedList(GameServer.Session s, GameServer.Req in) throws IOException {
        s.reply(shipPage(113, here(s.role.storedShips, s.role.port), in.b()));
    }

    /** 32 [VI shipId]: 0 VI gold (a tenth of the value paid; the ship is a spare in the dock); 1 gold or dock full. */
    private static void retrieveShip(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Ship ship = find(here(r.storedShips, r.port), in.vi());
        if (ship == null || ship.value / 10 > r.gold || dock(r).size() >= DOCK_SIZE) {
            s.reply(new GameServer.Packet(32).b(1));
            return;
        }
        r.gold -= ship.value / 10;
        r.storedShips.remove(ship);
        dock(r).add(ship);
        s.reply(new GameServer.Packet(32).b(0).vi(r.gold));
    }

    /**
     * 33 [byte mode, VI shipId]: the ship's sheet: VI length + PNG, UTF name, byte speed, byte gun slots, byte gunners
     * per gun, VI capacity, VI minimum crew, UTF special attribute. No status byte; an unknown id gets a blank sheet.
     */
    private static void shipSheet(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        in.b();
        int id = in.vi();
        World.Ship ship = id == r.ship.id ? r.ship : find(dock(r), id);
        if (ship == null) {
            ship = find(r.storedShips, id);
        }
        if (ship == null) {
            ship = find(YARD, id);
        }
        if (ship == null) {
            Offer o = shipOffer(id);
            ship = o != null ? o.ship : template(id, 0, "", "", 0, 0, 0, 0, 0, 0);
        }
        s.reply(new GameServer.Packet(33).blob(picture(ship)).utf(ship.name).b(ship.speed).b(ship.gunSlots)
                .b(ship.gunners).vi(ship.capacity).vi(ship.minCrew).utf(ship.special));
    }

    /** A small picture of the ship (60 × 52): hull, one mast per two gun slots, sails. */
    static byte[] picture(World.Ship ship) throws IOException {
        String key = ship.name + "/" + ship.gunSlots + "/" + ship.sprite;
        byte[] png = pictures.get(key);
        if (png != null) {
            return png;
        }
        BufferedImage img = new BufferedImage(60, 52, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x9ad0f0));
        g.fillRect(0, 0, 60, 52);
        g.setColor(new Color(0x2a5a9a));
        g.fillRect(0, 42, 60, 10);
        g.setColor(new Color(0x7a4a2a));
        g.fillPolygon(new int[] {4, 56, 48, 12}, new int[] {34, 34, 44, 44}, 4);
        int masts = Math.max(1, Math.min(3, (ship.gunSlots + 1) / 2 - ship.sprite / 3));
        for (int m = 0; m < masts; m++) {
            int x = 30 + (m - (masts - 1) / 2) * 14 - (masts % 2 == 0 ? 7 : 0);
            g.setColor(new Color(0x5a3a1a));
            g.fillRect(x, 8, 2, 26);
            g.setColor(new Color(0xf0f0e0));
            g.fillRect(x - 8, 12, 18, 16);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();
        pictures.put(key, png);
        return png;
    }

    // ---- investment ----

    /** 45 [byte page]: the city's investors, most gold first; the row label is the name and the gold. */
    private static void investorList(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        Map<Integer, Integer> m = investments.get(s.role.port);
        List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>();
        if (m != null) {
            list.addAll(m.entrySet());
        }
        list.sort((a, b) -> b.getValue() - a.getValue());
        s.reply(page(45, list, page, (p, e) -> {
            World.Role r = World.role(e.getKey());
            String name = r != null ? r.name : "";
            p.vi(r != null ? r.id : 0).utf(name).utf(name + "  " + e.getValue());
        }));
    }

    /** 118 [VI roleId]: 0 byte job, race, gender, married, country, title, UTF organisation; 1 no such role. */
    private static void investorProfile(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = World.role(in.vi());
        if (r == null) {
            s.reply(new GameServer.Packet(118).b(1));
            return;
        }
        s.reply(new GameServer.Packet(118).b(0).b(r.job).b(r.race).b(r.gender).b(r.spouseId > 0 ? 1 : 0).b(r.country)
                .b(r.title).utf(r.orgName.length() > 0 ? r.orgName : "无"));
    }

    /**
     * 40 [byte 0, VI gold]: gold into the city's commerce fund: UTF text, VI fund, VI gold. At least fund / 19 + 1 (what
     * the client asks as the minimum) and at most the role's gold.
     */
    private static void invest(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int gold = in.vi();
        City.Town t = town(r);
        String text;
        if (gold < t.commerceFund / 19 + 1 || gold > r.gold) {
            text = "投资失败";
        } else {
            r.gold -= gold;
            t.commerceFund += gold;
            invested(t.id, r, gold);
            text = "你为" + t.name + "投资了" + gold + "金币，本城商业资金增至" + t.commerceFund;
        }
        s.reply(new GameServer.Packet(40).utf(text).vi(t.commerceFund).vi(r.gold));
    }
}
