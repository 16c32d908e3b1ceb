// Part of the game-server stand-in (see GameServer): the city frame. 123 (the city a role is in: name, region, the
// city and its neighbours, map and background pictures, language), the pushes 126 (city and organisation data) and
// 11 (the market's goods) that go with it, and chat: 100 relayed to the players as 101.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class City {
    /** The goods every market knows; a goods type is its index here (the cargo of op 4 uses the same types). */
    public static final String[] GOODS = {"丝绸", "瓷器", "茶叶", "香料", "棉布", "胡椒", "象牙", "宝石", "葡萄酒", "橄榄油",
            "皮毛", "木材"};
    public static final int[] GOODS_PRICE = {300, 250, 120, 400, 80, 200, 500, 900, 150, 90, 220, 60};

    /** One row of a market's buy list (op 11). */
    public static class Goods {
        public int type;
        public String label;
        public int price;
        public boolean specialty;
    }

    /** A city (port): what 123, 126 and 11 report. Ids are the port ids of op 6 (port) and of the sea map. */
    public static class Town {
        public final int id;
        public final String name;
        public final int region;
        public int language;
        /** 0 = the city has a palace. */
        public int phase;
        public int[] neighbours = {};
        public int commerceLevel = 1;
        public int militaryLevel = 1;
        public int commerceFund = 1900;
        public int militaryFund = 5000;
        public int priceIndex = 100;
        public int taxRate = 5;
        /** The city's country, a countryNames index; 10 and above are pirate bands. */
        public int country;
        public String governor = "";
        public int militaryId;
        public String militaryName = "";
        public int guildId;
        public String guildName = "";
        public int researchId;
        public String researchName = "";
        public final List<Goods> goods = new ArrayList<Goods>();
        private byte[] mapPng;
        private byte[] backgroundPng;

        Town(int id, String name, int region, int country, int language) {
            this.id = id;
            this.name = name;
            this.region = region;
            this.country = country;
            this.language = language;
        }

        /** The neighbours, the governor and the military organisation (every city has one). */
        Town ruled(int[] neighbours, String governor, int militaryId, String militaryName) {
            this.neighbours = neighbours;
            this.governor = governor;
            this.militaryId = militaryId;
            this.militaryName = militaryName;
            return this;
        }

        Town guild(int id, String name) {
            guildId = id;
            guildName = name;
            return this;
        }

        Town research(int id, String name) {
            researchId = id;
            researchName = name;
            return this;
        }

        Town sells(int type, boolean specialty) {
            Goods g = new Goods();
            g.type = type;
            g.label = GOODS[type];
            g.price = specialty ? GOODS_PRICE[type] * 7 / 10 : GOODS_PRICE[type];
            g.specialty = specialty;
            goods.add(g);
            return this;
        }

        public Goods goods(int type) {
            for (Goods g : goods) {
                if (g.type == type) {
                    return g;
                }
            }
            return null;
        }
    }

    static final Map<Integer, Town> towns = new LinkedHashMap<Integer, Town>();

    static {
        add(new Town(1, "泉州", 0, 0, 0)).ruled(new int[] {2, 3}, "蒲寿庚", 1, "泉州水师").guild(1, "泉州商会")
                .research(1, "格物院").sells(0, true).sells(1, true).sells(2, false).sells(4, false).sells(11, false);
        add(new Town(2, "马六甲", 1, 14, 1)).ruled(new int[] {1, 3}, "拜里米苏拉", 2, "海峡船帮").sells(3, true)
                .sells(5, false).sells(2, false).sells(0, false);
        town(2).phase = 1;
        add(new Town(3, "卡利卡特", 2, 1, 2)).ruled(new int[] {2, 4}, "扎莫林", 3, "马拉巴尔卫队").guild(2, "胡椒商会")
                .sells(5, true).sells(4, true).sells(6, false).sells(7, false);
        add(new Town(4, "伊斯坦布尔", 7, 2, 3)).ruled(new int[] {3, 5}, "苏莱曼", 4, "近卫军").research(2, "智慧宫")
                .sells(9, true).sells(7, false).sells(3, false).sells(1, false);
        add(new Town(5, "里斯本", 6, 4, 7)).ruled(new int[] {4}, "恩里克", 5, "里斯本舰队").guild(3, "航海商会")
                .sells(8, true).sells(10, false).sells(11, true).sells(9, false);
    }

    private static Town add(Town t) {
        towns.put(t.id, t);
        return t;
    }

    /** The city with this port id, or null. */
    public static Town town(int id) {
        return towns.get(id);
    }

    static void register() {
        GameServer.on(123, City::enter);
        GameServer.on(100, City::chat);
    }

    /** 123 + byte port: the role is in that city now, at full life; 126 and 11 follow the reply. */
    public static void enter(GameServer.Session s, GameServer.Req in) throws IOException {
        int port = in.b();
        World.Role r = s.role;
        if (r == null) {
            s.reply(new GameServer.Packet(123).b(1));
            return;
        }
        Town t = town(port);
        if (t == null) {
            t = town(r.port) != null ? town(r.port) : town(1);
        }
        r.port = t.id;
        r.atSea = 0;
        r.hp = r.maxHp;
        GameServer.Packet p = new GameServer.Packet(123).b(0).utf(t.name).b(t.region).b(t.phase)
                .b(1 + t.neighbours.length).vi(Home.giverId(t.id)).utf(t.name);
        for (int n : t.neighbours) {
            p.vi(n).utf(town(n).name);
        }
        s.reply(p.blob(mapPng(t)).blob(backgroundPng(t)).b(t.language));
        s.push(cityRecord(t, r));
        s.push(market(t));
    }

    /** 126: the city's levels, funds, prices, country and organisations, then the role's level-up flag and spouse. */
    public static GameServer.Packet cityRecord(Town t, World.Role r) {
        return new GameServer.Packet(126).b(0).b(t.commerceLevel).b(t.militaryLevel).vi(t.commerceFund)
                .vi(t.militaryFund).vi(t.priceIndex).b(t.taxRate).b(t.country).b(0).utf(t.governor).b(t.militaryId)
                .utf(t.militaryName).b(t.guildId).utf(t.guildName).b(t.researchId).utf(t.researchName)
                .b(Profile.levelUpReady(r) ? 1 : 0).vi(r.spouseId);
    }

    /** 11: the market's buy list; a specialty row is flagged 1. */
    public static GameServer.Packet market(Town t) {
        GameServer.Packet p = new GameServer.Packet(11).b(t.goods.size());
        for (Goods g : t.goods) {
            p.b(g.type).utf(g.label).vi(g.price).b(g.specialty ? 1 : 0);
        }
        return p;
    }

    /** 100 + UTF target ("" = everyone) + UTF text: one byte back, the line to the players as 101. */
    public static void chat(GameServer.Session s, GameServer.Req in) throws IOException {
        String target = in.utf();
        String text = in.utf();
        s.reply(new GameServer.Packet(100).b(0));
        if (s.role == null) {
            return;
        }
        if (target.length() == 0) {
            for (GameServer.Session o : GameServer.sessions.values()) {
                if (o.role != null) {
                    say(o, s.role.name + "：" + text, 0);
                }
            }
            return;
        }
        World.Role to = null;
        for (World.Role r : World.roles.values()) {
            // the form capitalises the name it sends
            if (r.name.equalsIgnoreCase(target)) {
                to = r;
            }
        }
        GameServer.Session other = to == null ? null : GameServer.sessionOf(to);
        if (other == null) {
            say(s, "[" + target + "]不在线", 1);
            return;
        }
        say(other, s.role.name + "对你说：" + text, 2);
        if (other != s) {
            say(s, "你对" + to.name + "说：" + text, 2);
        }
    }

    /**
     * Queues one chat line (101) for a session. The client replaces a waiting batch with the next 101 it reads, so
     * lines for one response go into one 101 (at most 14).
     */
    public static void say(GameServer.Session s, String text, int kind) {
        List<String> texts = new ArrayList<String>();
        List<Integer> kinds = new ArrayList<Integer>();
        int at = -1;
        for (int i = 0; i < s.outbox.size(); i++) {
            byte[] b = s.outbox.get(i);
            if (b[0] == 0 && b[1] == 101) {
                at = i;
                try {
                    GameServer.Req old = new GameServer.Req(101, b);
                    for (int n = old.b(), k = 0; k < n; k++) {
                        texts.add(old.utf());
                        kinds.add(old.b());
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        texts.add(text);
        kinds.add(kind);
        while (texts.size() > 14) {
            texts.remove(0);
            kinds.remove(0);
        }
        GameServer.Packet p = new GameServer.Packet(101).b(texts.size());
        for (int i = 0; i < texts.size(); i++) {
            p.utf(texts.get(i)).b(kinds.get(i));
        }
        if (at >= 0) {
            s.outbox.set(at, p.bytes());
        } else {
            s.push(p);
        }
    }

    /** The city's ground strip, drawn above the bottom frame across the screen. */
    static byte[] mapPng(Town t) throws IOException {
        if (t.mapPng == null) {
            t.mapPng = png(176, 40, new Color(0x4a7a3a + t.region * 0x0a0a00));
        }
        return t.mapPng;
    }

    /** The city's buildings, drawn at the bottom right. */
    static byte[] backgroundPng(Town t) throws IOException {
        if (t.backgroundPng == null) {
            t.backgroundPng = png(96, 100, new Color(0x8a6a4a + t.id * 0x080808));
        }
        return t.backgroundPng;
    }

    private static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
