/**
 * Plain field holder with no behavior of its own.
 */
public class ItemRecord {
	public byte forValue;
	public byte newFlag;
	public int tryValue;
	public byte ifFlag;
	public int elseValue;
	public int intValue;
	public String label;
	public String text;
	public byte kind;
	public int caseValue;
	public int charValue;
}
