// Stand-in for the Bukkit API's PluginManager. Not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		// The stand-in server fires no events, so no listener is ever called.
	}
}
