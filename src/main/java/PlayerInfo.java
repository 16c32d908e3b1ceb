/**
 * Plain holder for a player's id and name.
 */
public class PlayerInfo {
	public int id;
	public String name;
}
