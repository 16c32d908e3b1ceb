/**
 * Holds one goods entry's price, name, level, kind, held count and cost.
 */
class GoodsItem
{
	int price;
	String name;
	byte level;
	byte kind;
	byte count; // 持有数
	int cost;
}
