/*
 * Shows forum-linked join, quit and kick texts and links joining players to forum accounts. On
 * join it asks the data source to find the player's forum account. For join, quit and kick it
 * replaces the broadcast text with a template from the language map, but only when the matching
 * config switch is "yes". The constructor registers the listener with the server's plugin manager,
 * so creating the object is enough to start receiving events.
 */
package net.ixsalin.BurningBoardBridge.Listener;

import java.util.HashMap;

import net.ixsalin.BurningBoardBridge.BurningBoardBridge;
import net.ixsalin.BurningBoardBridge.Misc.Messages;
import net.ixsalin.BurningBoardBridge.SQLSource.Datasource;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
	
	  HashMap<String, String> Config;
	  HashMap<String, String> Language;
	  private BurningBoardBridge plugin;
	  private Datasource data;
	  Messages msg;
	  
	  public PlayerListener(BurningBoardBridge plugin, HashMap<String, String> Config, HashMap<String, String> Language, Datasource data)
	  {
	      this.plugin = plugin;
	      this.Config = Config;
	      this.Language = Language;
	      this.data = data;
	      // Messages keeps the same Config and Language maps, so placeholders are filled from the
	      // same settings that the switches below read.
	      this.msg = new Messages(Config, Language);
          plugin.getServer().getPluginManager().registerEvents(this, plugin);
	      }
	
	@EventHandler
	  public void onPlayerJoin(PlayerJoinEvent event){
	        Player player = event.getPlayer();
	        // The boolean result is ignored. With WBB3_SQL the call caches the player's forum
	        // userID when an account matches by UUID or by name.
	        data.authAlreadyAvailable(player);
	        if(Config.get("Config.Player.Join message").equals("yes")) event.setJoinMessage(msg.getMessage(player,Language.get("Join Message")));
	  }
	
	 @EventHandler
	  public void onPlayerQuit(PlayerQuitEvent event) {
	        Player p = event.getPlayer();
	        if(Config.get("Config.Player.Leave message").equals("yes")) event.setQuitMessage(msg.getMessage(p,Language.get("Leave Message")));
	  }
	 
	 @EventHandler
	  public void onPlayerKick(PlayerKickEvent event) {
	       Player p = event.getPlayer();
	        // A kick uses the leave switch and the leave template; there is no separate kick
	        // setting.
	        if(Config.get("Config.Player.Leave message").equals("yes")) event.setLeaveMessage(msg.getMessage(p,Language.get("Leave Message")));
	  }
}
