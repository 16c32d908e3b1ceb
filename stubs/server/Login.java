// Part of the game-server stand-in (see GameServer): the login-layer requests (accounts, servers, roles) and the
// requests that end a session or keep it alive.
package server;

import java.io.IOException;

class Login {
    static final String[] SERVER_NAMES = {"一区", "二区"};

    static void register() {
        GameServer.on(160, Login::login);
        GameServer.on(161, (s, in) -> s.reply(new GameServer.Packet(161).b(0).b(in.b())));
        GameServer.on(162, (s, in) -> s.reply(new GameServer.Packet(162)));
        GameServer.on(15, Login::roleList);
        GameServer.on(111, Login::createRole);
        GameServer.on(112, Login::deleteRole);
        GameServer.on(2, Login::enter);
        GameServer.on(110, (s, in) -> { });
        GameServer.on(91, (s, in) -> s.reply(new GameServer.Packet(91)));
        GameServer.on(90, Login::leave);
        GameServer.on(99, (s, in) -> { });
    }

    private static void login(GameServer.Session s, GameServer.Req in) throws IOException {
        String user = in.utf();
        String password = in.utf();
        String version = in.utf();
        World.Account a = World.account(user);
        if (a == null) {
            a = World.register(user, password);
        } else if (!a.password.equals(password)) {
            s.reply(new GameServer.Packet(160).b(2));
            return;
        }
        GameServer.Session next = GameServer.newSession(a);
        s.next = next;
        GameServer.Packet p = new GameServer.Packet(160).b(0).utf(next.id).b(World.latestVersion.equals(version) ? 0 : 1)
                .pi(a.userNo).b(SERVER_NAMES.length);
        for (String name : SERVER_NAMES) {
            p.utf(name).utf("127.0.0.1:" + GameServer.port);
        }
        next.reply(p);
    }

    private static void roleList(GameServer.Session s, GameServer.Req in) {
        GameServer.Packet p = new GameServer.Packet(15).b(0).b(s.account.roles.size());
        for (World.Role r : s.account.roles) {
            p.pi(r.id).utf(r.name).b(r.job).b(r.level);
        }
        s.reply(p);
    }

    private static void createRole(GameServer.Session s, GameServer.Req in) throws IOException {
        int job = in.b();
        int race = in.b();
        int gender = in.b();
        String name = in.utf().trim();
        if (name.length() == 0 || World.roleNamed(name) != null) {
            s.reply(new GameServer.Packet(111).b(1).utf("角色名已被使用"));
            return;
        }
        World.Role r = World.createRole(s.account, name, job, race, gender);
        s.reply(new GameServer.Packet(111).b(0).pi(r.id));
    }

    private static void deleteRole(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = World.role(in.pi());
        if (r == null || r.account != s.account) {
            s.reply(new GameServer.Packet(112).b(1).utf("角色不存在"));
            return;
        }
        World.deleteRole(r);
        s.reply(new GameServer.Packet(112).b(0));
    }

    private static void enter(GameServer.Session s, GameServer.Req in) throws IOException {
        World.Role r = World.role(in.pi());
        if (r == null || r.account != s.account) {
            s.reply(new GameServer.Packet(2).b(1).utf("角色不存在"));
            return;
        }
        s.role = r;
        s.reply(r.record());
        s.reply(r.itemList());
        s.reply(r.cargoList());
        s.reply(r.shipRecord());
        s.reply(new GameServer.Packet(109).b(1).b(1).utf(r.taskText));
        s.reply(new GameServer.Packet(9).b(0).raw(r.attributes));
        s.reply(new GameServer.Packet(2).b(0));
    }

    /** 90: the client leaves the game; its place is saved. */
    private static void leave(GameServer.Session s, GameServer.Req in) throws IOException {
        if (s.role != null && in.available() >= 15) {
            s.role.cell = in.vi();
            s.role.x = in.vi();
            s.role.y = in.vi();
        }
        s.role = null;
        s.reply(new GameServer.Packet(90));
    }
}
