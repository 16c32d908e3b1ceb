// Part of the game-server stand-in (see GameServer): the city centre (市中心). The players in the city (41 page, 42
// profile), the organisations (46 territories, 40 action 1 military investment, 47 join / citizenship), the tasks of
// the four givers (68 with giver 1 military, 2 research, 3 guild, 4 nation) and alchemy (48 equipment, 80 potion,
// 49 discovery lists, 43 report, 44 appraise). Whisper (100) is City's, marriage (50) and gold (58) are Tavern's.
// Sea handles 41/42 at sea and passes the city's on; Market passes 40 action 1 on; Home passes givers 1..4 on.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class CityCentre {
    static final int PAGE = 5;
    /** Organisation types of op 6 (orgType): 1 military, 2 pirate, 3 research association, 4 guild. */
    static final int MILITARY = 1, PIRATE = 2, RESEARCH = 3, GUILD = 4;
    /** Item kinds: 5, 6 equipment that can be enchanted, 7 magic stone, 8 potion, 9 task item. */
    static final int STONE = 7, POTION = 8, TASK_ITEM = 9;
    static final int APPRAISAL_FEE = 1000;

    /** A task of a city-centre giver: carry a dispatch from the giver's city to the same giver kind in another. */
    public static class Task {
        public int giver;
        public int giverCity;
        public int targetCity;
        public int reward;
        public int exp;
        public String text;
    }

    /** Tasks taken, and tasks offered (68 mode 0) and not yet answered, by role id. */
    public static final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
    public static final Map<Integer, Task> offers = new HashMap<Integer, Task>();
    /** Indices into a role's discoveries already reported (43) / appraised (44), by role id. */
    public static final Map<Integer, Set<Integer>> reported = new HashMap<Integer, Set<Integer>>();
    public static final Map<Integer, Set<Integer>> appraised = new HashMap<Integer, Set<Integer>>();

    static void register() {
        GameServer.on(41, CityCentre::players);
        GameServer.on(42, CityCentre::profile);
        GameServer.on(46, CityCentre::territories);
        GameServer.on(40, CityCentre::invest);
        GameServer.on(47, CityCentre::join);
        GameServer.on(68, CityCentre::task);
        GameServer.on(48, CityCentre::craftEquipment);
        GameServer.on(80, CityCentre::craftPotion);
        GameServer.on(49, CityCentre::discoveries);
        GameServer.on(43, CityCentre::report);
        GameServer.on(44, CityCentre::appraise);
    }

    static City.Town town(World.Role r) {
        City.Town t = City.town(r.port);
        return t != null ? t : City.town(1);
    }

    /** One page of a list as op: VI total, byte n, then each of the n rows as row writes it; five a page. */
    static <T> GameServer.Packet page(int op, List<T> list, int page, BiConsumer<GameServer.Packet, T> row) {
        int from = Math.max(0, page) * PAGE;
        int to = Math.min(list.size(), from + PAGE);
        GameServer.Packet p = new GameServer.Packet(op).vi(list.size()).b(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            row.accept(p, list.get(i));
        }
        return p;
    }

    // ---------------------------------------------------------------- players

    /**
     * A role is in the city while it is ashore there and online: played by a session, or of an account nobody is
     * logged in with (the stand-in's own residents).
     */
    static boolean present(World.Role o, int port) {
        if (o.atSea != 0 || o.port != port) {
            return false;
        }
        if (GameServer.sessionOf(o) != null) {
            return true;
        }
        for (GameServer.Session s : GameServer.sessions.values()) {
            if (s.account == o.account && s.role != null) {
                return false;
            }
        }
        return true;
    }

    public static List<World.Role> here(World.Role r) {
        List<World.Role> list = new ArrayList<World.Role>();
        for (World.Role o : World.roles.values()) {
            if (present(o, r.port)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> a.id - b.id);
        return list;
    }

    /** 41 [byte page]: VI total, byte n, n × (VI role id, UTF name, byte level); five a page, the player too. */
    private static void players(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        s.reply(page(41, here(s.role), page, (p, o) -> p.vi(o.id).utf(o.name).b(o.level)));
    }

    /** 42 [VI role id]: byte 0 and the profile, or 1 when that role is not in the city now. */
    private static void profile(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role o = World.role(in.vi());
        if (o == null || !present(o, s.role.port)) {
            s.reply(new GameServer.Packet(42).b(1));
            return;
        }
        s.reply(new GameServer.Packet(42).b(0).b(o.job).b(o.race).b(o.gender).b(o.spouseId != 0 ? 1 : 0).b(o.country)
                .b(o.title).utf(o.orgName).utf(o.ship == null ? "" : o.ship.name));
    }

    // ---------------------------------------------------------------- organisations

    static int orgId(City.Town t, int menu) {
        return menu == 0 ? t.militaryId : menu == 1 ? t.guildId : t.researchId;
    }

    static String orgName(City.Town t, int menu) {
        return menu == 0 ? t.militaryName : menu == 1 ? t.guildName : t.researchName;
    }

    /**
     * 46 [menu, step, idx1, idx2]; menu 0 military, 1 guild, 2 research. Step 0: the organisations of that kind
     * (index = organisation id); step 1: the cities of organisation idx1 (index = city id); step 2: city idx2's
     * standing. Reply byte n, n × (byte index, UTF name).
     */
    private static void territories(GameServer.Session s, GameServer.Req in) throws IOException {
        int menu = in.b();
        int step = in.b();
        int idx1 = in.b();
        int idx2 = in.b();
        List<Integer> index = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        if (step == 0) {
            for (City.Town t : City.towns.values()) {
                int id = orgId(t, menu);
                if (id != 0 && !index.contains(id)) {
                    index.add(id);
                    names.add(orgName(t, menu));
                }
            }
        } else if (step == 1) {
            for (City.Town t : City.towns.values()) {
                if (orgId(t, menu) == idx1 && idx1 != 0) {
                    index.add(t.id);
                    names.add(t.name);
                }
            }
        } else {
            City.Town t = City.town(idx2);
            if (t != null) {
                String[] lines = {t.name + " 总督" + t.governor, "国家 " + COUNTRIES[t.country],
                        "军事 " + t.militaryLevel + "级 " + t.militaryFund / 10000 + "万",
                        "商业 " + t.commerceLevel + "级 " + t.commerceFund / 10000 + "万", "税率 " + t.taxRate + "%"};
                for (int i = 0; i < lines.length; i++) {
                    index.add(i);
                    names.add(lines[i]);
                }
            }
        }
        GameServer.Packet p = new GameServer.Packet(46).b(index.size());
        for (int i = 0; i < index.size(); i++) {
            p.b(index.get(i)).utf(names.get(i));
        }
        s.reply(p);
    }

    static final String[] COUNTRIES = {"中国", "印度", "奥斯曼", "英国", "葡萄牙", "西班牙", "玛雅", "苏丹", "斯瓦希里", "挪威",
            "加勒比海盗", "北非海盗", "倭寇", "维京海盗", "马六甲海盗", "红海海盗"};

    /** 40 [byte 1, VI amount]: the gold goes to the city's military fund; byte 0, or 1 for a bad amount. */
    private static void invest(GameServer.Session s, GameServer.Req in) throws IOException {
        in.b();
        int amount = in.vi();
        World.Role r = s.role;
        if (amount <= 0 || amount > r.gold) {
            s.reply(new GameServer.Packet(40).b(1));
            return;
        }
        r.gold -= amount;
        town(r).militaryFund += amount;
        s.reply(new GameServer.Packet(40).b(0));
    }

    /**
     * 47 [byte duty]. Duty 1 joins this city's organisation for the role's job: warriors and barbarians its military
     * (citizens only) or, in a pirate city, its band (country and title are lost; a pirate pays level² × 1000);
     * merchants its guild, alchemists its research association (a change of guild or association costs
     * level² × 1000). Duty 0 takes this city's citizenship (title 0; a pirate pays level² × 10000 and warriors and
     * barbarians leave their organisation). Any change ends the current task. Byte 0, or 1 refused.
     */
    private static void join(GameServer.Session s, GameServer.Req in) throws IOException {
        int duty = in.b();
        World.Role r = s.role;
        City.Town t = town(r);
        boolean ok;
        if (duty == 0) {
            ok = citizenship(r, t);
        } else if (r.job <= 1) {
            ok = enlist(r, t);
        } else if (r.job == 2) {
            ok = member(r, GUILD, t.guildId, t.guildName);
        } else {
            ok = member(r, RESEARCH, t.researchId, t.researchName);
        }
        if (ok) {
            endTask(r);
        }
        s.reply(new GameServer.Packet(47).b(ok ? 0 : 1));
    }

    private static boolean citizenship(World.Role r, City.Town t) {
        if (r.country == t.country || t.country >= 10) {
            return false;
        }
        int fine = r.level * r.level * 10000;
        if (r.orgType == PIRATE) {
            if (r.gold < fine) {
                return false;
            }
            r.gold -= fine;
        }
        if (r.job <= 1) {
            r.orgType = 0;
            r.orgId = 0;
            r.orgName = "";
        }
        r.country = t.country;
        r.title = 0;
        return true;
    }

    private static boolean enlist(World.Role r, City.Town t) {
        if (r.country == t.country && r.orgId == t.militaryId && (r.orgType == MILITARY || r.orgType == PIRATE)) {
            return false;
        }
        if (t.country < 10) {
            if (r.country != t.country) {
                return false;
            }
            r.orgType = MILITARY;
        } else {
            int fee = r.level * r.level * 1000;
            if (r.country >= 10) {
                if (r.gold < fee) {
                    return false;
                }
                r.gold -= fee;
            }
            r.country = t.country;
            r.title = 0;
            r.orgType = PIRATE;
        }
        r.orgId = t.militaryId;
        r.orgName = t.militaryName;
        return true;
    }

    private static boolean member(World.Role r, int type, int id, String name) {
        if (id == 0 || r.orgType == type && r.orgId == id) {
            return false;
        }
        if (r.orgType == type) {
            int fee = r.level * r.level * 1000;
            if (r.gold < fee) {
                return false;
            }
            r.gold -= fee;
        }
        r.orgType = type;
        r.orgId = id;
        r.orgName = name;
        return true;
    }

    // ---------------------------------------------------------------- tasks

    static final String[] GIVERS = {"", "军部", "公会", "商会", "皇宫"};

    /** Whether the city has the giver: every city its military, a guild or association when it has one, a palace. */
    static boolean hasGiver(City.Town t, int giver) {
        switch (giver) {
        case 1:
            return t.militaryId != 0;
        case 2:
            return t.researchId != 0;
        case 3:
            return t.guildId != 0;
        case 4:
            return t.phase == 0;
        default:
            return false;
        }
    }

    static Task offer(World.Role r, City.Town t, int giver) {
        City.Town target = null;
        for (City.Town o : City.towns.values()) {
            if (o != t && hasGiver(o, giver) && (target == null || Math.abs(o.id - t.id) < Math.abs(target.id - t.id))) {
                target = o;
            }
        }
        if (target == null) {
            return null;
        }
        Task k = new Task();
        k.giver = giver;
        k.giverCity = t.id;
        k.targetCity = target.id;
        k.reward = 1000 * r.level;
        k.exp = 100 * r.level;
        k.text = t.name + GIVERS[giver] + "委托：把一份公文送到" + target.name + "的" + GIVERS[giver] + "，报酬" + k.reward
                + "金币，" + k.exp + "经验。";
        return k;
    }

    static void endTask(World.Role r) {
        tasks.remove(r.id);
        offers.remove(r.id);
        Home.clearTask(r);
        for (World.Item i : r.items) {
            if (i.kind == TASK_ITEM) {
                i.storage = 4;
            }
        }
    }

    /**
     * 68 [VI giver, byte mode]. Mode 0 ask: byte 0, byte state, UTF text: 0 an offer; 1 the task this giver gave;
     * 2 the task done here (reward as 107 [0 gold][1 exp]); or byte 1 when the role has another task or the city
     * has no such giver. Mode 1 accept the offer, 2 refuse: byte 0 (1 with no offer). Mode 3 abandon: fee
     * level² × 100 (6 too little gold), byte 0, byte 3, UTF text, then 107 [3 gold −].
     */
    private static void task(GameServer.Session s, GameServer.Req in) throws IOException {
        int giver = in.vi();
        int mode = in.b();
        World.Role r = s.role;
        City.Town t = town(r);
        Task k = tasks.get(r.id);
        GameServer.Packet p = new GameServer.Packet(68);
        switch (mode) {
        case 0:
            if (r.taskStatus == 0) {
                Task o = hasGiver(t, giver) ? offer(r, t, giver) : null;
                if (o == null) {
                    p.b(1);
                } else {
                    offers.put(r.id, o);
                    p.b(0).b(0).utf(o.text);
                }
            } else if (k != null && k.giver == giver && k.targetCity == t.id) {
                Home.taskDone(s, p, "公文", k.reward, k.exp, CityCentre::endTask);
                return;
            } else if (k != null && k.giver == giver && k.giverCity == t.id) {
                p.b(0).b(1).utf(k.text);
            } else {
                p.b(1);
            }
            break;
        case 1:
            Task o = offers.remove(r.id);
            if (o == null || r.taskStatus != 0 || o.giver != giver) {
                p.b(1);
            } else {
                tasks.put(r.id, o);
                r.taskStatus = 1;
                r.taskText = o.text;
                p.b(0);
            }
            break;
        case 2:
            p.b(offers.remove(r.id) == null ? 1 : 0);
            break;
        case 3:
            Home.abandonTask(s, p, k != null && k.giver == giver && k.giverCity == t.id, CityCentre::endTask);
            return;
        default:
            p.b(1);
        }
        s.reply(p);
    }

    // ---------------------------------------------------------------- alchemy

    /** A bag item of one of these kinds that is not consigned, mailed or gone, or null. */
    static World.Item usable(World.Role r, int id, int... kinds) {
        World.Item i = r.item(id);
        if (i == null || i.storage >= 2) {
            return null;
        }
        for (int k : kinds) {
            if (i.kind == k) {
                return i;
            }
        }
        return null;
    }

    /**
     * 48 [VI item (0 = the ship in use), VI stone1, VI stone2]: alchemists only (44); the item must be equipment of
     * kind 5 or 6 (or the ship, when op 10 offers it), the stones two different magic stones (36). On success the
     * stones are used up and the item becomes magic: byte 0, UTF text, VI exp. Then, whatever the result, 6 and 7
     * (and 10 for the ship): the client takes the chosen item off its equipped list on every 48 reply.
     */
    private static void craftEquipment(GameServer.Session s, GameServer.Req in) throws IOException {
        int id = in.vi();
        World.Role r = s.role;
        World.Item item = id == 0 ? null : usable(r, id, 5, 6);
        World.Item stone1 = usable(r, in.vi(), STONE);
        World.Item stone2 = usable(r, in.vi(), STONE);
        if (r.job != 3) {
            s.reply(new GameServer.Packet(48).b(44));
        } else if ((id == 0 ? r.ship == null || r.ship.newFlag != 1 : item == null) || stone1 == null
                || stone2 == null || stone1 == stone2) {
            s.reply(new GameServer.Packet(48).b(36));
        } else {
            r.items.remove(stone1);
            r.items.remove(stone2);
            int exp = 50 * r.level;
            r.exp += exp;
            if (item == null) {
                r.ship.special = "魔法加护";
            } else {
                item.name = "魔法" + item.name;
                item.price *= 2;
            }
            s.reply(new GameServer.Packet(48).b(0).utf("合成成功：" + (item == null ? r.ship.name : item.name)).vi(exp));
            if (item == null) {
                s.push(r.shipRecord());
            }
        }
        s.push(r.record());
        s.push(r.itemList());
    }

    /** 80 [VI potion, VI stone]: as 48 for a potion (kind 8) and one stone; the stone is used up. */
    private static void craftPotion(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Item potion = usable(r, in.vi(), POTION);
        World.Item stone = usable(r, in.vi(), STONE);
        if (r.job != 3) {
            s.reply(new GameServer.Packet(80).b(44));
            return;
        }
        if (potion == null || stone == null) {
            s.reply(new GameServer.Packet(80).b(36));
            return;
        }
        r.items.remove(stone);
        int exp = 30 * r.level;
        r.exp += exp;
        potion.name = "魔法" + potion.name;
        potion.price *= 2;
        s.reply(new GameServer.Packet(80).b(0).utf("合成成功：" + potion.name).vi(exp));
        s.push(r.itemList());
    }

    static Set<Integer> marks(Map<Integer, Set<Integer>> map, World.Role r) {
        Set<Integer> m = map.get(r.id);
        if (m == null) {
            m = new HashSet<Integer>();
            map.put(r.id, m);
        }
        return m;
    }

    /** The discoveries (indices into the role's list) not yet reported (kind 1) or appraised (kind 0). */
    static List<Integer> open(World.Role r, int kind) {
        Set<Integer> done = marks(kind == 1 ? reported : appraised, r);
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < r.discoveries.size(); i++) {
            if (!done.contains(i)) {
                list.add(i);
            }
        }
        return list;
    }

    /** 49 [byte kind, byte page]: VI total, byte n, n × (VI index, UTF text); five a page. */
    private static void discoveries(GameServer.Session s, GameServer.Req in) throws IOException {
        int kind = in.b();
        int page = in.b();
        World.Role r = s.role;
        s.reply(page(49, open(r, kind), page, (p, i) -> p.vi(i).utf(r.discoveries.get(i))));
    }

    /** 43 [VI index]: byte 0, VI reward gold (500 + 100 × level); 1 when it is unknown or reported already. */
    private static void report(GameServer.Session s, GameServer.Req in) throws IOException {
        int index = in.vi();
        World.Role r = s.role;
        if (!open(r, 1).contains(index)) {
            s.reply(new GameServer.Packet(43).b(1));
            return;
        }
        marks(reported, r).add(index);
        int reward = 500 + 100 * r.level;
        r.gold += reward;
        s.reply(new GameServer.Packet(43).b(0).vi(reward));
    }

    /** 44 [VI index]: the 1000 fee, byte 0, VI exp, UTF text; 1 when unknown, appraised already or unpaid. */
    private static void appraise(GameServer.Session s, GameServer.Req in) throws IOException {
        int index = in.vi();
        World.Role r = s.role;
        if (!open(r, 0).contains(index) || r.gold < APPRAISAL_FEE) {
            s.reply(new GameServer.Packet(44).b(1));
            return;
        }
        marks(appraised, r).add(index);
        r.gold -= APPRAISAL_FEE;
        int exp = 80 * r.level;
        r.exp += exp;
        s.reply(new GameServer.Packet(44).b(0).vi(exp).utf(r.discoveries.get(index) + "是一件古代的珍品"));
    }
}
