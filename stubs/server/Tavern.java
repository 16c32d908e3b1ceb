// Part of the game-server stand-in (see GameServer): the tavern's post office (酒馆, MessageBoxCanvas): the message
// board, each role's mailbox, remittances, parcels and marriage proposals, and the quest info. What one role sends
// lands in the other role's lists, so that it can read and answer it. Parcels are mailed from the bag (op 59, in
// Profile) into World.Role.parcels; they are listed (53) and taken or refused (60) here.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

class Tavern {
    static final int PROPOSAL_FEE = 100000;
    /** Mails a role may send within MAIL_WINDOW ms before 55 answers 35 (too frequent). */
    static final int MAIL_BURST = 5;
    static final long MAIL_WINDOW = 60000L;

    /** A board post (54/57). */
    static class Post {
        final String author;
        final String title;
        final String body;

        Post(String author, String title, String body) {
            this.author = author;
            this.title = title;
            this.body = body;
        }
    }

    /** A mail (51/55/56). */
    static class Mail {
        final int id = World.newItemId();
        final String sender;
        final String subject;
        final String body;

        Mail(String sender, String subject, String body) {
            this.sender = sender;
            this.subject = subject;
            this.body = body;
        }
    }

    /**
     * A remittance (52) or a proposal (106), which op 60 accepts or refuses. Ids come from the item counter, so that
     * they never equal a parcel's id (the mailed item's id), which op 60 names the same way.
     */
    static class Entry {
        final int id = World.newItemId();
        final World.Role from;
        final World.Role to;
        int amount;

        Entry(World.Role from, World.Role to) {
            this.from = from;
            this.to = to;
        }
    }

    /** The board, newest first. */
    static final List<Post> board = new ArrayList<Post>();
    static final Map<Integer, List<Mail>> mailboxes = new HashMap<Integer, List<Mail>>();
    static final List<Entry> remittances = new ArrayList<Entry>();
    static final List<Entry> proposals = new ArrayList<Entry>();
    static final Map<Integer, List<Long>> mailTimes = new HashMap<Integer, List<Long>>();

    static void register() {
        GameServer.on(54, Tavern::boardList);
        GameServer.on(57, Tavern::post);
        GameServer.on(51, Tavern::inbox);
        GameServer.on(55, Tavern::mail);
        GameServer.on(56, Tavern::deleteMail);
        GameServer.on(52, (s, in) -> entryList(s, in, remittances));
        GameServer.on(53, Tavern::parcelList);
        GameServer.on(106, (s, in) -> entryList(s, in, proposals));
        GameServer.on(58, Tavern::sendMoney);
        GameServer.on(50, Tavern::propose);
        GameServer.on(60, Tavern::answer);
        GameServer.on(69, Tavern::questInfo);
    }

    /** The role of that name; the client capitalizes the names it sends, so case does not count. */
    static World.Role named(String name) {
        for (World.Role r : World.roles.values()) {
            if (r.name.equalsIgnoreCase(name.trim())) {
                return r;
            }
        }
        return null;
    }

    static List<Mail> mailbox(World.Role r) {
        List<Mail> box = mailboxes.get(r.id);
        if (box == null) {
            box = new ArrayList<Mail>();
            mailboxes.put(r.id, box);
        }
        return box;
    }

    /** The entries of a list addressed to a role. */
    static List<Entry> of(List<Entry> list, World.Role r) {
        List<Entry> mine = new ArrayList<Entry>();
        for (Entry e : list) {
            if (e.to == r) {
                mine.add(e);
            }
        }
        return mine;
    }

    /** For a list with rows: byte n and the n rows of that page as row writes them (Market's paging). */
    static <T> void page(GameServer.Packet p, List<T> list, int page, BiConsumer<GameServer.Packet, T> row) {
        if (!list.isEmpty()) {
            List<T> rows = Market.rowsOf(list, page);
            p.b(rows.size());
            for (T t : rows) {
                row.accept(p, t);
            }
        }
    }

    /** 54 [page]: VI total; if >0 byte n, n × (author, title, body, extra, byte kind). */
    private static void boardList(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        GameServer.Packet p = new GameServer.Packet(54).vi(board.size());
        page(p, board, page, (q, post) -> q.utf(post.author).utf(post.title).utf(post.body).utf("").b(0));
        s.reply(p);
    }

    /** 57 [subject, body]. */
    private static void post(GameServer.Session s, GameServer.Req in) throws IOException {
        String title = in.utf().trim();
        String body = in.utf().trim();
        if (s.role == null || title.length() == 0 || body.length() == 0) {
            s.reply(new GameServer.Packet(57).b(1));
            return;
        }
        board.add(0, new Post(s.role.name, title, body));
        s.reply(new GameServer.Packet(57).b(0));
    }

    /** 51 [page]: byte total; if >0 byte n, n × (VI id, sender, subject, body, extra, byte flag, byte kind). */
    private static void inbox(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        List<Mail> box = mailbox(s.role);
        GameServer.Packet p = new GameServer.Packet(51).b(box.size());
        page(p, box, page, (q, m) -> q.vi(m.id).utf(m.sender).utf(m.subject).utf(m.body).utf("").b(0).b(0));
        s.reply(p);
    }

    /** 55 [recipient, subject, body]: 0 sent, 35 too frequent, 1 no such role or empty. */
    private static void mail(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role to = named(in.utf());
        String subject = in.utf().trim();
        String body = in.utf().trim();
        if (to == null || subject.length() == 0 || body.length() == 0) {
            s.reply(new GameServer.Packet(55).b(1));
            return;
        }
        List<Long> times = mailTimes.get(s.role.id);
        if (times == null) {
            times = new ArrayList<Long>();
            mailTimes.put(s.role.id, times);
        }
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.get(0) > MAIL_WINDOW) {
            times.remove(0);
        }
        if (times.size() >= MAIL_BURST) {
            s.reply(new GameServer.Packet(55).b(35));
            return;
        }
        times.add(now);
        mailbox(to).add(0, new Mail(s.role.name, subject, body));
        s.reply(new GameServer.Packet(55).b(0));
    }

    /** 56 [byte 1, VI mailId]: deletes a mail of one's own inbox. */
    private static void deleteMail(GameServer.Session s, GameServer.Req in) throws IOException {
        in.b();
        int id = in.vi();
        List<Mail> box = mailbox(s.role);
        for (Mail m : box) {
            if (m.id == id) {
                box.remove(m);
                s.reply(new GameServer.Packet(56).b(0));
                return;
            }
        }
        s.reply(new GameServer.Packet(56).b(1));
    }

    /**
     * 52 / 106 [page]: byte total; if >0 byte n, then per row: remittance (VI id, sender, extra, VI amount) or
     * proposal (VI id, proposer, VI proposer id, extra).
     */
    private static void entryList(GameServer.Session s, GameServer.Req in, List<Entry> list) throws IOException {
        int page = in.b();
        List<Entry> mine = of(list, s.role);
        GameServer.Packet p = new GameServer.Packet(in.op).b(mine.size());
        page(p, mine, page, (q, e) -> {
            q.vi(e.id).utf(e.from.name);
            if (list == remittances) {
                q.utf("").vi(e.amount);
            } else {
                q.vi(e.from.id).utf("");
            }
        });
        s.reply(p);
    }

    /** 58 [recipient, VI amount]: the gold leaves at once and waits in the recipient's remittances. */
    private static void sendMoney(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role to = named(in.utf());
        int amount = in.vi();
        if (to == null || to == s.role || amount <= 0 || amount > s.role.gold) {
            s.reply(new GameServer.Packet(58).b(1));
            return;
        }
        s.role.gold -= amount;
        Entry e = new Entry(s.role, to);
        e.amount = amount;
        remittances.add(e);
        s.reply(new GameServer.Packet(58).b(0));
    }

    /** 53 [page]: byte total; if >0 byte n, n × (VI id = the item's, sender, extra, item name, VI fee). */
    private static void parcelList(GameServer.Session s, GameServer.Req in) throws IOException {
        int page = in.b();
        List<World.Parcel> mine = s.role.parcels;
        GameServer.Packet p = new GameServer.Packet(53).b(mine.size());
        page(p, mine, page, (q, e) -> q.vi(e.item.id).utf(e.sender.name).utf("").utf(e.item.name).vi(e.fee));
        s.reply(p);
    }

    /** 50 [recipient]: 0 sent, 6 no money, 7 no such role, 38 oneself, 39 either is married, 40 same sex. */
    private static void propose(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role to = named(in.utf());
        int result;
        if (to == null) {
            result = 7;
        } else if (to == s.role) {
            result = 38;
        } else if (to.spouseId != 0 || s.role.spouseId != 0) {
            result = 39;
        } else if (to.gender == s.role.gender) {
            result = 40;
        } else if (s.role.gold < PROPOSAL_FEE) {
            result = 6;
        } else {
            result = 0;
            s.role.gold -= PROPOSAL_FEE;
            proposals.add(new Entry(s.role, to));
        }
        s.reply(new GameServer.Packet(50).b(result));
    }

    /** 60 [VI entryId, byte action 0 accept / 1 refuse]: 0 done; parcel 6 no money, 34 bag full; proposal 39. */
    private static void answer(GameServer.Session s, GameServer.Req in) throws IOException {
        int id = in.vi();
        boolean accept = in.b() == 0;
        World.Role me = s.role;
        Entry e = find(id, me);
        World.Parcel parcel = parcel(id, me);
        int result = 1;
        if (parcel != null) {
            World.Role from = parcel.sender;
            if (!accept) {
                me.parcels.remove(parcel);
                parcel.item.storage = 1;
                tell(from, from.itemList());
                result = 0;
            } else if (me.gold < parcel.fee) {
                result = 6;
            } else if (me.bagFull()) {
                result = 34;
            } else {
                me.parcels.remove(parcel);
                me.gold -= parcel.fee;
                from.gold += parcel.fee;
                from.items.remove(parcel.item);
                parcel.item.storage = 1;
                me.items.add(parcel.item);
                s.push(me.itemList());
                tell(from, from.record());
                tell(from, from.itemList());
                result = 0;
            }
        } else if (e != null && remittances.contains(e)) {
            remittances.remove(e);
            if (accept) {
                me.gold += e.amount;
            } else {
                e.from.gold += e.amount;
                tell(e.from, e.from.record());
            }
            result = 0;
        } else if (e != null) {
            if (!accept) {
                proposals.remove(e);
                result = 0;
            } else if (me.spouseId != 0 || e.from.spouseId != 0) {
                result = 39;
            } else {
                proposals.remove(e);
                marry(me, e.from);
                result = 0;
            }
        }
        s.reply(new GameServer.Packet(60).b(result));
    }

    static Entry find(int id, World.Role to) {
        for (List<Entry> list : java.util.Arrays.asList(remittances, proposals)) {
            for (Entry e : list) {
                if (e.id == id && e.to == to) {
                    return e;
                }
            }
        }
        return null;
    }

    static World.Parcel parcel(int id, World.Role to) {
        for (World.Parcel p : to.parcels) {
            if (p.item.id == id) {
                return p;
            }
        }
        return null;
    }

    /** Both roles are married; the proposer, if playing, gets its record again (spouse id, op 6). */
    static void marry(World.Role a, World.Role b) {
        a.spouseId = b.id;
        a.spouseName = b.name;
        a.spouseHomeCity = b.homeCity;
        b.spouseId = a.id;
        b.spouseName = a.name;
        b.spouseHomeCity = a.homeCity;
        tell(b, b.record());
    }

    /** Queues a push for a role that is playing now (its next response carries it). */
    static void tell(World.Role r, GameServer.Packet p) {
        GameServer.Session other = GameServer.sessionOf(r);
        if (other != null) {
            other.push(p);
        }
    }

    /** 69: the text of the role's task. */
    private static void questInfo(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = s.role;
        s.reply(new GameServer.Packet(69).utf(r.taskStatus > 0 ? r.taskText : "你目前没有任务"));
    }
}
