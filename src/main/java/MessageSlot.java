/**
 * One board entry; lines stays null until the slot is filled.
 */
class MessageSlot
{
    //组合完成后的字符串数组；
    public String[] lines;
    public byte kind;
}
