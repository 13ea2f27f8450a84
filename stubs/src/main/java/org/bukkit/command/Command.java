// Stand-in for the Bukkit API's Command: a command that plugin.yml declares. Not the real API.
package org.bukkit.command;

public class Command {
	private final String usage;

	public Command(String usage) {
		this.usage = usage;
	}

	public String getUsage() {
		return this.usage;
	}
}
