/** 游戏状态数据 */
public class GameState
{
    public int playerId;
    public String playerName;
    public byte gender;
    public byte country;
    public byte job;
    public byte race;
    public byte level;
    public byte title;
    public byte orgType;
    public byte orgId;
    public String orgName;
    public byte[] languages;
    public byte homeCity;
    public String birthplace;
    public int homeCell;
    public int homeSlots;
    /**
     * Overwritten by the last field of packet 126.
     */
    public int spouseId;
    public String spouseName;
    public byte spouseHomeCity;
    /**
     * initLayout sets this to 0 on entering a city.
     */
    public byte atSea;
    public int cityId;
    /**
     * GamePanel sends only the low byte of this in its 123 request.
     */
    public int port;
    public int posX;
    public int posY;
    public byte upkeep;
    public int exp;
    /**
     * Reset to maxHp by initLayout.
     */
    public int hp;
    public int maxHp;
    /**
     * Starts at -1, as does lastKey, rather than 0.
     */
    public int taskStatus = -1;
    public int lastKey = -1;
    public String taskText;
    public String accountName;
    public int gold;
    public int supplies;
    public int sailors;
    public int[] cannons;
    public byte sprite;
    /**
     * Fixed sizes of 6, 19 and 33 entries.
     */
    public byte[] attributes = new byte[6];
    public byte[] spellLevels = new byte[19];
    public byte[] skillFlags = new byte[33];
}
