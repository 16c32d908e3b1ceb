/**
 * Holds an int value tagged by two byte-sized fields, column and row.
 */
public class ValueRecord {
    public int value;
    public byte column;
    public byte row;
}
