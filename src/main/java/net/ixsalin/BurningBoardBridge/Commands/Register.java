/*
 * Registers the calling player as a forum user, hashing the password for the configured WBB
 * version and writing the account through the Datasource in a fixed sequence. One instance is
 * built per command from the sender, its two arguments and the shared maps, and execute does all
 * the work. Each database step runs only when the one before it returned true. The first false
 * sends Registration.Error and skips the remaining steps, while an existing account gets
 * Registration.Already done instead.
 */
package net.ixsalin.BurningBoardBridge.Commands;

import java.util.HashMap;

import net.ixsalin.BurningBoardBridge.Misc.Messages;
import net.ixsalin.BurningBoardBridge.Misc.WBB3_Hash;
import net.ixsalin.BurningBoardBridge.Misc.WBB4_Hash;
import net.ixsalin.BurningBoardBridge.SQLSource.Datasource;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;

public class Register {
    Command cmd;
    String[] args;
    Player p;
    private Datasource data;
    HashMap<String, String> Config;
    HashMap<String, String> Language;
    WBB3_Hash wbb3_hash = new WBB3_Hash();
    WBB4_Hash wbb4_hash = new WBB4_Hash();
    Messages msg;

    public Register(Command cmd, String[] args, Player p, Datasource data, HashMap<String, String> Config,
            HashMap<String, String> Language) {
        this.cmd = cmd;
        this.args = args;
        this.p = p;
        this.data = data;
        this.Config = Config;
        this.Language = Language;
        msg = new Messages(Config, Language);
    }

    public boolean execute() {
        // This is Unix time in seconds, e.g. 1700000000123 ms becomes 1700000000. It feeds
        // savePlayer and the raw salt, and for 3.X also addPlayer.
        long timestamp = System.currentTimeMillis() / 1000;
        String pname = p.getName();
        String mail = args[0];
        String pw_raw = args[1];
        String ip = p.getAddress().getAddress().getHostAddress();
        // The raw salt joins name, email, IP and seconds as one string, so it changes whenever any
        // of them, including the second, changes.
        String salt_raw = pname + mail + ip + timestamp;

        if (Config.get("Config.Database.WBB Version").equals("3.X")) {
            // For 3.X the raw salt is hashed first, then used to hash the password. Both the salt
            // and the resulting hash go to savePlayer.
            String salt = wbb3_hash.hashSalt(salt_raw);
            String pw = wbb3_hash.hashPassword(pw_raw, salt);
            // only if the player has no entry in the WBB DB yet
            if (!data.authAlreadyAvailable(p)) {
                if (data.savePlayer(p.getName(), timestamp, mail, salt, pw, ip, p.getUniqueId())) {
                    // Checking again after the insert confirms the new row can be found before
                    // ranks are assigned to it.
                    if (data.authAlreadyAvailable(p)) {
                        if (data.defineRanks(p)) {
                            // The last 3.X step is addPlayer with the same timestamp. In the 4.X
                            // branch, setUserOptions takes its place.
                            if (data.addPlayer(p, timestamp)) {
                                p.sendMessage(msg.getMessage(p, Language.get("Registration.Success")));
                            } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
                        } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
                    } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
                } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
            }
            else
            {
                p.sendMessage(msg.getMessage(p, Language.get("Registration.Already done")));
            }
        } else if (Config.get("Config.Database.WBB Version").equals("4.X")) {
            // For 4.X the password gets a fresh random salt inside getDoubleSaltedHash. The access
            // token is passed to savePlayer in the position where 3.X passes the salt.
            String hash = wbb4_hash.getDoubleSaltedHash(pw_raw, wbb4_hash.getRandomSalt());
            String token = wbb4_hash.getAccessToken();
            // only if the player has no entry in the WBB DB yet
            if (!data.authAlreadyAvailable(p)) {
                if (data.savePlayer(p.getName(), timestamp, mail, token, hash, ip, p.getUniqueId())) {
                    if (data.authAlreadyAvailable(p)) {
                        if (data.defineRanks(p)) {
                            if (data.setUserOptions(p)) {
                                p.sendMessage(msg.getMessage(p, Language.get("Registration.Success")));
                            } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
                        } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
                    } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
                } else p.sendMessage(msg.getMessage(p, Language.get("Registration.Error")));
            }
            else
            {
                p.sendMessage(msg.getMessage(p, Language.get("Registration.Already done")));
            }
        } else {
            // A version other than 3.X or 4.X reaches no database call at all.
            p.sendMessage(msg.getMessage(p, Language.get("Registration.Misconfiguration")));
        }

        // This always returns true, so Bukkit never prints the command's usage text, whatever the
        // outcome.
        return true;
    }
}
