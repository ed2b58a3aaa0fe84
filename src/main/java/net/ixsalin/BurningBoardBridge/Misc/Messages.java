/*
 * Turns message templates into chat text. '&' becomes the section sign used for Minecraft colour
 * codes, and %player, %servername and %boardurl are filled from the player and the config map. The
 * one-argument overload fills everything except %player.
 */
package net.ixsalin.BurningBoardBridge.Misc;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class Messages {
	
	  HashMap<String, String> Config;
	  HashMap<String, String> Language;
	
	  public Messages(HashMap<String, String> Config, HashMap<String, String> Language)
	  {
	      this.Config = Config;
	      this.Language = Language;
	      }
	  
	  public String getMessage(Player player, String message)
	  {
		  String msg = message;
		  // '&' is replaced first, so an '&' inside a player name or a config value stays literal.
		  msg = msg.replaceAll("&", "§");
		  msg = msg.replaceAll("%player", player.getName());
		  msg = msg.replaceAll("%servername", Config.get("Config.Generally.Server name"));
		  msg = msg.replaceAll("%boardurl", Config.get("Config.Generally.Board URL"));
		  return msg;
	  }
	  
	  public String getMessage(String message)
	  {
		  String msg = message;
		  msg = msg.replaceAll("&", "§");
		  msg = msg.replaceAll("%servername", Config.get("Config.Generally.Server name"));
		  msg = msg.replaceAll("%boardurl", Config.get("Config.Generally.Board URL"));
		  return msg;
	  }
	  
}
