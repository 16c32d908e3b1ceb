/*
 * Decodes each incoming server packet by its leading short opcode. The result is either stored in
 * shared static GameData fields or forwarded to a scene. dispatch counts the packet and opens a
 * data stream over its bytes. It then calls a private reader, which must read the fields in
 * exactly the order the server writes them, or hands the opcode and stream to GameScreen's overlay
 * or current scene. send only queues outgoing bytes on the ServerConnector singleton, and replies
 * arrive later through dispatch. Read errors are printed, and any data already stored stays in
 * place.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PacketDispatcher {

    public static int packetCount = 0;
    private static ServerConnector connector = ServerConnector.getInstance();
    public static String state = "start";

    public static final void dispatch(byte[] packetData) {
        // The counter goes up for every packet, including packets whose decoding later fails.
        packetCount++;
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(packetData));
        try {
            // The first two bytes are a big-endian opcode, which leaves the stream positioned at
            // the payload for whichever handler is chosen.
            short opCode = in.readShort();
            switch (opCode) {
                // Opcode 101 goes to the overlay scene instead of the current scene.
                case 101:
                    GameScreen.overlayScene.onPacket(opCode, in);
                    break;
                case 122:
                    // Opcode 122 ends the session: the connection is marked closed and a message
                    // is set before the return to login.
                    GameScreen.connected = false;
                    UiHelper.setMessage("服务器连接已断，请您重新登陆");
                    GameScreen.returnToLogin(false);
                    break;
                case 9:
                    readPlayerBytes(in);
                    break;
                case 100:
                    readReserved(in);
                    break;
                case 4:
                    readConfigEntries(in);
                    break;
                case 7:
                    readTargets(in);
                    break;
                case 6:
                    readRoleInfo(in);
                    break;
                case 10:
                    readShipInfo(in);
                    break;
                case 109:
                    readPlayerNames(in);
                    break;
                default:
                    // Any opcode not listed is passed to the current scene with the stream still
                    // at its payload.
                    GameScreen.getScene().onPacket(opCode, in);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the request bytes on the connector. Replies come back later through dispatch.
     */
    public static final void send(byte[] request) {
        connector.enqueueRequest(request);
    }

    /**
     * Reads a signed byte count, then that many five-field rows into a new GameData.cargo array. A
     * count of 0 gives an empty array. A negative count throws before the assignment, so cargo
     * keeps its old array.
     */
    private static void readConfigEntries(DataInputStream in) {
        try {
            byte rows = in.readByte();
            GameData.cargo = new BuildingSlot[rows];
            for (byte _i = 0; _i < rows; _i++) {
                // read row data
                GameData.cargo[_i] = new BuildingSlot();

                GameData.cargo[_i].type = in.readByte();

                GameData.cargo[_i].label = in.readUTF();

                GameData.cargo[_i].tier = in.readByte();

                // Quantity and price are read through VarIntCodec, not as fixed four-byte ints.
                GameData.cargo[_i].quantity = VarIntCodec.readInt(in);

                GameData.cargo[_i].price = VarIntCodec.readInt(in);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readPlayerBytes(DataInputStream in) {
        try {
            // The sub-op chooses which existing array to overwrite: 0 attributes, 1 spell levels,
            // 2 skill flags. Any other value reads nothing more.
            int op = in.readByte();
            switch (op) {
                case 0:
                    in.read(GameData.gameState.attributes);
                    break;
                case 1:
                    in.read(GameData.gameState.spellLevels);
                    break;
                case 2:
                    in.read(GameData.gameState.skillFlags);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readReserved(DataInputStream in) {
        try {
            // the sub-command is read and ignored
            int op = in.readByte();
            switch (op) {
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row is a type byte plus a string. Only type 1 is kept, as the task text, so a later
     * type-1 row replaces an earlier one. Other rows are still read so the following rows stay
     * aligned.
     */
    private static void readPlayerNames(DataInputStream in) {
        try {
            byte rows = in.readByte();
            for (byte _i = 0; _i < rows; _i++) {
                // read row data
                byte type = in.readByte();
                String data = in.readUTF();
                switch (type) {
                    case 1:
                        GameData.gameState.taskText = data;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole character record field by field in a fixed order. On failure a load-failed
     * message is shown, and the fields already read keep their new values.
     */
    private static void readRoleInfo(DataInputStream in) {
        try {
            GameData.gameState.playerName = in.readUTF();

            GameData.gameState.gold = VarIntCodec.readInt(in);

            GameData.gameState.race = in.readByte();

            GameData.gameState.country = in.readByte();

            GameData.gameState.job = in.readByte();

            GameData.gameState.gender = in.readByte();

            GameData.gameState.level = in.readByte();

            GameData.gameState.title = in.readByte();

            GameData.gameState.homeCity = in.readByte();

            GameData.gameState.birthplace = in.readUTF();

            GameData.gameState.homeCell = VarIntCodec.readInt(in);

            GameData.gameState.homeSlots = VarIntCodec.readInt(in);

            GameData.gameState.orgType = in.readByte();

            GameData.gameState.orgId = in.readByte();

            GameData.gameState.orgName = in.readUTF();

            // A new nine-byte array is created on every call, so nine language bytes are expected
            // here.
            GameData.gameState.languages = new byte[9];
            in.read(GameData.gameState.languages);

            GameData.gameState.spouseId = VarIntCodec.readInt(in);

            GameData.gameState.spouseName = in.readUTF();

            GameData.gameState.spouseHomeCity = in.readByte();

            // attributes, skillFlags and spellLevels are not reallocated; the number of bytes read
            // equals their current lengths, so these arrays must exist before this packet arrives.
            for (byte i = 0; i < GameData.gameState.attributes.length; i++) {
                GameData.gameState.attributes[i] = in.readByte();
            }

            GameData.gameState.hp = VarIntCodec.readInt(in);

            GameData.gameState.maxHp = VarIntCodec.readInt(in);

            GameData.gameState.exp = VarIntCodec.readInt(in);

            for (byte i = 0; i < GameData.gameState.skillFlags.length; i++) {
                GameData.gameState.skillFlags[i] = in.readByte();
            }

            for (byte i = 0; i < GameData.gameState.spellLevels.length; i++) {
                GameData.gameState.spellLevels[i] = in.readByte();
            }

            GameData.gameState.taskStatus = VarIntCodec.readInt(in);

            GameData.gameState.taskText = in.readUTF();

            GameData.gameState.lastKey = in.readByte();

            GameData.gameState.atSea = in.readByte();

            GameData.gameState.cityId = VarIntCodec.readInt(in);

            GameData.gameState.port = in.readByte();

            GameData.gameState.posX = VarIntCodec.readInt(in);

            GameData.gameState.posY = VarIntCodec.readInt(in);

            GameData.gameState.upkeep = in.readByte();

            GameData.gameState.sailors = VarIntCodec.readInt(in);

            GameData.gameState.supplies = VarIntCodec.readInt(in);
            // A signed byte gives the cannon count, followed by that many varints; a count of 0
            // leaves an empty array.
            int idCount = in.readByte();
            GameData.gameState.cannons = new int[idCount];

            for (byte _j = 0; _j < idCount; _j++) {

                GameData.gameState.cannons[_j] = VarIntCodec.readInt(in);
            }

        } catch (Exception e) {
            UiHelper.setMessage("加载角色信息失败");
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as readConfigEntries, filling GameData.targets with id, name, kind,
     * storage and price rows.
     */
    private static void readTargets(DataInputStream in) {
        try {
            byte rows = in.readByte();
            GameData.targets = new Item[rows];
            for (int _i = 0; _i < rows; _i++) {
                // read row data
                GameData.targets[_i] = new Item();

                GameData.targets[_i].itemId = VarIntCodec.readInt(in);

                GameData.targets[_i].name = in.readUTF();

                GameData.targets[_i].kind = in.readByte();

                GameData.targets[_i].storage = in.readByte();

                GameData.targets[_i].price = VarIntCodec.readInt(in);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readShipInfo(DataInputStream in) {
        try {

            // The ship record is replaced before reading, so a read error leaves default values in
            // the unread fields.
            GameData.ship = new ItemRecord();
            GameData.ship.shipId = VarIntCodec.readInt(in);

            GameData.ship.newFlag = in.readByte();

            GameData.ship.sprite = in.readByte();

            GameData.ship.text = in.readUTF();

            GameData.ship.label = in.readUTF();

            GameData.ship.speed = in.readByte();

            GameData.ship.gunSlots = in.readByte();

            GameData.ship.gunners = in.readByte();

            GameData.ship.capacity = VarIntCodec.readInt(in);

            GameData.ship.minCrew = VarIntCodec.readInt(in);

            GameData.ship.value = VarIntCodec.readInt(in);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
