public class RecordData {
    public int typeCode;
    /**
     * Records start enabled. Every other field is zero or null until assigned.
     */
    public boolean enabled = true;
    public byte level;
    public byte quality;
    public byte[] data;
    public int value;
    public ContactInfo[] attributes;
    public ValueRecord[] slots;
}
