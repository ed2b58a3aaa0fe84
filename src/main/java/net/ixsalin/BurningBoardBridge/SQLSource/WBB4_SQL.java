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

/**
 * Handles the connection to a MySQL database.
 */
public class WBB4_SQL implements Datasource {

    // Variables are read from the configfile
    private String host;
    private String port;
    private String username;
    private String password;
    private String database;
    private String wcfnumber;
    private MiniConnectionPoolManager conPool;
    HashMap<String, String> Config;
    /**
     * Keyed by the player's UUID, so a player's later logins reuse one entry.
     */
    HashMap<UUID, Integer> Players = new HashMap<UUID, Integer>();

    public WBB4_SQL(HashMap<String, String> Config) throws ClassNotFoundException, SQLException {
        this.Config = Config;
        host = Config.get("Config.Database.MySQL Server Host");
        port = Config.get("Config.Database.MySQL Server Port");
        username = Config.get("Config.Database.Database Username");
        password = Config.get("Config.Database.Database Passwort");
        database = Config.get("Config.Database.Database Name");
        wcfnumber = Config.get("Config.Database.WCF Installation Number");

        connect();
    }

    /**
     * Connects to the MySQL Database with the settings loaded from the configfile.
     * Then it creates a connection pool with 10 reservable connections.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    private synchronized void connect() throws ClassNotFoundException, SQLException {
        Class.forName("com.mysql.jdbc.Driver");
        MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();
        dataSource.setDatabaseName(database);
        dataSource.setServerName(host);
        // The port is stored as text and parsed here. A missing or non-numeric value throws
        // NumberFormatException, and from the constructor that aborts creation of this source.
        dataSource.setPort(Integer.parseInt(port));
        dataSource.setUser(username);
        dataSource.setPassword(password);
        dataSource.setConnectTimeout(5000);
        // At most 10 pooled connections. A caller waiting longer than the pool allows gets a
        // TimeoutException.
        conPool = new MiniConnectionPoolManager(dataSource, 10);
    }
    
    /**
     * Checks wether the UUID column is available on the BurningBoard tables. If it not exists, it will be created.
     * @return boolean column exists
     */
    public synchronized boolean columnExists() {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = this.getAliveConnection();
            st = con.createStatement();
            // The table name is "wcf" plus the configured installation number plus "_user"; with
            // number 1 that is wcf1_user. The metadata lookup matches the column name "UUID"
            // exactly.
            rs = con.getMetaData().getColumns(null, null, "wcf"+wcfnumber+"_user", "UUID");
            if (rs.next()) {
                return true;
            } else {
                // The column is added here, but the method still returns false, so false means
                // "the column was missing before this call" (or an error occurred), not "the
                // column is missing now".
                st.executeUpdate("ALTER TABLE wcf"+wcfnumber+"_user ADD UUID VARCHAR(255) CHARACTER SET utf8 COLLATE utf8_unicode_ci NULL DEFAULT NULL AFTER userID;");
                return false;
            }
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#024.1): " + ex);
            return false;
        } catch (MiniConnectionPoolManager.TimeoutException ex) {
            System.out.println("[BurningBoard Bridge] Error(#025.1): " + ex);
            return false;
        } finally {
            // The statement is closed and the connection goes back to the pool here on every
            // path, including the early returns.
            this.close(st);
            this.close(con);
        }
    }

    /**
     * Checks if the player is already known by UUID. If yes, it fetches the users ID and returns true.
     * If not, then it will search by playername. If it finds the player by playername,
     * it will save the UUID of the player to the UUID column on mysql table.
     * @param player
     * @return boolean user exists
     */
    public synchronized boolean authAlreadyAvailable(Player player) {
        Connection con = null;
        PreparedStatement pst = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = this.getAliveConnection();
            st = con.createStatement();
            rs = st.executeQuery("SELECT * FROM wcf"+wcfnumber+"_user WHERE UUID = '" + player.getUniqueId() + "';");

            if (rs.next()) {
                // The userID is cached per player UUID. defineRanks and setUserOptions read only
                // this map, so one of the lookups must have succeeded for the same player first.
                // Otherwise the map gives null and the text 'null' is inserted as the userID.
                Players.put(player.getUniqueId(), rs.getInt("userID"));
                return true;
            }

            // This runs only when no row carries the player's UUID yet. It falls back to matching
            // the forum username against the player's current name.
            pst = con.prepareStatement("SELECT * FROM wcf"+wcfnumber+"_user WHERE username = ?;");
            pst.setString(1, player.getName());
            rs = pst.executeQuery();
            if (rs.next()) {
                Players.put(player.getUniqueId(), rs.getInt("userID"));

                // This links the account found by name to the UUID, so later calls succeed at the
                // UUID lookup above. It also updates every row with that username.
                this.close(pst);
                pst = con.prepareStatement("UPDATE wcf"+wcfnumber+"_user SET UUID=? WHERE username=?;");
                pst.setString(1, player.getUniqueId().toString());
                pst.setString(2, player.getName());

                pst.executeUpdate();
                return true;
            }
            return false;
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#024): " + ex);
            return false;
        } catch (MiniConnectionPoolManager.TimeoutException ex) {
            System.out.println("[BurningBoard Bridge] Error(#025): " + ex);
            return false;
        } finally {
            this.close(st);
            this.close(pst);
            this.close(con);
        }
    }

    /**
     * Saves the Player on the BurningBoard table.
     * @param pname
     * @param timestamp
     * @param mail
     * @param salttoken
     * @param pw
     * @param ip
     * @param uid
     * @return boolean savePlayer
     */
    public synchronized boolean savePlayer(String pname, long timestamp, String mail, String salttoken, String pw, String ip, UUID uid) {
        Connection con = null;
        PreparedStatement pst = null;

        try {
            con = this.getAliveConnection();

            // Placeholder order must match the column list. languageID is always 1 and is not
            // bound.
            pst = con.prepareStatement("INSERT INTO wcf"+wcfnumber+"_user "
                    + "(UUID, username, email, password, accessToken, languageID, registrationDate, registrationIpAddress, lastActivityTime, rankID, userTitle) VALUES "
                    + "(?, ?, ?, ?, ?, '1', ?, ?, ?, ?, ?);");
            pst.setString(1, String.valueOf(uid));
            pst.setString(2, pname);
            pst.setString(3, mail);
            pst.setString(4, pw);
            // The salt token is stored in the accessToken column, and pw goes into password as
            // given.
            pst.setString(5, salttoken);
            // The same timestamp fills both registrationDate and lastActivityTime, and both are
            // bound as text.
            pst.setString(6, String.valueOf(timestamp));
            pst.setString(7, ip);
            pst.setString(8, String.valueOf(timestamp));
            // The rank ID and user title come straight from the config. If a key is absent, the
            // map gives null for that column.
            pst.setString(9, Config.get("Config.Registration.User rank ID"));
            pst.setString(10, Config.get("Config.Registration.Usertitle"));

            pst.executeUpdate();
            return true;
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#026): " + ex);
            return false;
        } catch (MiniConnectionPoolManager.TimeoutException ex) {
            System.out.println("[BurningBoard Bridge] Error(#027): " + ex);
            return false;
        } finally {
            this.close(pst);
            this.close(con);
        }
    }

    /**
     * "Defines" the standard ranks ("everyone" and "users").
     * @param player
     * @return boolean defineRanks
     */
    public synchronized boolean defineRanks(Player player) {
        Connection con = null;
        PreparedStatement pst = null;
        PreparedStatement pst1 = null;

        try {
            con = this.getAliveConnection();

            // Two membership rows are inserted for the same userID, one for the "everyone" group
            // and one for the "users" group.
            pst = con.prepareStatement("INSERT INTO wcf"+wcfnumber+"_user_to_group (userID, groupID) VALUES ('" + Players.get(player.getUniqueId()) + "', '" + Config.get("Config.Registration.Everyone group ID") + "');");
            pst1 = con.prepareStatement("INSERT INTO wcf"+wcfnumber+"_user_to_group (userID, groupID) VALUES ('" + Players.get(player.getUniqueId()) + "' , '" + Config.get("Config.Registration.Users group ID") + "');");

            pst.executeUpdate();
            // The second insert runs only if the first succeeded. A failure here leaves the first
            // row in place.
            pst1.executeUpdate();
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#028): " + ex);
            return false;
        } catch (MiniConnectionPoolManager.TimeoutException ex) {
            System.out.println("[BurningBoard Bridge] Error(#029): " + ex);
            return false;
        } finally {
            this.close(pst);
            this.close(pst1);
            this.close(con);
        }
        // This is reached only when both inserts completed without an exception.
        return true;
    }

   /**
    * Creates the user option value row for the player.
    * @param player
    * @return boolean setUserOptions
     */
    public synchronized boolean setUserOptions(Player player) {
        Connection con = null;
        PreparedStatement pst = null;

        try {
            con = this.getAliveConnection();

            // Only the userID is supplied, so all other option columns take their table defaults.
            pst = con.prepareStatement("INSERT INTO wcf"+wcfnumber+"_user_option_value (userID) VALUES ('"+Players.get(player.getUniqueId())+"');");
            
            pst.executeUpdate();
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#028.1): " + ex);
            return false;
        } catch (MiniConnectionPoolManager.TimeoutException ex) {
            System.out.println("[BurningBoard Bridge] Error(#029.1): " + ex);
            return false;
        } finally {
            this.close(pst);
            this.close(con);
        }
        return true;
    }
    
    /**
     * Placeholder function; does nothing here.
     * @param player
     * @param timestamp
     * @return boolean addPlayer (always false)
     */
    public synchronized boolean addPlayer(Player player, long timestamp) {
        // This always returns false and touches no database.
        return false;
    }

    /**
     * Gets a valid connection from the connection pool, rebuilding the pool if that fails.
     * @return Connection alive connection
     */
    private synchronized Connection getAliveConnection() {
        Connection con = null;
        try {
            // if the connection is already broken, this throws an exception
            con = conPool.getValidConnection();
        } catch (Exception te) {
            try {
                con = null;
                this.reconnect(false);
            } catch (Exception e) {
                System.out.println("[BurningBoard Bridge] Error(#032) > Could not restore MySQL connection: " + e);
            }
        } catch (AssertionError ae) {
        	try {
                con = null;
                this.reconnect(false);
            } catch (Exception e) {
                System.out.println("[BurningBoard Bridge] Error(#033) > Could not restore MySQL connection: " + e);
            }
		}
        if (con == null) {
            // This is the second and last attempt. If it throws, the exception goes to the caller,
            // which logs it and returns false.
            con = conPool.getValidConnection();
        }
        return con;
    }

    /**
     * Reconnect to the SQL backend
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws MiniConnectionPoolManager.TimeoutException
     */
    private synchronized void reconnect(boolean reload) throws ClassNotFoundException, SQLException, MiniConnectionPoolManager.TimeoutException {
        // The old pool is disposed before it is replaced, so its connections are not left open
        // alongside the new pool.
        conPool.dispose();
        
        Class.forName("com.mysql.jdbc.Driver");
        MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();
        dataSource.setDatabaseName(database);
        dataSource.setServerName(host);
        dataSource.setPort(Integer.parseInt(port));
        dataSource.setUser(username);
        dataSource.setPassword(password);
        dataSource.setConnectTimeout(5000);
        conPool = new MiniConnectionPoolManager(dataSource, 10);    
     
        // Only the restore message depends on reload; the rebuild happens either way.
        if (!reload) {
            System.out.println("[BurningBoard Bridge] Info(#034) > MySQL connection restored");
        }
    }

    public synchronized void close() {
        try {
            conPool.dispose();
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#035) > Could not close MySQL connection: " + ex);
        }
    }

    private void close(Statement st){
        // A null statement is skipped, so this can be called after a failed prepare.
        if (st != null){
            try {
                st.close();
            } catch (SQLException ex) {
                System.out.println("[BurningBoard Bridge] Error(#036) > Cannot close the mysql connection: " + ex);
            }
        }
    }

    private void close(Connection con){
        if (con != null){
            try {
                con.close();
            } catch (SQLException ex) {
                System.out.println("[BurningBoard Bridge] Error(#038) > Cannot close the mysql connection: " + ex);
            }
        }
    }
}
