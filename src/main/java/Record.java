/**
 * Bare holder pairing an int index with a String name, with no methods.
 */
class Record {
  int index;
  String name;
}
