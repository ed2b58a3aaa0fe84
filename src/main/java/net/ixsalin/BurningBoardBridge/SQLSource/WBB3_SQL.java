/*
 * Stores and looks up forum accounts in MySQL. Each table name is built from the configured
 * installation number; for example, number 1 gives wcf1_user and wbb1_1_user. The constructor
 * reads the connection settings from the config map and creates a connection pool. Each query
 * method borrows a connection through getAliveConnection and closes its statement and connection
 * in a finally block. authAlreadyAvailable fills the Players cache that defineRanks and addPlayer
 * read, so it has to run for a player before those two. SQL and pool-timeout errors are printed
 * and reported as false.
 */
package net.ixsalin.BurningBoardBridge.SQLSource;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.entity.Player;

public class WBB3_SQL implements Datasource {
	
	private String host, port, username, password, database, wcfnumber;
	private MiniConnectionPoolManager conPool;
	HashMap<String, String> Config;
	/**
	 * Maps a player's UUID to the forum userID matched in authAlreadyAvailable. This class only
	 * adds entries here and never removes them.
	 */
	HashMap<UUID, Integer> Players = new HashMap<UUID, Integer>();
	
	public WBB3_SQL(HashMap<String, String> Config) throws ClassNotFoundException, SQLException {
		this.Config = Config;
		host = Config.get("Config.Database.MySQL Server Host");
		port = Config.get("Config.Database.MySQL Server Port");
		username = Config.get("Config.Database.Database Username");
		password = Config.get("Config.Database.Database Passwort");
		database = Config.get("Config.Database.Database Name");
		wcfnumber = Config.get("Config.Database.WCF Installation Number");
		connect();
	}
	
	private synchronized void connect() throws ClassNotFoundException, SQLException {
		Class.forName("com.mysql.jdbc.Driver");
		MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();
		dataSource.setDatabaseName(database);
		dataSource.setServerName(host);
		// A non-numeric port makes parseInt throw NumberFormatException, which is unchecked and
		// leaves the constructor without a pool.
		dataSource.setPort(Integer.parseInt(port));
		dataSource.setUser(username);
		dataSource.setPassword(password);
		// The MySQL driver takes this timeout in milliseconds, so opening a connection gives up
		// after five seconds.
		dataSource.setConnectTimeout(5000);
		conPool = new MiniConnectionPoolManager(dataSource, 10);
	}
	
	public synchronized boolean columnExists()
	 {
	 Connection con = null;
	 Statement st = null;
	 ResultSet rs = null;
	 
	 try {
		con = getAliveConnection();
	    st = con.createStatement();
	    // JDBC metadata returns one row per matching column. Any row means the UUID column exists,
	    // and the method returns true without altering the table.
	    rs = con.getMetaData().getColumns(null, null, "wcf" + wcfnumber + "_user", "UUID");
	    if(rs.next()) return true;
	    // Adds a nullable UUID column right after userID. A successful ALTER still falls through
	    // to the final return false, so false covers both "just added" and "failed".
	    st.executeUpdate("ALTER TABLE wcf" + wcfnumber + "_user ADD UUID VARCHAR(255) CHARACTER SET utf8 COLLATE utf8_unicode_ci NULL DEFAULT NULL AFTER userID;");
		} catch (SQLException ex) {
	      System.out.println("[BurningBoard Bridge] Error(#024.1): " + ex);
	      return false;
	    } catch (MiniConnectionPoolManager.TimeoutException ex) {
	      System.out.println("[BurningBoard Bridge] Error(#025.1): " + ex);
	      return false;
	    } finally {
	    	close(st);
	    	close(con);
	    }
	 return false;
	 }
	
	public synchronized boolean authAlreadyAvailable(Player player)
	 {
	   Connection con = null;
	   PreparedStatement pst = null;
	   ResultSet rs = null;
	   
	   try {
		   con = getAliveConnection();
		   // First looks the account up by UUID, which is set once a player has been linked.
		   pst = con.prepareStatement("SELECT * FROM wcf" + wcfnumber + "_user WHERE UUID = ?;");
		   pst.setString(1, player.getUniqueId().toString());
		   rs = pst.executeQuery();
		   if (rs.next())
		   {
			   Players.put(player.getUniqueId(), rs.getInt("userID"));
			   return true;
		   }  else
		   {
			   // With no UUID match, the lookup falls back to the username. On a hit it writes the
			   // player's UUID into the rows with that name, so the next join matches in the first
			   // query. Closing the old statement also closes its result set.
			   close(pst);
			   pst = con.prepareStatement("SELECT * FROM wcf" + wcfnumber + "_user WHERE username = ?;");
			   pst.setString(1, player.getName());
			   rs = pst.executeQuery();
			   if (rs.next())
				   {
				   Players.put(player.getUniqueId(), rs.getInt("userID"));
				   close(pst);
				   pst = con.prepareStatement("UPDATE wcf" + wcfnumber + "_user SET UUID=? WHERE username=?;");                      
				   pst.setString(1, player.getUniqueId().toString());
				   pst.setString(2, player.getName());
				   pst.executeUpdate();
				   return true;
				   }
		   }
	     // No account was found by UUID or by name, so Players gets no entry for this player.
	     return false;
	   } catch (SQLException ex) {
	      System.out.println("[BurningBoard Bridge] Error(#024): " + ex);
	      return false;
	    } catch (MiniConnectionPoolManager.TimeoutException ex) {
	      System.out.println("[BurningBoard Bridge] Error(#025): " + ex);
	      return false;
	    } finally {
	      close(pst);
	      close(con);
	    }
	 }
	
	public synchronized boolean savePlayer(String pname, long unixTime, String mail, String saltToken, String hashPw, String ip, UUID uuid){
		Connection con = null;
		PreparedStatement pst = null;
		try {
			con = getAliveConnection();
			// The ten placeholders follow the column list in order. languageID is fixed at 1, and
			// both registrationDate and lastActivityTime get unixTime.
			pst = con.prepareStatement("INSERT INTO wcf" + wcfnumber + "_user (UUID, username, email, password, salt, languageID, registrationDate, registrationIpAddress, rankID, userTitle, lastActivityTime)"
										+ " VALUES (?, ? , ?, ?, ?, '1', ?, ?, ?, ?, ?);");
			// String.valueOf turns a null uuid into the text "null" instead of throwing.
			pst.setString(1, String.valueOf(uuid));
			pst.setString(2, pname);
			pst.setString(3, mail);
			pst.setString(4, hashPw);
			pst.setString(5, saltToken);
			pst.setLong(6, unixTime);
			pst.setString(7, ip);
			pst.setString(8, Config.get("Config.Registration.User rank ID"));
			pst.setString(9, Config.get("Config.Registration.Usertitle"));
			pst.setLong(10, unixTime);
			pst.executeUpdate();
		} catch (SQLException ex) {
			System.out.println("[BurningBoard Bridge] Error(#014): " + ex);
			return false;
		} catch (MiniConnectionPoolManager.TimeoutException e) {
			System.out.println("[BurningBoard Bridge] Error(#015): " + e);
			return false;
		} finally {
			close(pst);
			close(con);
		}
		return true;
	}
	
	public synchronized boolean defineRanks(Player player){
		Connection con = null;
		PreparedStatement pst = null;
		PreparedStatement pst1 = null;
		try {
			con = getAliveConnection();
			// Both rows use the userID cached by authAlreadyAvailable. One row pairs it with the
			// configured everyone group, the other with the users group.
			pst = con.prepareStatement("INSERT INTO wcf" + wcfnumber + "_user_to_groups (userID, groupID)"
											+ " VALUES ('"+Players.get(player.getUniqueId())+"', '"+Config.get("Config.Registration.Everyone group ID")+"');");
			pst1 = con.prepareStatement("INSERT INTO wcf" + wcfnumber + "_user_to_groups (userID, groupID)"
											+ " VALUES ('"+Players.get(player.getUniqueId())+"' , '"+Config.get("Config.Registration.Users group ID")+"');");
			// If the first insert throws, the second never runs and the method returns false.
			pst.executeUpdate();
			pst1.executeUpdate();
		} catch (SQLException ex) {
			System.out.println("[BurningBoard Bridge] Error(#016): " + ex);
			return false;
		} catch (MiniConnectionPoolManager.TimeoutException e) {
					System.out.println("[BurningBoard Bridge] Error(#017): " + e);
					return false;
				} finally {
					close(pst);
					close(pst1);
					close(con);
				}
		return true;
	}
	
	
	public boolean setUserOptions(Player player){
		return false;
	}
	
	
	public synchronized boolean addPlayer(Player player, long unixTime){
		Connection con = null;
		PreparedStatement pst = null;
		try {
			con = getAliveConnection();                                
			// Creates the board-side user row keyed by the cached userID. All three time columns
			// start at the same unixTime.
			pst = con.prepareStatement("INSERT INTO wbb1_"+wcfnumber+"_user (userID, boardLastVisitTime, boardLastActivityTime, boardLastMarkAllAsReadTime)"
										+ " VALUES ('"+Players.get(player.getUniqueId())+"', '"+unixTime+"', '"+unixTime+"', '"+unixTime+"');");
			pst.executeUpdate();
		} catch (SQLException ex) {
			System.out.println("[BurningBoard Bridge] Error(#018): " + ex);
			return false;
		} catch (MiniConnectionPoolManager.TimeoutException e) {
			System.out.println("[BurningBoard Bridge] Error(#019): " + e);
			return false;
		} finally {
			close(pst);
			close(con);
		}
		return true;
	}
	
	/**
	 * Borrows a connection from the pool. If that throws any Exception or an AssertionError, it
	 * rebuilds the pool through reconnect and borrows once more. The second attempt is outside the
	 * try, so a second failure reaches the caller. Because this method declares no checked
	 * exceptions, anything thrown there is unchecked. If reconnect fails, conPool still holds the
	 * old pool for that attempt.
	 */
	private synchronized Connection getAliveConnection() {
	    Connection con = null;
	    try {
	      con = this.conPool.getValidConnection();
	    } catch (Exception te) {
	      try {
	    	con = null;
	        this.reconnect(false);
	      } catch (Exception e) {
	    	  System.out.println("[BurningBoard Bridge] Error(#020) > Could not restore MySQL connection: " + e);
	      }
	    } catch (AssertionError ae) {
	    	try {
	    	con = null;		
	        this.reconnect(false);
	      } catch (Exception e) {
	    	  System.out.println("[BurningBoard Bridge] Error(#021) > Could not restore MySQL connection: " + e);
	        
	      }
	    }
	    if (con == null) {
	      con = this.conPool.getValidConnection();
	    }
	    return con;
	  }
	
	/**
	 * Disposes the current pool, then builds a new one with the same settings as connect. reload
	 * only controls the restore notice; both calls in this class pass false.
	 */
	private synchronized void reconnect(boolean reload) throws ClassNotFoundException, SQLException, MiniConnectionPoolManager.TimeoutException {
		this.conPool.dispose();
		Class.forName("com.mysql.jdbc.Driver");
		MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();
		dataSource.setDatabaseName(database);
		dataSource.setServerName(host);
		dataSource.setPort(Integer.parseInt(port));
		dataSource.setUser(username);
		dataSource.setPassword(password);
		dataSource.setConnectTimeout(5000);
		this.conPool = new MiniConnectionPoolManager(dataSource, 10);
		if(!reload) System.out.println("[BurningBoard Bridge] Info(#021) > MySQL connection restored");
		}
	
	/**
	 * Disposes the pool at shutdown and prints a failure instead of throwing it.
	 */
	public synchronized void close() {
		try {
			this.conPool.dispose();
		} catch (SQLException ex) {
			System.out.println("[BurningBoard Bridge] Error(#022) > Could not close MySQL connection: " + ex);
		}
	}
	
	/**
	 * Accepts null, so finally blocks can call it even when preparing or borrowing failed before
	 * the variable was set.
	 */
	private void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException ex) {
				System.out.println("[BurningBoard Bridge] Error(#009) > Cannot close the mysql connection: " + ex);
			}
		}
	}

	private void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException ex) {
				System.out.println("[BurningBoard Bridge] Error(#011) > Cannot close the mysql connection: " + ex);
			}
		}
	}
	

}
