// Stand-in for the Bukkit API's Player: the stand-in server prints what it is sent and where it is
// teleported. Not the real API.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final PrintStream out;
	private Location location;
	private boolean op = false;

	public Player(String name, Location location, PrintStream out) {
		this.name = name;
		this.location = location;
		this.out = out;
	}

	public void sendMessage(String message) {
		this.out.println("to " + this.name + ": " + message);
	}

	// A copy, as changing it must not move the player.
	public Location getLocation() {
		return this.location.clone();
	}

	public boolean teleport(Location location) {
		this.location = location.clone();
		this.out.println(this.name + " is now in " + location.getWorld().getName() + " at (" + location.getX() + ", " + location.getY() + ", " + location.getZ() + ")");
		return true;
	}

	public boolean isOp() {
		return this.op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}
}
