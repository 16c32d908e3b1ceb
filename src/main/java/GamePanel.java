/*
 * Hosts one of eight sub-screens at a time and handles the city-entry exchange with the server.
 * The constructor sends a type-123 request and enters a waiting state. While waiting, keys only
 * trigger refresh, paint shows a progress bar, and onTick returns to login once
 * GameData.networkTimeout passes. onPacket handles packet types 11, 123 and 126 itself and passes
 * all others to the current sub-screen; the 123 reply loads city data and two images, then
 * initLayout ends the waiting state. applyRate and adjustByBonus use taxRate and bonusPercent from
 * packet 126, and skip both for the player named in governor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主面板 - 负责在8个子面板之间切换
 */
public class GamePanel extends Screen {
    /**
     * Current sub-screen; it receives keys, paint and unhandled packets, and is replaced by
     * switchPanel.
     */
    private Screen panel;
    /**
     * True while a reply is awaited; set by the constructor through setActive and cleared by
     * initLayout.
     */
    private boolean active = false;
    private Image frameImage = UiHelper.loadImage("/cd.png");
    public Image mapImage = null;
    public Image bgImage = null;
    public Image tileImage;
    /**
     * Placeholder bounds until initLayout derives them from the sizes of the received images.
     */
    public int maxY = 10, maxX = 100, maxBottom = 10;
    public Item[] items;
    public ItemRecord[] ships;
    public BuildingSlot[] marketGoods;
    public CityInfo[] cities;
    public String cityName = "";
    public byte regionId;
    public int commerceFund;
    public byte commerceLevel;
    public int militaryFund;
    public byte militaryLevel;
    public byte language;
    /**
     * At 100, adjustByBonus changes nothing in either direction until packet 126 supplies a value.
     */
    public int bonusPercent = 100;
    public byte taxRate;
    public String specialty = "";
    public byte country;
    public byte weather;
    public String governor;
    public byte phase;
    public byte militaryId;
    public String militaryName;
    public byte guildId;
    public String guildName;
    public byte researchId;
    public String researchName;
    public boolean levelUpReady = false;
    /**
     * Start of the current wait, which onTick compares against GameData.networkTimeout.
     */
    private long activeSince = 0L;

    public GamePanel() {
        // The file name is built from UiHelper.randomInt(2).
        tileImage = UiHelper.loadImage(
                new StringBuffer().append("/t").append(UiHelper.randomInt(2)).append(".png").toString());
        GameData.loadNpcImage(3);
        panel = new MainMenuScreen(this);
        UiHelper.chooseButtonImage(1);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);
        try {
            // Request type 123; the reply with the same type is read by readCityData.
            dos.writeShort(123);
            // Only the low byte of port is sent.
            dos.writeByte((byte) GameData.gameState.port);
            System.out.println(new StringBuffer().append("city = ")
                    .append(GameData.gameState.cityId).toString());
            // The timeout in onTick counts from here, just before the request is sent.
            setActive(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buf.toByteArray());
    }

    /**
     * Needs mapImage and bgImage to be non-null, so it runs only after readCityData has loaded
     * both. Example: bgImage 59 pixels tall gives maxBottom 159 - 59 = 100.
     */
    public void initLayout() {
        maxY = 159 - mapImage.getHeight();
        maxX = GameData.screenWidth - bgImage.getWidth();
        maxBottom = 159 - bgImage.getHeight();
        setActive(false);
        // Entering a city restores full hp and marks the player as on land.
        GameData.gameState.hp = GameData.gameState.maxHp;
        GameData.onSeaMap = false;
        GameData.gameState.atSea = 0;
        GameScreen.setOverlayVisible(true);
        refresh();
    }

    public void onKey(int key) {
        // While waiting, every key is swallowed and only triggers a redraw.
        if (active) {
            refresh();
            return;
        }
        if (panel != null) {
            panel.onKey(key);
        }
    }

    public void paint(Graphics g) {
        if (panel != null) {
            if (active) {
                UiHelper.drawProgress(g);
            } else {
                panel.paint(g);
            }
            // Resets the clip so that a clip narrowed by a sub-screen cannot hide the frame;
            // anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(frameImage, 0, 155, 20);
        }
    }

    public void onTick(long time) {
        if (active) {
            // Once the wait exceeds the timeout, the player is sent back to login.
            if (System.currentTimeMillis() - activeSince > GameData.networkTimeout) {
                UiHelper.setMessage("连接服务器超时，请您重新登陆");
                GameScreen.returnToLogin(false);
            }
            refresh();
        }
    }

    public void onPacket(short type, DataInputStream stream) {
        // Types 11, 123 and 126 stop here, so sub-screens never see them.
        switch (type) {
            case 11:
                readBuildingSlots(stream);
                break;
            case 123:
                readCityData(stream);
                break;
            case 126:
                readPlayerInfo(stream);
                break;
            default:
                if (panel != null) {
                    panel.onPacket(type, stream);
                }
                break;
        }
    }

    private void readCityData(DataInputStream stream) {
        try {
            // A leading 0 is required; any other value skips the whole reply, leaving active true
            // until onTick times out.
            if (stream.readByte() == 0) {
                cityName = stream.readUTF();
                regionId = stream.readByte();
                phase = stream.readByte();
                // The count is a signed byte, so at most 127 cities.
                byte count = stream.readByte();
                cities = new CityInfo[count];
                for (byte i = 0; i < count; i++) {
                    cities[i] = new CityInfo();
                    cities[i].id = VarIntCodec.readInt(stream);
                    cities[i].name = stream.readUTF();
                }
                // Each image is a VarIntCodec length followed by that many raw bytes.
                byte[] data = readBlock(stream, VarIntCodec.readInt(stream));
                mapImage = UiHelper.loadImageFromBytes(data);
                data = readBlock(stream, VarIntCodec.readInt(stream));
                bgImage = UiHelper.loadImageFromBytes(data);
                language = stream.readByte();
                // Runs only after every field has been read, so a failed read never ends the wait.
                initLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads exactly length bytes, in chunks of up to 4096, and loops because read may return fewer
     * than asked. Example: length 10000 takes at least three reads (4096, 4096, 1808). A length of
     * 0 returns an empty array, and a stream that ends early throws EOFException.
     */
    private static byte[] readBlock(DataInputStream stream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void readPlayerInfo(DataInputStream stream) {
        try {
            // Same leading-zero check as packet 123; fields must be read in exactly this order.
            if (stream.readByte() == 0) {
                commerceLevel = stream.readByte();
                militaryLevel = stream.readByte();
                commerceFund = VarIntCodec.readInt(stream);
                militaryFund = VarIntCodec.readInt(stream);
                bonusPercent = VarIntCodec.readInt(stream);
                taxRate = stream.readByte();
                country = stream.readByte();
                weather = stream.readByte();
                governor = stream.readUTF();
                militaryId = stream.readByte();
                militaryName = stream.readUTF();
                guildId = stream.readByte();
                guildName = stream.readUTF();
                researchId = stream.readByte();
                researchName = stream.readUTF();
                // Only ever sets levelUpReady; nothing here clears it.
                if (stream.readByte() == 1) {
                    levelUpReady = true;
                }
                // Last field; it writes into the shared GameState rather than into this panel.
                GameData.gameState.spouseId = VarIntCodec.readInt(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Redraws even after a failed or skipped read.
        refresh();
    }

    private void readBuildingSlots(DataInputStream stream) {
        try {
            // Unlike 123 and 126, this packet has no leading status byte.
            byte count = stream.readByte();
            // quantity is never read here, so each slot keeps 0.
            marketGoods = new BuildingSlot[count];
            for (byte i = 0; i < count; i++) {
                marketGoods[i] = new BuildingSlot();
                marketGoods[i].type = stream.readByte();
                marketGoods[i].label = stream.readUTF();
                marketGoods[i].price = VarIntCodec.readInt(stream);
                if (stream.readByte() == 1) {
                    // If several slots are flagged, specialty ends up as the last flagged label.
                    specialty = marketGoods[i].label;
                }
                // Copies commerceLevel from packet 126, so it holds whatever value was last read there.
                marketGoods[i].tier = commerceLevel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (this.active) {
            // Going inactive zeroes the shared progress width, so the next wait starts an empty
            // bar.
            activeSince = System.currentTimeMillis();
        } else {
            UiHelper.progressWidth = 0;
        }
    }

    /**
     * Ids 0 to 7 pick a sub-screen; any other id falls back to the main menu.
     */
    public void switchPanel(int panelId) {
        panel = null;
        switch (panelId) {
            case 0:
                panel = new MainMenuScreen(this);
                break;
            case 1:
                panel = new GameMenuScreen(this);
                break;
            case 2:
                panel = new PortScreen(this);
                break;
            case 3:
                panel = new MessageBoxCanvas(this);
                break;
            case 4:
                panel = new HomeStorageScreen(this);
                break;
            case 5:
                panel = new GameScreen2(this);
                break;
            case 6:
                panel = new ItemScreen(this, 0);
                break;
            case 7:
                panel = new SkillScreen(this);
                break;
            default:
                panel = new MainMenuScreen(this);
        }
        refresh();
    }

    /**
     * The result is not divided by 100 for percent: base 50, percent 3, taxRate 10, up gives 150 *
     * 110 / 100 = 165. A player named governor pays no tax.
     */
    public int applyRate(int base, int percent, boolean up) {
        // Integer division truncates: base 50, percent 3, taxRate 10, down gives 150 * 90 / 100 =
        // 135.
        int product = base * percent;
        if (GameData.gameState.playerName.equals(governor)) {
            return product;
        }
        int rate;
        if (up) {
            rate = 100 + taxRate;
        } else {
            rate = 100 - taxRate;
        }
        return product * rate / 100;
    }

    public int adjustByBonus(int value, boolean up) {
        if (GameData.gameState.playerName.equals(governor)) {
            return value;
        }
        // Raises only when up and bonusPercent is above 100, and lowers only when not up and it
        // lies between 1 and 99. Example: value 200 gives 240 at bonus 120 up, 200 at bonus 120
        // down, and 160 at bonus 80 down.
        if (up) {
            if (bonusPercent > 100) {
                value = value * bonusPercent / 100;
            }
        } else if (bonusPercent < 100 && bonusPercent > 0) {
            value = value * bonusPercent / 100;
        }
        return value;
    }

    public int computeFreeSpace() {
        // Total quantity over all cargo entries. Example: capacity 500, 100 sailors, 50 supplies
        // and cargo of 200 and 100 leave 50.
        int sum = 0;
        for (int i = 0; i < GameData.cargo.length; i++) {
            sum += GameData.cargo[i].quantity;
        }
        // Can be negative when cargo and other uses exceed capacity.
        return GameData.ship.capacity - GameData.gameState.sailors - sum - GameData.gameState.supplies;
    }
}
