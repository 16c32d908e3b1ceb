/**
 * Plain holder of a label plus byte column, row and port id values.
 */
public class ContactInfo {
	public String label;
	public byte column;
	public byte row;
	public byte portId;
}
