/**
 * Plain data holder with package-private fields and no behaviour.
 */
class PlayerState {
  int duration;
  String label;
  String info;
  String detail;
  String extra;
  byte level;
  int count;
  int amount;
  byte flag;
}
