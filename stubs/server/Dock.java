// Part of the game-server stand-in (see GameServer): the harbour (码头, GameScreen2): hiring and dismissing sailors,
// supplies, odd jobs and setting sail. Sailors and supplies take hold space (World.Role.holdUsed against the ship's
// capacity); money is checked before the hold. Setting sail puts the role at sea next to the city it left.
package server;

import java.io.IOException;

class Dock {
    /** Wage of one sailor by the role's job (the client's GameData.defaultCounts, which it shows as the cost). */
    static final int[] SAILOR_PRICE = {20, 20, 10, 15};
    /** Price of one case of supplies; a case feeds 10 sailors for a day. */
    static final int SUPPLY_PRICE = 10;
    /** Every WORK_LUCK-th day of work pays nothing. */
    static final int WORK_LUCK = 5;

    static int workDays;

    static void register() {
        GameServer.on(62, Dock::hire);
        GameServer.on(63, Dock::dismiss);
        GameServer.on(61, Dock::supply);
        GameServer.on(98, Dock::clearSupply);
        GameServer.on(79, Dock::work);
        GameServer.on(64, Dock::sail);
    }

    static boolean rowboat(World.Role r) {
        return r.ship.id == 0;
    }

    /** 62 [VI sailors]: 0 VI sailors VI money; 6 no money; 1 no hold space (or a rowboat). */
    private static void hire(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int n = in.vi();
        int cost = n * SAILOR_PRICE[r.job & 3];
        if (n <= 0 || rowboat(r) || r.holdUsed() + n > r.ship.capacity) {
            s.reply(new GameServer.Packet(62).b(1));
        } else if (cost > r.gold) {
            s.reply(new GameServer.Packet(62).b(6));
        } else {
            r.gold -= cost;
            r.sailors += n;
            s.reply(new GameServer.Packet(62).b(0).vi(r.sailors).vi(r.gold));
        }
    }

    /** 63 [VI sailors]: 0 VI sailors VI money; 1 more than aboard. */
    private static void dismiss(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int n = in.vi();
        if (n <= 0 || n > r.sailors) {
            s.reply(new GameServer.Packet(63).b(1));
            return;
        }
        r.sailors -= n;
        s.reply(new GameServer.Packet(63).b(0).vi(r.sailors).vi(r.gold));
    }

    /** 61 [VI cases]: 0 VI supplies VI money; 6 no money; 1 no hold space. */
    private static void supply(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int n = in.vi();
        if (n <= 0 || r.holdUsed() + n > r.ship.capacity) {
            s.reply(new GameServer.Packet(61).b(1));
        } else if (n * SUPPLY_PRICE > r.gold) {
            s.reply(new GameServer.Packet(61).b(6));
        } else {
            r.gold -= n * SUPPLY_PRICE;
            r.supplies += n;
            s.reply(new GameServer.Packet(61).b(0).vi(r.supplies).vi(r.gold));
        }
    }

    /** 98: 0 cleared, 1 nothing to clear. */
    private static void clearSupply(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int result = r.supplies > 0 ? 0 : 1;
        r.supplies = 0;
        s.reply(new GameServer.Packet(98).b(result));
    }

    /** 79: VI salary (no status byte); the money is the role's at once. */
    private static void work(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int salary = ++workDays % WORK_LUCK == 0 ? 0 : 50 + 10 * r.level;
        r.gold += salary;
        s.reply(new GameServer.Packet(79).vi(salary));
    }

    /** 64: 0 VI cell VI x VI y (the role is at sea next to its port); 1 too few sailors or supplies. */
    private static void sail(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        if (!rowboat(r) && (r.sailors < r.ship.minCrew || r.sailors == 0 || r.supplies * 10 / r.sailors < 1)) {
            s.reply(new GameServer.Packet(64).b(1));
            return;
        }
        int[] place = Sea.besidePort(r.port);
        r.atSea = 1;
        r.cell = place[0];
        r.x = place[1];
        r.y = place[2];
        s.reply(new GameServer.Packet(64).b(0).vi(r.cell).vi(r.x).vi(r.y));
    }
}
