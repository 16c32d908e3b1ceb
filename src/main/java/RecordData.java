/**
 * A field-only holder with all fields public; enabled is the only field that starts at a
 * non-default value, true.
 */
public class RecordData {
    public int cellId;
    public boolean enabled = true;
    public byte region;
    public byte quality;
    public byte[] data;
    public int currentDir;
    public ContactInfo[] ports;
    public ValueRecord[] routes;
}
