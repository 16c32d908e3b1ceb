/**
 * Holds an int value tagged by two byte-sized fields, kind and flag.
 */
public class ValueRecord {
    public int value;
    public byte kind;
    public byte flag;
}
