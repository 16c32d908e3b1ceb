/**
 * Plain record of an item's id, name, price, storage code and kind.
 */
public class Item {
    int itemId;
    String name;
    int price;
    byte storage;
    byte kind;
}
