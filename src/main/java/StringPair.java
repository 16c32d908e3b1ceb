/**
 * Holds a name and an address string, both starting empty.
 */
class StringPair
{
	String name = "";
	String address = "";
}
