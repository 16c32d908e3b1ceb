// Part of the game-server stand-in (see GameServer): the residential district (居民区): each role's home storage
// (items, gold; the slot count is the role's homeSlots), reached at home or, when married, at the spouse's home,
// and each city's task giver there (68 with the giver id of reply 123, giverId(port), which must not be 1..4: those
// are the city centre's givers and go to the handler registered before this one).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Home {
    /** Item kind the stand-in treats as a task item: it cannot be put into a home. */
    public static final int TASK_ITEM_KIND = 9;

    /** A role's home storage. */
    public static class Store {
        public final List<World.Item> items = new ArrayList<World.Item>();
        public int gold;
    }

    /** A task taken from a city's task giver: bring a letter from the giver's city to another city. */
    public static class Task {
        public int giverCity;
        public int targetCity;
        public int reward;
        public int exp;
        public String text;
    }

    static final Map<Integer, Store> homes = new HashMap<Integer, Store>();
    public static final Map<Integer, Task> tasks = new HashMap<Integer, Task>();

    static void register() {
        GameServer.on(65, Home::list);
        GameServer.on(66, Home::money);
        GameServer.on(67, Home::move);
        GameServer.on(70, Home::homeMoney);
        GameServer.on(117, Home::buySlots);
        final GameServer.Handler centre = GameServer.handlers.get(68);
        GameServer.on(68, (s, in) -> {
            in.mark(16);
            int giver = in.vi();
            in.reset();
            if (centre != null && giver >= 1 && giver <= 4) {
                centre.handle(s, in);
            } else {
                task(s, in);
            }
        });
    }

    public static Store store(World.Role r) {
        Store st = homes.get(r.id);
        if (st == null) {
            st = new Store();
            homes.put(r.id, st);
        }
        return st;
    }

    /** The role whose home owner 0 (own) or 1 (spouse) names, or null if the role is not in that home's city. */
    static World.Role homeOwner(World.Role r, int owner) {
        World.Role h = owner == 0 ? r : World.role(r.spouseId);
        if (h == null || (owner == 1 && h.spouseId != r.id) || h.homeCity != r.port) {
            return null;
        }
        return h;
    }

    /** 65: one page (5 rows) of the items stored at home. */
    private static void list(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role h = homeOwner(s.role, in.b());
        int page = in.b();
        if (h == null) {
            s.reply(new GameServer.Packet(65).b(1));
            return;
        }
        List<World.Item> items = store(h).items;
        int from = Math.max(0, Math.min(page * 5, items.size()));
        int to = Math.min(from + 5, items.size());
        GameServer.Packet p = new GameServer.Packet(65).b(0).b((items.size() + 4) / 5).b(to - from);
        for (World.Item i : items.subList(from, to)) {
            p.vi(i.id).utf(i.name).b(i.kind).vi(i.price);
        }
        s.reply(p);
    }

    /** 70: the gold kept at home. */
    private static void homeMoney(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role h = homeOwner(s.role, in.b());
        if (h == null) {
            s.reply(new GameServer.Packet(70).b(1));
        } else {
            s.reply(new GameServer.Packet(70).b(0).vi(store(h).gold));
        }
    }

    /** 66: take gold from home (direction 1) or put it there (0). */
    private static void money(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role h = homeOwner(s.role, in.b());
        int direction = in.b();
        int amount = in.vi();
        if (h == null || amount <= 0) {
            s.reply(new GameServer.Packet(66).b(1));
            return;
        }
        Store st = store(h);
        if (direction == 1 && st.gold >= amount) {
            st.gold -= amount;
            s.role.gold += amount;
        } else if (direction == 0 && s.role.gold >= amount) {
            s.role.gold -= amount;
            st.gold += amount;
        } else {
            s.reply(new GameServer.Packet(66).b(1));
            return;
        }
        s.reply(new GameServer.Packet(66).b(0));
    }

    /** 67: take an item from home into the bag (direction 1) or put a held item into home (0). */
    private static void move(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Role h = homeOwner(r, in.b());
        int direction = in.b();
        int itemId = in.vi();
        if (h == null) {
            s.reply(new GameServer.Packet(67).b(1));
            return;
        }
        Store st = store(h);
        if (direction == 1) {
            World.Item item = null;
            for (World.Item i : st.items) {
                if (i.id == itemId) {
                    item = i;
                }
            }
            if (item == null || r.bagFull()) {
                s.reply(new GameServer.Packet(67).b(34));
                return;
            }
            st.items.remove(item);
            item.storage = 1;
            r.items.add(item);
        } else {
            World.Item item = r.item(itemId);
            if (item == null || item.storage > 1) {
                s.reply(new GameServer.Packet(67).b(1));
                return;
            }
            if (item.kind == TASK_ITEM_KIND) {
                s.reply(new GameServer.Packet(67).b(15));
                return;
            }
            if (st.items.size() >= h.homeSlots) {
                s.reply(new GameServer.Packet(67).b(1));
                return;
            }
            r.items.remove(item);
            r.cannons.remove(Integer.valueOf(item.id));
            item.storage = 1;
            st.items.add(item);
        }
        s.reply(new GameServer.Packet(67).b(0));
    }

    /** The price of the next 20 home slots, 0 when the home has its 100. */
    static int slotPrice(int slots) {
        switch (slots) {
        case 20:
            return 1000;
        case 40:
            return 10000;
        case 60:
            return 100000;
        case 80:
            return 1000000;
        default:
            return 0;
        }
    }

    /** 117: 20 more home slots, in one's own home. */
    private static void buySlots(GameServer.Session s, GameServer.Req in) {
        World.Role r = s.role;
        int price = slotPrice(r.homeSlots);
        if (price == 0 || r.gold < price || homeOwner(r, 0) == null) {
            s.reply(new GameServer.Packet(117).b(1));
            return;
        }
        r.gold -= price;
        r.homeSlots += 20;
        s.reply(new GameServer.Packet(117).b(0));
    }

    /** The city a task from this city leads to: its first neighbour. */
    static int targetOf(int city) {
        City.Town t = City.town(city);
        return t != null && t.neighbours.length > 0 ? t.neighbours[0] : 1;
    }

    static String cityName(int port) {
        City.Town t = City.town(port);
        return t != null ? t.name : "";
    }

    /** The id reply 123 gives the district's task giver of a city (cities[0].id): outside the city centre's 1..4. */
    public static int giverId(int port) {
        return 100 + port;
    }

    static Task offer(World.Role r, int city) {
        Task t = new Task();
        t.giverCity = city;
        t.targetCity = targetOf(city);
        t.reward = 500 * r.level;
        t.exp = 50 * r.level;
        t.text = "把这封信送到" + cityName(t.targetCity) + "的居民区，报酬" + t.reward + "金币，" + t.exp + "经验。";
        return t;
    }

    /** 68 with the district's giver id: ask (0), accept (1), decline (2) or abandon (3) the task of this city. */
    private static void task(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        in.vi();
        int city = r.port;
        int action = in.b();
        Task t = tasks.get(r.id);
        GameServer.Packet p = new GameServer.Packet(68);
        switch (action) {
        case 0:
            if (r.taskStatus == 0) {
                p.b(0).b(0).utf(offer(r, city).text);
            } else if (t != null && t.targetCity == city) {
                taskDone(s, p, "信", t.reward, t.exp, Home::clearTask);
                return;
            } else if (t != null && t.giverCity == city) {
                p.b(0).b(1).utf(t.text);
            } else {
                p.b(1);
            }
            break;
        case 1:
            if (r.taskStatus != 0) {
                p.b(1);
            } else {
                t = offer(r, city);
                tasks.put(r.id, t);
                r.taskStatus = 1;
                r.taskText = t.text;
                p.b(0);
            }
            break;
        case 2:
            p.b(0);
            break;
        case 3:
            abandonTask(s, p, t != null && t.giverCity == city, Home::clearTask);
            return;
        default:
            p.b(1);
        }
        s.reply(p);
    }

    public static void clearTask(World.Role r) {
        tasks.remove(r.id);
        r.taskStatus = 0;
        r.taskText = "";
    }

    /**
     * A task delivered (68 ask, state 2), here and at the city centre's givers: the reward and exp paid, the task
     * ended by end, the reply's text on what was carried, then 107 [0 gold][1 exp].
     */
    static void taskDone(GameServer.Session s, GameServer.Packet p, String carried, int reward, int exp,
            Consumer<World.Role> end) {
        World.Role r = s.role;
        r.gold += reward;
        r.exp += exp;
        end.accept(r);
        s.reply(p.b(0).b(2).utf(carried + "已送到，任务完成！获得" + reward + "金币，" + exp + "经验。"));
        s.push(new GameServer.Packet(107).b(2).b(0).vi(reward).b(1).vi(exp));
    }

    /**
     * 68 abandon (3) of the task this giver gave (given): the fee level² × 100 paid and the task ended by end, byte 0,
     * byte 3, UTF text, then 107 [3 gold −]; 6 too little gold; 1 not this giver's task.
     */
    static void abandonTask(GameServer.Session s, GameServer.Packet p, boolean given, Consumer<World.Role> end) {
        World.Role r = s.role;
        int fee = r.level * r.level * 100;
        if (!given) {
            p.b(1);
        } else if (r.gold < fee) {
            p.b(6);
        } else {
            r.gold -= fee;
            end.accept(r);
            s.reply(p.b(0).b(3).utf("任务已经放弃，扣除" + fee + "金币"));
            s.push(new GameServer.Packet(107).b(1).b(3).vi(fee));
            return;
        }
        s.reply(p);
    }
}
