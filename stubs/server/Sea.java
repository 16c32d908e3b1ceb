// Part of the game-server stand-in (see GameServer): the sea. A map of 43 x 20 cells (ids row * 43 + col; columns
// wrap, rows do not), each 50 x 50 tiles of 8 px, made in code: open water with a few islands, each port's city on
// an island at the centre of its cell (tile 29 on the island's east shore), spots to go ashore on (tile 30). The
// requests of the sea scene: the map (119), freeing an enclosed ship (97), positions and the ships near by (91),
// the area players (41) and their profiles (42), skills (82, 85, 86), ports (89, 83), spots (87, 88), battles
// (84, 93 with its 94/95 script, 96) and the pushes 5 (supplies/sailors), 8 (level-up) and 92 (being attacked).
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class Sea {
    public static final int COLS = 43;
    public static final int ROWS = 20;
    /** Tiles: water 0 (1..3 ripples), land 16 (shore) and 17 (inland), port 29, spot 30. */
    static final byte LAND = 16, INLAND = 17, PORT = 29, SPOT = 30;

    /** The port tile of every port: (31, 25) in its cell, east of an island of radius 6 around (25, 25). */
    static final int PORT_COL = 31, PORT_ROW = 25;
    /** The spot tile: (29, 25), east of an island of radius 4 around (25, 25). */
    static final int SPOT_COL = 29, SPOT_ROW = 25;

    /** Port id -> cell (col, row); a port id of City missing here is placed by {@link #portCell}. */
    static final int[][] PORT_CELLS = {{1, 32, 6}, {2, 31, 11}, {3, 25, 12}, {4, 14, 6}, {5, 7, 6}};

    /** A place to go ashore. kind 0 trap (87 then 88), 1 nothing, 2 a find at once. */
    public static class Spot {
        public final int id;
        public final int cell;
        public final int kind;
        public final String text;
        public final String found;
        public final int exp;

        Spot(int id, int col, int row, int kind, String text, String found, int exp) {
            this.id = id;
            this.cell = row * COLS + col;
            this.kind = kind;
            this.text = text;
            this.found = found;
            this.exp = exp;
        }
    }

    static final List<Spot> spots = new ArrayList<Spot>();

    static {
        spots.add(new Spot(1, 33, 6, 2, "你在岛上的沙滩下挖出了一只古瓷瓶", null, 50));
        spots.add(new Spot(2, 32, 5, 0, "岛上的山洞里有一道机关", "你在洞中找到了一把古剑", 80));
        spots.add(new Spot(3, 31, 6, 1, null, null, 0));
        spots.add(new Spot(4, 26, 12, 2, "你在椰林里找到了一箱胡椒", null, 60));
        spots.add(new Spot(5, 15, 7, 0, "古神庙的门口有一道机关", "你在神庙里找到了一尊铜像", 120));
        spots.add(new Spot(6, 8, 7, 2, "你在礁石间找到了一枚金币", null, 40));
    }

    /** What the sea keeps per role: stealth, the battle it is about to fight, the spots it has found. */
    public static class State {
        public boolean stealth;
        Battle battle;
        public final Set<Integer> found = new HashSet<Integer>();
        long lastAmbush;
    }

    /** A battle waiting for the role's tactic (93). attackResult as the client's tactics page uses it. */
    static class Battle {
        int attackResult;
        String enemyName;
        int enemyHp;
        int enemyLevel;
    }

    public static final Map<Integer, State> states = new HashMap<Integer, State>();
    /** The ships the server sails itself (roles of the account "海上"): always at sea, listed like players. */
    static final List<World.Role> npcs = new ArrayList<World.Role>();
    /** The npcs that attack a ship that comes within 150 px in their cell. */
    static final Set<World.Role> hostile = new HashSet<World.Role>();
    private static final byte[][] maps = new byte[COLS * ROWS][];
    private static byte[] ownSprite;
    private static byte[] enemySprite;

    static void register() {
        addNpcs();
        GameServer.on(119, Sea::map);
        GameServer.on(97, Sea::free);
        final GameServer.Handler login91 = GameServer.handlers.get(91);
        GameServer.on(91, (s, in) -> {
            if (in.available() >= 15) {
                ships(s, in);
            } else if (login91 != null) {
                login91.handle(s, in);
            }
        });
        final GameServer.Handler city41 = GameServer.handlers.get(41);
        GameServer.on(41, (s, in) -> {
            if (atSea(s) || city41 == null) {
                areaPlayers(s, in);
            } else {
                city41.handle(s, in);
            }
        });
        final GameServer.Handler city42 = GameServer.handlers.get(42);
        GameServer.on(42, (s, in) -> {
            if (atSea(s) || city42 == null) {
                profile(s, in);
            } else {
                city42.handle(s, in);
            }
        });
        GameServer.on(82, Sea::scout);
        GameServer.on(83, Sea::attackCity);
        GameServer.on(84, Sea::attackPlayer);
        GameServer.on(85, Sea::stealth);
        GameServer.on(86, Sea::heal);
        GameServer.on(87, Sea::ashore);
        GameServer.on(88, Sea::trap);
        GameServer.on(89, Sea::approach);
        GameServer.on(93, Sea::tactic);
        GameServer.on(96, (s, in) -> { });
    }

    // ---------------------------------------------------------------- the map

    static int col(int cell) {
        return cell % COLS;
    }

    static int row(int cell) {
        return cell / COLS;
    }

    /** The sea region of a cell, a regionNames index (0 东亚 … 8 北欧), as bands of the world map. */
    public static int region(int cell) {
        int c = col(cell);
        int r = row(cell);
        if (c >= 37 || c < 4) {
            return 4;
        }
        if (r < 4 && c < 17) {
            return 8;
        }
        if (c < 10) {
            return r < 10 ? 6 : 5;
        }
        if (c < 18) {
            return r < 9 ? 7 : 5;
        }
        if (c < 24) {
            return 3;
        }
        if (c < 29) {
            return 2;
        }
        return r < 9 ? 0 : 1;
    }

    /** The current of a cell (0 none, 1 南 … 8 西北): 东 in rows 4 and 15, 西 in rows 9 and 10, 南 in 东亚's row 7. */
    public static int current(int cell) {
        int r = row(cell);
        if (r == 4 || r == 15) {
            return 3;
        }
        if (r == 9 || r == 10) {
            return 4;
        }
        if (r == 7 && region(cell) == 0) {
            return 1;
        }
        return 0;
    }

    /** The cell of a port (City's id), or -1 for none. */
    public static int portCell(int portId) {
        for (int[] p : PORT_CELLS) {
            if (p[0] == portId) {
                return p[2] * COLS + p[1];
            }
        }
        City.Town t = City.town(portId);
        if (t == null) {
            return -1;
        }
        // a port the table does not name: for port id n the n-th free cell of its region, rows 5 to 14
        int n = portId;
        for (int cell = 5 * COLS; cell < 15 * COLS; cell += 3) {
            if (region(cell) == t.region && spotAt(cell) == null && !inTable(cell) && n-- <= 0) {
                return cell;
            }
        }
        return -1;
    }

    private static boolean inTable(int cell) {
        for (int[] p : PORT_CELLS) {
            if (p[2] * COLS + p[1] == cell) {
                return true;
            }
        }
        return false;
    }

    /** The city whose port lies in a cell, or null. */
    static City.Town portAt(int cell) {
        for (City.Town t : City.towns.values()) {
            if (portCell(t.id) == cell) {
                return t;
            }
        }
        return null;
    }

    static Spot spotAt(int cell) {
        for (Spot s : spots) {
            if (s.cell == cell) {
                return s;
            }
        }
        return null;
    }

    static Spot spot(int id) {
        for (Spot s : spots) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** Where a ship sets sail from a port: {cell, x, y}, two tiles east of the port tile (the port in reach). */
    public static int[] besidePort(int portId) {
        int cell = portCell(portId);
        if (cell < 0) {
            cell = portCell(1);
        }
        return new int[] {cell, (PORT_COL + 2) * 8, PORT_ROW * 8};
    }

    /** A place next to a spot, the spot in reach: {cell, x, y}. */
    public static int[] besideSpot(int spotId) {
        return new int[] {spot(spotId).cell, (SPOT_COL + 2) * 8, SPOT_ROW * 8};
    }

    /** A cell's 50 x 50 tiles, row-major. */
    public static byte[] tiles(int cell) {
        if (maps[cell] == null) {
            maps[cell] = generate(cell);
        }
        return maps[cell];
    }

    private static byte[] generate(int cell) {
        byte[] t = new byte[2500];
        Random rnd = new Random(cell * 7919L + 17);
        for (int i = 0; i < t.length; i++) {
            if (rnd.nextInt(80) == 0) {
                t[i] = (byte) (1 + rnd.nextInt(3));
            }
        }
        if (portAt(cell) != null) {
            island(t, 25, 25, 6);
            t[PORT_ROW * 50 + PORT_COL] = PORT;
        } else if (spotAt(cell) != null) {
            island(t, 25, 25, 4);
            t[SPOT_ROW * 50 + SPOT_COL] = SPOT;
        } else if (!nearPort(cell)) {
            // open sea: up to two islands, clear of the cell's edges so that every cell can be crossed
            for (int n = rnd.nextInt(3); n > 0; n--) {
                island(t, 12 + rnd.nextInt(26), 12 + rnd.nextInt(26), 3 + rnd.nextInt(5));
            }
        }
        return t;
    }

    private static boolean nearPort(int cell) {
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                int r = row(cell) + dr;
                if (r >= 0 && r < ROWS && portAt(r * COLS + (col(cell) + dc + COLS) % COLS) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void island(byte[] t, int cx, int cy, int radius) {
        for (int y = cy - radius; y <= cy + radius; y++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                int d = (x - cx) * (x - cx) + (y - cy) * (y - cy);
                if (d <= radius * radius) {
                    t[y * 50 + x] = d <= (radius - 2) * (radius - 2) ? INLAND : LAND;
                }
            }
        }
    }

    /** Whether a tile blocks a ship (the client's rule: 12 and above). */
    static boolean blocked(int cell, int x, int y) {
        return tiles(cell)[(y / 8) * 50 + x / 8] >= 12;
    }

    /** Run-length form: tiles 0, 16 and 17 as (tile, count 1..127), any other tile as itself. */
    static byte[] rle(byte[] t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < t.length;) {
            byte v = t[i];
            if (v == 0 || v == LAND || v == INLAND) {
                int n = 1;
                while (i + n < t.length && t[i + n] == v && n < 127) {
                    n++;
                }
                out.write(v);
                out.write(n);
                i += n;
            } else {
                out.write(v);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** One cell record of reply 119. */
    static byte[] cellRecord(int cell) {
        GameServer.Packet p = new GameServer.Packet(0);
        p.vi(cell).b(region(cell)).b(current(cell)).b(0).blob(rle(tiles(cell)));
        City.Town t = portAt(cell);
        if (t == null) {
            p.b(0);
        } else {
            p.b(1).b(t.id).utf(t.name).b(PORT_COL).b(PORT_ROW);
        }
        Spot s = spotAt(cell);
        if (s == null) {
            p.b(0);
        } else {
            p.b(1).vi(s.id).b(SPOT_COL).b(SPOT_ROW);
        }
        byte[] b = p.bytes();
        byte[] body = new byte[b.length - 2];
        System.arraycopy(b, 2, body, 0, body.length);
        return body;
    }

    /** 119: VI cell, byte dir, byte n, n x VI cell id -> byte dir, byte count, count x cell record. */
    private static void map(GameServer.Session s, GameServer.Req in) throws IOException {
        int cell = in.vi();
        int dir = in.b();
        int n = in.b();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            int id = in.vi();
            if (id >= 0 && id < COLS * ROWS) {
                ids.add(id);
            }
        }
        if (s.role != null && cell >= 0 && cell < COLS * ROWS) {
            s.role.atSea = 1;
            s.role.cell = cell;
        }
        // the ship's cell first: a whole block that does not fit one packet goes out as two replies 9
        if (ids.remove(Integer.valueOf(cell))) {
            ids.add(0, cell);
        }
        List<byte[]> records = new ArrayList<byte[]>();
        for (int id : ids) {
            records.add(cellRecord(id));
        }
        int from = 0;
        while (from < records.size() || from == 0) {
            int to = from;
            int size = 4;
            while (to < records.size() && (to == from || size + records.get(to).length < 19000)) {
                size += records.get(to).length;
                to++;
            }
            if (dir != 9) {
                to = records.size();
            }
            GameServer.Packet p = new GameServer.Packet(119).b(dir).b(to - from);
            for (int i = from; i < to; i++) {
                p.raw(records.get(i));
            }
            s.reply(p);
            if (to == from) {
                break;
            }
            from = to;
        }
    }

    /** 97: the ship stands enclosed; VI cell, VI x, VI y of the nearest open water. */
    private static void free(GameServer.Session s, GameServer.Req in) throws IOException {
        in.b();
        World.Role r = s.role;
        int[] p = openWater(r.cell, r.x, r.y);
        r.atSea = 1;
        r.cell = p[0];
        r.x = p[1];
        r.y = p[2];
        s.reply(new GameServer.Packet(97).vi(r.cell).vi(r.x).vi(r.y));
    }

    /** The nearest place in the cell where the ship's 16 x 16 sprite and a tile round it are all water. */
    public static int[] openWater(int cell, int x, int y) {
        int tx = Math.max(1, Math.min(46, x / 8));
        int ty = Math.max(1, Math.min(46, y / 8));
        for (int d = 0; d < 50; d++) {
            for (int j = ty - d; j <= ty + d; j++) {
                for (int i = tx - d; i <= tx + d; i++) {
                    if (Math.max(Math.abs(i - tx), Math.abs(j - ty)) == d && clear(cell, i, j)) {
                        return new int[] {cell, i * 8, j * 8};
                    }
                }
            }
        }
        return new int[] {cell, 8, 8};
    }

    private static boolean clear(int cell, int i, int j) {
        if (i < 1 || j < 1 || i > 46 || j > 46) {
            return false;
        }
        byte[] t = tiles(cell);
        for (int b = j - 1; b <= j + 2; b++) {
            for (int a = i - 1; a <= i + 2; a++) {
                if (t[b * 50 + a] >= 4) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- ships and players

    static boolean atSea(GameServer.Session s) {
        return s.role != null && s.role.atSea == 1;
    }

    static State state(World.Role r) {
        State st = states.get(r.id);
        if (st == null) {
            st = new State();
            states.put(r.id, st);
        }
        return st;
    }

    private static void addNpcs() {
        if (!npcs.isEmpty()) {
            return;
        }
        World.Account a = World.register("海上", "\u0000");
        int quanzhou = portCell(1);
        npc(a, "林海", 2, 0, 0, 5, 0, quanzhou, 320, 120, 0);
        npc(a, "陈船长", 0, 0, 0, 8, 0, quanzhou, 330, 300, 1);
        npc(a, "阿依莎", 3, 3, 1, 4, 2, quanzhou, 60, 340, 0);
        npc(a, "赵大", 1, 0, 0, 3, 0, quanzhou - 1, 200, 200, 1);
        npc(a, "孙婆婆", 2, 0, 1, 6, 0, quanzhou + 1, 100, 100, 0);
        npc(a, "钱多多", 2, 1, 0, 7, 1, quanzhou - COLS, 200, 300, 0);
        npc(a, "周舵手", 0, 6, 0, 2, 4, quanzhou + COLS, 300, 80, 1);
        World.Role pirate = npc(a, "海蛇", 1, 5, 0, 6, 10, 4 * COLS + 34, 200, 200, 2);
        pirate.orgType = 2;
        pirate.orgName = "海蛇帮";
        hostile.add(pirate);
    }

    private static World.Role npc(World.Account a, String name, int job, int race, int gender, int level, int country,
            int cell, int x, int y, int sprite) {
        World.Role r = World.createRole(a, name, job, race, gender);
        r.level = level;
        r.country = country;
        r.atSea = 1;
        r.cell = cell;
        r.x = x;
        r.y = y;
        r.ship.sprite = sprite;
        r.ship.name = new String[] {"小帆船", "商船", "武装商船"}[sprite];
        r.hp = r.maxHp = 80 + 20 * level;
        npcs.add(r);
        return r;
    }

    /** The roles at sea that others see: the npcs and the roles being played at sea. */
    static List<World.Role> sailing() {
        List<World.Role> list = new ArrayList<World.Role>(npcs);
        for (GameServer.Session o : GameServer.sessions.values()) {
            if (o.role != null && o.role.atSea == 1 && !list.contains(o.role)) {
                list.add(o.role);
            }
        }
        return list;
    }

    static boolean visible(World.Role r) {
        return npcs.contains(r) || (r.atSea == 1 && GameServer.sessionOf(r) != null);
    }

    /** 91 (sea): VI cell, VI x, VI y. Supplies used for the day (push 5), an ambush (push 92), the ships in the cell. */
    private static void ships(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int cell = in.vi();
        int x = in.vi();
        int y = in.vi();
        if (r == null) {
            s.reply(new GameServer.Packet(91).b(0));
            return;
        }
        r.atSea = 1;
        r.cell = cell;
        r.x = x;
        r.y = y;
        List<World.Role> near = new ArrayList<World.Role>();
        for (World.Role o : sailing()) {
            if (o != r && o.cell == cell) {
                near.add(o);
            }
        }
        GameServer.Packet p = new GameServer.Packet(91).b(near.size());
        for (World.Role o : near) {
            p.vi(o.id).utf(o.name).vi(o.x).vi(o.y).b(o.ship.sprite);
        }
        s.reply(p);
        day(s, r);
        ambush(s, r, near);
    }

    /** A day at sea: sailors / 10 supplies (at least 1); with none left a fifth of the sailors leave. Push 5. */
    static void day(GameServer.Session s, World.Role r) {
        if (r.ship.id == 0) {
            return;
        }
        if (r.supplies > 0) {
            r.supplies = Math.max(0, r.supplies - Math.max(1, r.sailors / 10));
        } else if (r.sailors > 0) {
            r.sailors -= Math.max(1, r.sailors / 5);
        }
        s.push(new GameServer.Packet(5).vi(r.supplies).vi(r.sailors));
    }

    /** A hostile ship within 150 px in the cell attacks a ship that is not hiding: push 92, once a minute at most. */
    static void ambush(GameServer.Session s, World.Role r, List<World.Role> near) {
        State st = state(r);
        if (st.stealth || st.battle != null || System.currentTimeMillis() - st.lastAmbush < 60000) {
            return;
        }
        for (World.Role o : near) {
            if (hostile.contains(o) && Math.abs(o.x - r.x) < 150 && Math.abs(o.y - r.y) < 150) {
                st.lastAmbush = System.currentTimeMillis();
                st.battle = battle(0, o);
                s.push(new GameServer.Packet(92).utf(o.name).b(o.job).b(o.level).utf("火炮"));
                return;
            }
        }
    }

    /**
     * 41 at sea: byte page -> VI total, byte n, n x (VI id, UTF name, byte level): the players at sea in the region,
     * the player too, by id, 5 a page.
     */
    private static void areaPlayers(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        List<World.Role> list = new ArrayList<World.Role>();
        if (s.role != null) {
            int region = region(s.role.cell);
            for (World.Role o : sailing()) {
                if (region(o.cell) == region) {
                    list.add(o);
                }
            }
            list.sort((a, b) -> a.id - b.id);
        }
        GameServer.Packet p = new GameServer.Packet(41).vi(list.size());
        int from = Math.max(0, page) * 5;
        int to = Math.min(list.size(), from + 5);
        p.b(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            World.Role o = list.get(i);
            p.vi(o.id).utf(o.name).b(o.level);
        }
        s.reply(p);
    }

    /** 42 at sea: VI role id -> byte 0 and the profile, or 1 when the role is not at sea now. */
    private static void profile(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role o = World.role(in.vi());
        if (o == null || !visible(o)) {
            s.reply(new GameServer.Packet(42).b(1));
            return;
        }
        s.reply(new GameServer.Packet(42).b(0).b(o.job).b(o.race).b(o.gender).b(o.spouseId != 0 ? 1 : 0).b(o.country)
                .b(o.title).utf(o.orgName).utf(o.ship.name));
    }

    // ---------------------------------------------------------------- skills

    /** 82: what the ship sees: the ships in its cell and the ports of the cells round it. */
    private static void scout(GameServer.Session s, GameServer.Req in) {
        World.Role r = s.role;
        StringBuilder b = new StringBuilder("侦察：");
        int ships = 0;
        StringBuilder names = new StringBuilder();
        for (World.Role o : sailing()) {
            if (o != r && o.cell == r.cell) {
                names.append(ships++ == 0 ? "" : "、").append(o.name);
            }
        }
        b.append(ships == 0 ? "附近没有船只" : "附近有" + ships + "艘船：" + names);
        String[] dirs = {"西北", "北", "东北", "西", "此处", "东", "西南", "南", "东南"};
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                int row = row(r.cell) + dr;
                if (row < 0 || row >= ROWS) {
                    continue;
                }
                City.Town t = portAt(row * COLS + (col(r.cell) + dc + COLS) % COLS);
                if (t != null) {
                    b.append("；").append(dirs[(dr + 1) * 3 + dc + 1]).append("有港口").append(t.name);
                }
            }
        }
        s.reply(new GameServer.Packet(82).utf(b.toString()));
    }

    /** 85: byte the client's stealth now (0 off, 1 on); the server flips it. */
    private static void stealth(GameServer.Session s, GameServer.Req in) throws IOException {
        state(s.role).stealth = in.b() == 0;
        s.reply(new GameServer.Packet(85).b(0));
    }

    /** 86: heal by 10 HP per level of 医疗术 (skill 8), up to max HP; without the skill it fails. */
    private static void heal(GameServer.Session s, GameServer.Req in) {
        World.Role r = s.role;
        int skill = r.skills[8];
        if (skill <= 0) {
            s.reply(new GameServer.Packet(86).b(1));
            return;
        }
        int gain = Math.max(0, Math.min(r.maxHp - r.hp, 10 * skill));
        r.hp += gain;
        s.reply(new GameServer.Packet(86).b(0).vi(gain));
    }

    // ---------------------------------------------------------------- ports and spots

    /** Whether the role may attack cities: members of a military (1) or pirate (2) organisation. */
    static boolean fighter(World.Role r) {
        return r.orgType == 1 || r.orgType == 2;
    }

    /** 89: byte port -> 0 (the page 进港/攻城) for a role that may attack the city; else 1 and the client enters. */
    private static void approach(GameServer.Session s, GameServer.Req in) throws IOException {
        int port = in.b();
        City.Town t = City.town(port);
        s.reply(new GameServer.Packet(89).b(t != null && fighter(s.role) && t.country != s.role.country ? 0 : 1));
    }

    /** 83: byte port -> 0 and the tactics (a battle with the garrison), or 1 when the city cannot be attacked. */
    private static void attackCity(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        City.Town t = City.town(in.b());
        State st = state(r);
        if (t == null || !fighter(r) || t.country == r.country || st.battle != null) {
            s.reply(new GameServer.Packet(83).b(1));
            return;
        }
        Battle b = new Battle();
        b.attackResult = 2;
        b.enemyName = t.name + "守军";
        b.enemyLevel = 5 + t.militaryLevel;
        b.enemyHp = 150 + 50 * t.militaryLevel;
        st.battle = b;
        s.reply(new GameServer.Packet(83).b(0));
    }

    /** 87: VI spot -> 0 UTF (a trap: 88 follows), 1 (nothing, or found before), 2 UTF VI exp (a find). */
    private static void ashore(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        Spot sp = spot(in.vi());
        State st = state(r);
        if (sp == null || sp.kind == 1 || st.found.contains(sp.id)) {
            s.reply(new GameServer.Packet(87).b(1));
        } else if (sp.kind == 0) {
            s.reply(new GameServer.Packet(87).b(0).utf(sp.text));
        } else {
            st.found.add(sp.id);
            r.discoveries.add(sp.text);
            s.reply(new GameServer.Packet(87).b(2).utf(sp.text).vi(sp.exp));
            gainExp(s, r, sp.exp);
        }
    }

    /**
     * 88: VI spot, byte choice (0 force, 1 disarm). Forcing costs 30 HP (f 1 and HP 1 when that is all the ship
     * has); disarming needs 机关术 (skill 5), else f 1. Past the trap, 鉴定术 (skill 1) names the find (f2 0 with
     * its text and exp), else f2 1.
     */
    private static void trap(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        Spot sp = spot(in.vi());
        int choice = in.b();
        State st = state(r);
        if (sp == null || sp.kind != 0 || st.found.contains(sp.id)) {
            s.reply(new GameServer.Packet(88).b(1));
            return;
        }
        int cost = choice == 0 ? 30 : 0;
        if (choice == 0 ? r.hp <= cost : r.skills[5] <= 0) {
            r.hp = 1;
            s.reply(new GameServer.Packet(88).b(0).b(1));
            return;
        }
        r.hp -= cost;
        if (r.skills[1] <= 0) {
            s.reply(new GameServer.Packet(88).b(0).b(0).vi(cost).b(1));
            return;
        }
        st.found.add(sp.id);
        r.discoveries.add(sp.found);
        s.reply(new GameServer.Packet(88).b(0).b(0).vi(cost).b(0).utf(sp.found).vi(sp.exp));
        gainExp(s, r, sp.exp);
    }

    /** Adds experience; push 8 (flag 2) when it makes the role ready to level up. */
    static void gainExp(GameServer.Session s, World.Role r, int exp) {
        boolean ready = Profile.levelUpReady(r);
        r.exp += exp;
        if (!ready && Profile.levelUpReady(r)) {
            s.push(new GameServer.Packet(8).b(2));
        }
    }

    // ---------------------------------------------------------------- battles

    static Battle battle(int attackResult, World.Role enemy) {
        Battle b = new Battle();
        b.attackResult = attackResult;
        b.enemyName = enemy.name;
        b.enemyHp = enemy.maxHp;
        b.enemyLevel = enemy.level;
        return b;
    }

    /** 84: VI role id -> 0 (tactics follow), 1 out of reach, 37 the own ship, 2 the other is fighting. */
    private static void attackPlayer(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        World.Role o = World.role(in.vi());
        int result;
        if (o == r) {
            result = 37;
        } else if (o == null || !visible(o) || o.cell != r.cell || state(o).stealth) {
            result = 1;
        } else if (state(o).battle != null || state(r).battle != null) {
            result = 2;
        } else {
            state(r).battle = battle(0, o);
            result = 0;
        }
        s.reply(new GameServer.Packet(84).b(result));
    }

    /** The tactics page's rows as the client builds them: 0-2 the three tactics, 3 the job's special, 4 flee, 5 surrender. */
    static int[] rows(int attackResult, World.Role r) {
        boolean special = (r.job <= 1 && r.skills[9] > 0) || (r.job == 2 && r.skills[2] > 0)
                || (r.job == 3 && r.skills[18] > 0);
        switch (attackResult) {
        case 0:
            return special && r.job != 3 ? new int[] {0, 1, 2, 3, 4, 5} : new int[] {0, 1, 2, 4, 5};
        case 2:
            return new int[] {0, 1, 2};
        default:
            return special && !(attackResult == 3 && r.job == 3) ? new int[] {0, 1, 2, 3, 4} : new int[] {0, 1, 2, 4};
        }
    }

    /** 93: byte row (1-based) -> 93 f (0: 94 and 95 follow; 1: no battle waits). */
    private static void tactic(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        int row = in.b();
        State st = state(r);
        Battle b = st.battle;
        if (b == null) {
            s.reply(new GameServer.Packet(93).b(1));
            return;
        }
        st.battle = null;
        int[] rows = rows(b.attackResult, r);
        int choice = row >= 1 && row <= rows.length ? rows[row - 1] : 0;
        fight(s, r, b, choice);
    }

    /**
     * Plays the battle: each round the ships close in by one square and fire, the own ship first. 保守 deals 4/5 and
     * takes 7/10 of the damage, 勇猛 5/4 both ways; the special (威吓/唬骗/驱魔 by job) drives off an enemy of a
     * lower level; fleeing works with a ship of speed 3 or more or with 脱逃术 (skill 6); surrender ends at once.
     * At most 8 rounds. Sends 93, 94, 95 and changes the role: HP, experience and gold on a win, the cannons on a loss.
     */
    static void fight(GameServer.Session s, World.Role r, Battle b, int choice) throws IOException {
        List<int[]> script = new ArrayList<int[]>();
        int hp = Math.max(1, r.hp);
        int enemyHp = b.enemyHp;
        int pc = 0, ec = 4;
        int end;
        int power = 10 + 3 * Math.min(r.cannons.size(), r.ship.gunSlots) + r.attributes[0] / 2;
        int enemyPower = 6 + 2 * b.enemyLevel;
        int[] give = {4, 5, 5};
        int[] take = {7, 10, 12};
        int[] div = {5, 5, 4};
        int t = choice <= 2 ? choice : 1;
        if (choice == 5) {
            end = 0;
        } else if (choice == 4 && (r.ship.speed >= 3 || r.skills[6] > 0)) {
            script.add(new int[] {12, 0});
            end = 3;
        } else if (choice == 3 && r.level > b.enemyLevel) {
            script.add(new int[] {new int[] {11, 11, 10, 9}[r.job], 0});
            script.add(new int[] {42, 0});
            end = 1;
        } else {
            if (choice == 4) {
                script.add(new int[] {12, 1});
            } else if (choice == 3) {
                script.add(new int[] {new int[] {11, 11, 10, 9}[r.job], 1});
            }
            end = 3;
            for (int round = 0; round < 8; round++) {
                if (ec - pc > 2) {
                    script.add(new int[] {0, 3});
                    pc++;
                    script.add(new int[] {30, 2});
                    ec--;
                }
                int d = (power + round % 3) * give[t] / div[t];
                script.add(new int[] {1, d});
                enemyHp -= d;
                if (enemyHp <= 0) {
                    end = 1;
                    break;
                }
                int e = round % 4 == 3 ? 0 : enemyPower * take[t] / 10;
                script.add(new int[] {31, e});
                hp -= e;
                if (hp <= 0) {
                    end = 2;
                    break;
                }
            }
        }
        script.add(new int[] {19, end});
        String text;
        int code = 0;
        int exp = 0;
        if (end == 0) {
            int fine = r.gold / 10;
            r.gold -= fine;
            text = "你向" + b.enemyName + "投降，交出了" + fine + "金币";
        } else if (end == 1) {
            exp = 20 + 10 * b.enemyLevel;
            int gold = 100 * b.enemyLevel;
            r.gold += gold;
            text = "你战胜了" + b.enemyName + "，获得" + gold + "金币和" + exp + "经验";
        } else if (end == 2) {
            code = 1;
            for (World.Item i : r.items) {
                if (r.cannons.contains(i.id)) {
                    i.storage = 1;
                }
            }
            r.cannons.clear();
            text = "你被" + b.enemyName + "击败，失去了所有火炮";
        } else {
            text = choice == 4 ? "你摆脱了" + b.enemyName : "你和" + b.enemyName + "不分胜负";
        }
        int startHp = Math.max(1, r.hp);
        r.hp = Math.max(1, hp);
        s.reply(new GameServer.Packet(93).b(0));
        s.reply(new GameServer.Packet(94).utf(r.name).utf(b.enemyName).vi(startHp).vi(Math.max(startHp, r.maxHp))
                .vi(b.enemyHp).vi(b.enemyHp).b(0).b(2).b(4).b(2).blob(sprite(true)).blob(sprite(false)).b(code)
                .utf(text));
        GameServer.Packet p = new GameServer.Packet(95).vi(script.size());
        for (int[] step : script) {
            p.b(step[0]).b((step[1] >> 14) & 0x3).b((step[1] >> 7) & 0x7F).b(step[1] & 0x7F);
        }
        s.reply(p);
        if (exp > 0) {
            gainExp(s, r, exp);
        }
    }

    /** A 24 x 24 ship picture for the battle (PNG): the own ship blue, the enemy red. */
    static synchronized byte[] sprite(boolean own) throws IOException {
        if (own ? ownSprite == null : enemySprite == null) {
            BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x6b3a1a));
            g.fillRect(3, 14, 18, 6);
            g.setColor(own ? new Color(0x2a6cff) : new Color(0xd02020));
            g.fillRect(10, 3, 2, 11);
            g.fillRect(12, 4, 7, 8);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            if (own) {
                ownSprite = out.toByteArray();
            } else {
                enemySprite = out.toByteArray();
            }
        }
        return own ? ownSprite : enemySprite;
    }
}
