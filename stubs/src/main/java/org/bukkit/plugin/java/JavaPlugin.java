// Stand-in for the Bukkit API's JavaPlugin: the stand-in server hands it itself and the plug-in's
// description, and sends it the commands that its plugin.yml declares. Not the real API.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements CommandExecutor {
	private Server server;
	private PluginDescriptionFile description;

	public final void init(Server server, PluginDescriptionFile description) {
		this.server = server;
		this.description = description;
	}

	public Server getServer() {
		return this.server;
	}

	public PluginDescriptionFile getDescription() {
		return this.description;
	}

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
