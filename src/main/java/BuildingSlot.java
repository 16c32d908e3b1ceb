/** 建筑栏位 */
public class BuildingSlot {
    /**
     * Read first for each slot of packet 11.
     */
    public byte type;
    public String label;
    /**
     * Set from GamePanel.commerceLevel, not from packet 11.
     */
    public byte tier;
    public int quantity;
    public int price;
}
