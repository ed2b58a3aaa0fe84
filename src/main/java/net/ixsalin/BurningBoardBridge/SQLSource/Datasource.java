/*
 * Storage contract for linking players to forum accounts. It covers account lookup and caching,
 * inserting user, group and board rows, a schema check and shutdown. MYSQL is the only listed
 * backend.
 */
package net.ixsalin.BurningBoardBridge.SQLSource;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface Datasource {
	
	boolean columnExists();
	
	boolean authAlreadyAvailable(Player player);
	
	boolean savePlayer(String pname, long unixTime, String mail, String randomsalt, String hashpw, String ip, UUID uuid);

	boolean defineRanks(Player player);
	
	boolean setUserOptions(Player player);
	
	boolean addPlayer(Player player, long unixTime);
	
	void close();
	
	public enum DataSourceType {
		MYSQL
	}

}
