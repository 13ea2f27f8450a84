// Stand-in for the Bukkit API's CommandSender: a player or the console. Not the real API.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
