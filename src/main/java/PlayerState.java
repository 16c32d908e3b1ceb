/**
 * Bare field holder with no methods; callers read and write its fields directly.
 */
class PlayerState {
  int mailId;
  String label;
  String info;
  String detail;
  String extra;
  byte mailType;
  int senderId;
  int amount;
  byte flag;
}
