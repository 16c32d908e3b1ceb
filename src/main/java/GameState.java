/** 游戏状态数据 */
public class GameState
{
    public int turnCount;
    public String playerName;
    public byte energy;
    public byte resourceRate;
    public byte hunger;
    public byte eatenCount;
    public byte retryCount;
    public byte idleTicks;
    public byte powerLevel;
    public byte experience;
    public String serverAddress;
    public byte[] keyBytes;
    public byte networkState;
    public String sessionId;
    public int quantity;
    public int doorCount;
    public int foodStock;
    public String language;
    public byte zoomLevel;
    public byte weight;
    public int cityId;
    public int coinCount;
    public int ownedCount;
    public int maxCapacity;
    public byte upkeep;
    public int distance;
    public int jumpHeight;
    public int lifeCount;
    public int lastTurn = -1;
    public int lastKey = -1;
    public String fileName;
    public String accountName;
    public int voidCount;
    public int caseCount;
    public int yieldRate;
    public int[] gotoTable;
    public byte intBonus;
    /**
     * Fixed-size buffers allocated once with the state.
     */
    public byte[] newBuffer = new byte[6];
    public byte[] viewBuffer = new byte[19];
    public byte[] longBuffer = new byte[33];
}
