/**
 * Public fields only, with no behaviour: an item's label, text and numeric stats.
 */
public class ItemRecord {
	public byte speed;
	public byte newFlag;
	public int value;
	public byte sprite;
	public int capacity;
	public int gunners;
	public String label;
	public String text;
	public byte gunSlots;
	public int shipId;
	public int minCrew;
}
