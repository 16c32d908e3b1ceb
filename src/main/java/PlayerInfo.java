/**
 * Plain holder for a player's id and name, with the class and level a role list row shows.
 */
public class PlayerInfo {
	public int id;
	public String name;
	public byte classIndex;
	public byte level;
}
