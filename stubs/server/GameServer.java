// Stand-in for the game server, which is not rebuilt here: a small HTTP server on a loopback port (the JDK's own
// com.sun.net.httpserver) that speaks the client's envelope and answers from an in-memory world (World) that the
// requests change. Each area of the game registers its requests from its own file (Login, City, ...).
// Usage: java -cp target/classes server.GameServer PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    /** One request opcode's handler; it answers through s.reply / s.push. */
    public interface Handler {
        void handle(Session s, Req in) throws IOException;
    }

    static final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    static final Map<String, Session> sessions = new HashMap<String, Session>();
    static final Object lock = new Object();
    private static boolean registered;
    private static int nextSession = 1;

    /** The port the server listens on; the server list of 160 names it. */
    static int port;
    private final HttpServer http;

    public static void on(int op, Handler h) {
        handlers.put(op, h);
    }

    private static void registerAll() {
        if (registered) {
            return;
        }
        registered = true;
        Login.register();
        City.register();
        CityCentre.register();
        Market.register();
        Tavern.register();
        Dock.register();
        Home.register();
        Profile.register();
        Sea.register();
    }

    private GameServer(HttpServer http) {
        this.http = http;
    }

    public static GameServer start(int port) throws IOException {
        synchronized (lock) {
            registerAll();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", GameServer::exchange);
        http.start();
        GameServer.port = http.getAddress().getPort();
        return new GameServer(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    /** A new session for a logged-in account. */
    static Session newSession(World.Account account) {
        Session s = new Session("S" + (nextSession++));
        s.account = account;
        sessions.put(s.id, s);
        return s;
    }

    /** The session that plays a role now, or null. */
    static Session sessionOf(World.Role role) {
        for (Session s : sessions.values()) {
            if (s.role == role) {
                return s;
            }
        }
        return null;
    }

    private static void exchange(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            answer = answer(readAll(ex.getRequestBody()));
        } catch (IOException e) {
            answer = new byte[] {0};
        }
        ex.sendResponseHeaders(200, answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    static byte[] answer(byte[] body) throws IOException {
        synchronized (lock) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            String sid = in.readUTF();
            Session s = sessions.get(sid);
            if (s == null) {
                s = new Session(sid);
                if (!"sid".equals(sid)) {
                    // a session the server no longer knows
                    s.push(new Packet(122));
                    return s.drain();
                }
            }
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                byte[] payload = new byte[Req.readVarInt(in)];
                in.readFully(payload);
                int op = ((payload[0] & 0x7F) << 7) | (payload[1] & 0x7F);
                Handler h = handlers.get(op);
                if (h != null) {
                    h.handle(s, new Req(op, payload));
                }
                if (s.next != null) {
                    // 160 opened a new session: its replies go out in this response
                    s.next.outbox.addAll(0, s.outbox);
                    s = s.next;
                }
            }
            return s.drain();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0;) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** A client's session: the account, the role it plays and the packets waiting for its next request. */
    public static class Session {
        public final String id;
        public World.Account account;
        public World.Role role;
        final List<byte[]> outbox = new ArrayList<byte[]>();
        Session next;

        Session(String id) {
            this.id = id;
        }

        /** Queues a packet for this client (a reply or a push). */
        public void reply(Packet p) {
            outbox.add(p.bytes());
        }

        public void push(Packet p) {
            reply(p);
        }

        /** At most 10 packets per response; the rest wait for the next request. */
        byte[] drain() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            int count = Math.min(10, outbox.size());
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                byte[] p = outbox.remove(0);
                Packet.writeVarInt(out, p.length);
                out.write(p);
            }
            return buf.toByteArray();
        }
    }

    /** Reads a request's body after its opcode. */
    public static class Req extends DataInputStream {
        public final int op;

        Req(int op, byte[] payload) {
            super(new ByteArrayInputStream(payload, 2, payload.length - 2));
            this.op = op;
        }

        public int b() throws IOException {
            return readByte();
        }

        /** VarIntCodec int (game layer). */
        public int vi() throws IOException {
            return readVarInt(this);
        }

        /** PacketCodec int (login layer). */
        public int pi() throws IOException {
            return (readByte() & 0x7F) << 21 | (readByte() & 0x7F) << 14 | (readByte() & 0x7F) << 7 | (readByte() & 0x7F);
        }

        public String utf() throws IOException {
            return readUTF();
        }

        public byte[] raw(int n) throws IOException {
            byte[] b = new byte[n];
            readFully(b);
            return b;
        }

        static int readVarInt(DataInputStream in) throws IOException {
            return (in.readByte() & 0xF) << 28 | (in.readByte() & 0x7F) << 21 | (in.readByte() & 0x7F) << 14
                    | (in.readByte() & 0x7F) << 7 | (in.readByte() & 0x7F);
        }
    }

    /** Writes one reply or push: the opcode as a short, then the body. */
    public static class Packet {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buf);

        public Packet(int op) {
            try {
                out.writeShort(op);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public Packet b(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Packet vi(int v) {
            try {
                writeVarInt(out, v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** PacketCodec int (login layer). */
        public Packet pi(int v) {
            return b((v >> 21) & 0x7F).b((v >> 14) & 0x7F).b((v >> 7) & 0x7F).b(v & 0x7F);
        }

        public Packet utf(String v) {
            try {
                out.writeUTF(v == null ? "" : v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Packet raw(byte[] v) {
            try {
                out.write(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** VI length, then the bytes. */
        public Packet blob(byte[] v) {
            return vi(v.length).raw(v);
        }

        public Packet ints(List<Integer> v) {
            for (int i : v) {
                vi(i);
            }
            return this;
        }

        public byte[] bytes() {
            return buf.toByteArray();
        }

        static void writeVarInt(DataOutputStream out, int v) throws IOException {
            out.writeByte((v >> 28) & 0xF);
            out.writeByte((v >> 21) & 0x7F);
            out.writeByte((v >> 14) & 0x7F);
            out.writeByte((v >> 7) & 0x7F);
            out.writeByte(v & 0x7F);
        }
    }
}
