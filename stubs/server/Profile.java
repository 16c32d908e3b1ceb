// Part of the game-server stand-in (see GameServer): the personal-data pages (个人资料档): spouse data, discoveries,
// divorce, bag item actions and descriptions, mailing an item, the cannon order, stored ships; and the level-up
// (104 points offered, 105 the points spent).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Profile {
    /** Item kinds: 1 and 5 are cannons, 8 medicine. */
    static final String[] KIND_NAMES = {"", "火炮", "戒指", "披风", "护身符", "火炮", "饰品", "宝石", "药品", "任务道具"};

    /** What a medicine heals. */
    static final int HEAL = 50;

    /** Points offered by a 104 and not yet spent by a 105, per role id. */
    static final Map<Integer, Offer> offers = new HashMap<Integer, Offer>();

    static class Offer {
        int hpBonus;
        int statPoints;
        int skillPoints;
        int specialtyPoints;
    }

    static void register() {
        GameServer.on(71, Profile::spouse);
        GameServer.on(72, Profile::discoveries);
        GameServer.on(73, Profile::divorce);
        GameServer.on(74, Profile::describe);
        GameServer.on(75, Profile::itemAction);
        GameServer.on(76, Profile::storedShips);
        GameServer.on(77, Profile::cannonOrder);
        GameServer.on(78, Profile::storedShip);
        GameServer.on(59, Profile::mailItem);
        GameServer.on(104, Profile::levelUpOffer);
        GameServer.on(105, Profile::levelUp);
    }

    /** The experience a role needs to rise from its level to the next. */
    static int expForNext(int level) {
        return level * 1000;
    }

    /** Whether the role may level up now (the city's 126 levelUp flag). */
    public static boolean levelUpReady(World.Role r) {
        return r.exp >= expForNext(r.level);
    }

    static World.Role spouseOf(World.Role r) {
        World.Role w = World.role(r.spouseId);
        return w != null && w.spouseId == r.id ? w : null;
    }

    /** 71: the spouse's data; 1 when the marriage no longer exists. */
    private static void spouse(GameServer.Session s, GameServer.Req in) {
        World.Role w = spouseOf(s.role);
        if (w == null) {
            s.role.spouseId = 0;
            s.reply(new GameServer.Packet(71).b(1));
            return;
        }
        s.reply(new GameServer.Packet(71).b(0).utf(w.name).b(w.level).b(w.race).b(w.country).b(w.title).utf(w.orgName)
                .utf(w.birthplace).utf(GameServer.sessionOf(w) != null ? "在线" : "不在线"));
    }

    /** 72: one page (5) of the discoveries. */
    private static void discoveries(GameServer.Session s, GameServer.Req in) throws IOException {
        List<String> all = s.role.discoveries;
        int from = Math.max(0, Math.min(in.b() * 5, all.size()));
        int to = Math.min(from + 5, all.size());
        GameServer.Packet p = new GameServer.Packet(72).vi(all.size()).b(to - from);
        for (String d : all.subList(from, to)) {
            p.utf(d).b(0);
        }
        s.reply(p);
    }

    /** 73: divorce; both roles are single afterwards. */
    private static void divorce(GameServer.Session s, GameServer.Req in) {
        World.Role r = s.role;
        World.Role w = spouseOf(r);
        r.spouseId = 0;
        r.spouseName = "";
        r.spouseHomeCity = 0;
        if (w == null) {
            s.reply(new GameServer.Packet(73).b(1));
            return;
        }
        w.spouseId = 0;
        w.spouseName = "";
        w.spouseHomeCity = 0;
        s.reply(new GameServer.Packet(73).b(0));
    }

    /** 74: an item's description. */
    private static void describe(GameServer.Session s, GameServer.Req in) throws IOException {
        int id = in.vi();
        World.Item i = s.role.item(id);
        String text = i == null ? "没有这件物品"
                : i.name + "，" + (i.kind >= 0 && i.kind < KIND_NAMES.length ? KIND_NAMES[i.kind] : "物品") + "，价值"
                        + i.price + "金币" + (i.storage == 0 ? "，已装备" : "");
        s.reply(new GameServer.Packet(74).vi(id).utf(text));
    }

    static boolean isCannon(World.Item i) {
        return i.kind == 1 || i.kind == 5;
    }

    /** 75: equip (0), unequip (1), discard (2) or use (3) a bag item. */
    private static void itemAction(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Item i = r.item(in.vi());
        int action = in.b();
        boolean ok = i != null && i.storage < 2;
        if (ok) {
            switch (action) {
            case 0:
                ok = equip(r, i);
                break;
            case 1:
                ok = i.storage == 0;
                if (ok) {
                    i.storage = 1;
                    r.cannons.remove(Integer.valueOf(i.id));
                }
                break;
            case 2:
                r.items.remove(i);
                r.cannons.remove(Integer.valueOf(i.id));
                break;
            case 3:
                ok = i.kind == 8;
                if (ok) {
                    r.items.remove(i);
                    r.hp = Math.min(r.maxHp, r.hp + HEAL);
                }
                break;
            default:
                ok = false;
            }
        }
        s.reply(new GameServer.Packet(75).b(ok ? 0 : 1));
        if (ok && action == 3) {
            s.push(r.record());
        }
    }

    /**
     * A cannon takes a free gun slot, or the place of the first cannon when all are taken; any other item replaces the
     * equipped one of its kind.
     */
    static boolean equip(World.Role r, World.Item i) {
        if (i.storage == 0) {
            return false;
        }
        if (isCannon(i)) {
            if (r.ship == null || r.ship.gunSlots == 0) {
                return false;
            }
            if (r.cannons.size() < r.ship.gunSlots) {
                r.cannons.add(i.id);
            } else {
                World.Item first = r.item(r.cannons.get(0));
                if (first != null) {
                    first.storage = 1;
                }
                r.cannons.set(0, i.id);
            }
        } else {
            for (World.Item o : r.items) {
                if (o.storage == 0 && o.kind == i.kind) {
                    o.storage = 1;
                }
            }
        }
        i.storage = 0;
        return true;
    }

    /** 77: the equipped cannons in a new order; the same cannons are kept if the list names others. */
    private static void cannonOrder(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int n = in.b();
        List<Integer> order = new ArrayList<Integer>();
        for (int k = 0; k < n; k++) {
            order.add(in.vi());
        }
        if (order.size() == r.cannons.size() && order.containsAll(r.cannons) && r.cannons.containsAll(order)) {
            r.cannons.clear();
            r.cannons.addAll(order);
        }
        s.reply(new GameServer.Packet(77));
    }

    /** 76: one page (5) of the deposited ships. */
    private static void storedShips(GameServer.Session s, GameServer.Req in) throws IOException {
        List<World.Ship> all = s.role.storedShips;
        int from = Math.max(0, Math.min(in.b() * 5, all.size()));
        int to = Math.min(from + 5, all.size());
        GameServer.Packet p = new GameServer.Packet(76).b(all.size()).b(to - from);
        for (World.Ship ship : all.subList(from, to)) {
            p.vi(ship.id).utf(ship.name);
        }
        s.reply(p);
    }

    /** 78: a deposited ship's data and where it lies. */
    private static void storedShip(GameServer.Session s, GameServer.Req in) throws IOException {
        int id = in.vi();
        World.Ship ship = null;
        for (World.Ship o : s.role.storedShips) {
            if (o.id == id) {
                ship = o;
            }
        }
        if (ship == null) {
            s.reply(new GameServer.Packet(78).b(0).b(0).b(0).vi(0).vi(0).utf("").utf(""));
            return;
        }
        s.reply(new GameServer.Packet(78).b(ship.speed).b(ship.gunSlots).b(ship.gunners).vi(ship.minCrew)
                .vi(ship.capacity).utf(ship.special).utf(Home.cityName(ship.storedAt)));
    }

    /** 59: mail a bag item to a role by name; it waits as a parcel until the receiver takes or refuses it. */
    private static void mailItem(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Role to = World.roleNamed(in.utf().trim());
        World.Item i = r.item(in.vi());
        int fee = in.vi();
        if (to == null || to == r || i == null || i.storage > 1 || fee < 0 || r.atSea != 0) {
            s.reply(new GameServer.Packet(59).b(1));
            return;
        }
        i.storage = 3;
        r.cannons.remove(Integer.valueOf(i.id));
        World.Parcel p = new World.Parcel();
        p.sender = r;
        p.item = i;
        p.fee = fee;
        to.parcels.add(p);
        s.reply(new GameServer.Packet(59).b(0));
    }

    /** 104: the points of the next level; a role that may not level up gets none. */
    private static void levelUpOffer(GameServer.Session s, GameServer.Req in) {
        World.Role r = s.role;
        Offer o = new Offer();
        if (levelUpReady(r)) {
            o.hpBonus = 10 + r.attributes[2] / 2;
            o.statPoints = 2;
            o.skillPoints = 4;
            o.specialtyPoints = 1;
            offers.put(r.id, o);
        } else {
            offers.remove(r.id);
        }
        s.reply(new GameServer.Packet(104).b(o.hpBonus).raw(r.attributes).raw(r.skills).raw(r.specialties)
                .b(o.statPoints).b(o.skillPoints).b(o.specialtyPoints));
    }

    /** 105: the level-up as spent; refused unless it keeps to the offer and never lowers what the role has. */
    private static void levelUp(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        byte[] stats = in.raw(6);
        byte[] skills = in.raw(19);
        in.b();
        byte[] specialties = in.raw(33);
        byte[] languages = in.raw(9);
        Offer o = offers.remove(r.id);
        if (o == null || !spent(r.attributes, stats, o.statPoints) || !grown(r.skills, skills, o.skillPoints)
                || !grown(r.specialties, specialties, o.specialtyPoints) || !grown(r.languages, languages, 9)
                || rise(new byte[9], languages) > Math.max(languageQuota(stats[3]), rise(new byte[9], r.languages))) {
            s.reply(new GameServer.Packet(105).b(1));
            return;
        }
        r.attributes = stats;
        r.skills = skills;
        r.specialties = specialties;
        r.languages = languages;
        r.exp -= expForNext(r.level);
        r.level++;
        r.maxHp += o.hpBonus;
        r.hp = r.maxHp;
        s.reply(new GameServer.Packet(105).b(0));
        s.push(r.record());
        s.push(new GameServer.Packet(9).b(0).raw(r.attributes));
        s.push(new GameServer.Packet(9).b(1).raw(r.skills));
        s.push(new GameServer.Packet(9).b(2).raw(r.specialties));
    }

    /** How many languages a role of this intelligence may know: 1 up to 13, one more per 2 points, 6 from 22. */
    static int languageQuota(int intelligence) {
        return intelligence <= 13 ? 1 : Math.min(6, (intelligence - 10) / 2);
    }

    /** No value lower than before and the rise exactly points. */
    static boolean spent(byte[] before, byte[] after, int points) {
        return rise(before, after) == points;
    }

    /** No value lower than before and the rise at most points. */
    static boolean grown(byte[] before, byte[] after, int points) {
        int rise = rise(before, after);
        return rise >= 0 && rise <= points;
    }

    static int rise(byte[] before, byte[] after) {
        int rise = 0;
        for (int k = 0; k < before.length; k++) {
            if (after[k] < before[k]) {
                return -1;
            }
            rise += after[k] - before[k];
        }
        return rise;
    }
}
