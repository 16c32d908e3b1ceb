/** 城镇信息 */
public class CityInfo {
    /**
     * Read from packet 123 as a VarIntCodec int.
     */
    public int id;
    public String name;
}
