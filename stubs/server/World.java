// Part of the game-server stand-in (see GameServer): the in-memory world that requests change and replies are
// computed from: accounts, their roles, and each role's record (op 6), bag items (op 7), cargo (op 4) and ship (op 10).
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class World {
    /** The client version the server calls current; another version gets the update prompt. */
    public static String latestVersion = "v1121.1.5.6";

    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final Map<Integer, Role> roles = new HashMap<Integer, Role>();
    private static int nextUserNo = 10001;
    private static int nextRoleId = 1001;
    private static int nextItemId = 1;

    public static class Account {
        public final String user;
        public final String password;
        public final int userNo;
        public final List<Role> roles = new ArrayList<Role>();

        Account(String user, String password) {
            this.user = user;
            this.password = password;
            this.userNo = nextUserNo++;
        }
    }

    public static class Item {
        public int id;
        public String name;
        public int kind;
        public int storage;
        public int price;

        public Item(String name, int kind, int storage, int price) {
            this.id = nextItemId++;
            this.name = name;
            this.kind = kind;
            this.storage = storage;
            this.price = price;
        }
    }

    public static class Cargo {
        public int type;
        public String label;
        public int tier;
        public int quantity;
        public int price;
    }

    public static class Ship {
        public int id;
        public int newFlag;
        public int sprite;
        public String name;
        public String special = "无";
        public int speed = 2;
        public int gunSlots = 2;
        public int gunners = 2;
        public int capacity = 100;
        public int minCrew = 5;
        public int value = 5000;
        /** Port id where a stored (deposited) ship lies. */
        public int storedAt;

        public Ship(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A role; the fields follow the op-6 record in its wire order. */
    public static class Role {
        public final int id;
        public final Account account;
        public String name;
        public int gold = 20000;
        public int race;
        public int country;
        public int job;
        public int gender;
        public int level = 1;
        public int title;
        public int homeCity = 1;
        public String birthplace = "";
        public int homeCell;
        public int homeSlots = 20;
        public int orgType;
        public int orgId;
        public String orgName = "";
        public byte[] languages = new byte[9];
        public int spouseId;
        public String spouseName = "";
        public int spouseHomeCity;
        public byte[] attributes = {10, 10, 10, 10, 10, 10};
        public int hp = 100;
        public int maxHp = 100;
        public int exp;
        public byte[] specialties = new byte[33];
        public byte[] skills = new byte[19];
        public int taskStatus;
        public String taskText = "";
        public int lastKey;
        public int atSea;
        public int cell;
        public int port = 1;
        public int x;
        public int y;
        public int upkeep;
        public int sailors = 10;
        public int supplies = 20;
        public final List<Integer> cannons = new ArrayList<Integer>();
        public final List<Item> items = new ArrayList<Item>();
        public final List<Cargo> cargo = new ArrayList<Cargo>();
        public Ship ship;
        /** Own ships deposited in ports (not the one in use). */
        public final List<Ship> storedShips = new ArrayList<Ship>();
        /** Texts of what the role has discovered. */
        public final List<String> discoveries = new ArrayList<String>();
        /** Items mailed to this role and not yet taken or refused. */
        public final List<Parcel> parcels = new ArrayList<Parcel>();

        Role(int id, Account account) {
            this.id = id;
            this.account = account;
        }

        public GameServer.Packet record() {
            return new GameServer.Packet(6).utf(name).vi(gold).b(race).b(country).b(job).b(gender).b(level).b(title)
                    .b(homeCity).utf(birthplace).vi(homeCell).vi(homeSlots).b(orgType).b(orgId).utf(orgName)
                    .raw(languages).vi(spouseId).utf(spouseName).b(spouseHomeCity).raw(attributes).vi(hp).vi(maxHp)
                    .vi(exp).raw(specialties).raw(skills).vi(taskStatus).utf(taskText).b(lastKey).b(atSea).vi(cell)
                    .b(port).vi(x).vi(y).b(upkeep).vi(sailors).vi(supplies).b(cannons.size()).ints(cannons);
        }

        public GameServer.Packet itemList() {
            GameServer.Packet p = new GameServer.Packet(7).b(items.size());
            for (Item i : items) {
                p.vi(i.id).utf(i.name).b(i.kind).b(i.storage).vi(i.price);
            }
            return p;
        }

        public GameServer.Packet cargoList() {
            GameServer.Packet p = new GameServer.Packet(4).b(cargo.size());
            for (Cargo c : cargo) {
                p.b(c.type).utf(c.label).b(c.tier).vi(c.quantity).vi(c.price);
            }
            return p;
        }

        /** Op 10, the ship in use; capacity carries the hold capacity, minCrew the minimum crew. */
        public GameServer.Packet shipRecord() {
            return new GameServer.Packet(10).vi(ship.id).b(ship.newFlag).b(ship.sprite).utf(ship.name).utf(ship.special)
                    .b(ship.speed).b(ship.gunSlots).b(ship.gunners).vi(ship.capacity).vi(ship.minCrew).vi(ship.value);
        }

        /** Hold space used by cargo, sailors and supplies. */
        public int holdUsed() {
            int sum = sailors + supplies;
            for (Cargo c : cargo) {
                sum += c.quantity;
            }
            return sum;
        }

        public Item item(int itemId) {
            for (Item i : items) {
                if (i.id == itemId) {
                    return i;
                }
            }
            return null;
        }

        /** The bag holds BAG_SIZE items (equipped or carried; consigned, mailed and gone ones do not count). */
        public boolean bagFull() {
            int n = 0;
            for (Item i : items) {
                if (i.storage < 2) {
                    n++;
                }
            }
            return n >= BAG_SIZE;
        }
    }

    public static final int BAG_SIZE = 20;

    /** An item mailed (59) by sender; its id is the item's; the receiver pays fee to take it. */
    public static class Parcel {
        public Role sender;
        public Item item;
        public int fee;
    }

    public static Account account(String user) {
        return accounts.get(user);
    }

    public static Account register(String user, String password) {
        Account a = new Account(user, password);
        accounts.put(user, a);
        return a;
    }

    public static Role role(int id) {
        return roles.get(id);
    }

    public static Role roleNamed(String name) {
        for (Role r : roles.values()) {
            if (r.name.equalsIgnoreCase(name)) {
                return r;
            }
        }
        return null;
    }

    /** A new role in the city of port 1, with a small ship. */
    public static Role createRole(Account a, String name, int job, int race, int gender) {
        Role r = new Role(nextRoleId++, a);
        r.name = name;
        r.job = job;
        r.race = race;
        r.gender = gender;
        r.ship = new Ship(1, "小帆船");
        r.items.add(new Item("铁炮", 1, 1, 800));
        r.items.add(new Item("伤药", 8, 1, 100));
        a.roles.add(r);
        roles.put(r.id, r);
        return r;
    }

    public static void deleteRole(Role r) {
        r.account.roles.remove(r);
        roles.remove(r.id);
    }

    public static int newItemId() {
        return nextItemId++;
    }
}
