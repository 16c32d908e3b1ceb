/**
 * Plain field holder with no behavior of its own.
 */
public class ContactInfo {
	public String label;
	public byte kindB;
	public byte levelC;
	public byte flagA;
}
