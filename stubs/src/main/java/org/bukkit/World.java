// Stand-in for the Bukkit API's World: a name, a UID made from the name (so it stays the same across
// restarts) and a spawn location. Not the real API.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class World {
	private final String name;
	private final UUID uid;

	public World(String name) {
		this.name = name;
		this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return this.name;
	}

	public UUID getUID() {
		return this.uid;
	}

	public Location getSpawnLocation() {
		return new Location(this, 0.5, 64, 0.5);
	}
}
