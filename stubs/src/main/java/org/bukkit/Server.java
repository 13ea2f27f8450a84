// Stand-in for the Bukkit API's Server and for a Minecraft server. It is not the real server: it has the
// worlds "world" and "world_nether", loads one plug-in as a server does (plugin.yml, its main class,
// onEnable), prints the "Minecraft" log, and reads console lines:
//   op NAME                    makes player NAME an operator
//   tp NAME X Y Z [WORLD]      moves player NAME
//   NAME: /COMMAND ARGS...     runs a command as player NAME (who starts at the spawn of "world")
//   COMMAND ARGS...            runs a command as the console
//   stop                       (or the end of input) stops the server
// Start it with: java -jar stubs/target/standin-server.jar target/MyPlugin.jar
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	// Held here so that the logger, and the handler set on it, are not collected.
	private static final Logger LOG = Logger.getLogger("Minecraft");

	private final PrintStream out;
	private final CommandSender console;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, World> worlds = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private JavaPlugin plugin;

	public Server(PrintStream out) {
		this.out = out;
		this.console = out::println;
		for (String name : new String[] { "world", "world_nether" }) {
			this.worlds.put(name, new World(name));
		}
		for (Handler handler : LOG.getHandlers()) {
			LOG.removeHandler(handler);
		}
		LOG.setUseParentHandlers(false);
		LOG.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public PluginManager getPluginManager() {
		return this.pluginManager;
	}

	public World getWorld(UUID uid) {
		for (World world : this.worlds.values()) {
			if (world.getUID().equals(uid)) {
				return world;
			}
		}
		return null;
	}

	public World getWorld(String name) {
		return this.worlds.get(name);
	}

	// Reads plugin.yml from the loader, creates its main class, hands it this server and its
	// description, and enables it.
	public JavaPlugin load(ClassLoader loader) throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
			this.commands.put(command.getKey(), new Command((String) command.getValue().get("usage")));
		}
		this.plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		this.plugin.init(this, description);
		this.plugin.onEnable();
		return this.plugin;
	}

	// Carries out one console line.
	public void console(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty()) {
			return;
		}
		if (words[0].equals("op") && words.length == 2) {
			this.player(words[1]).setOp(true);
			this.out.println(words[1] + " is now an operator");
		} else if (words[0].equals("tp") && (words.length == 5 || words.length == 6)) {
			Player player = this.player(words[1]);
			Location location = player.getLocation();
			if (words.length == 6) {
				location.setWorld(this.worlds.get(words[5]));
			}
			if (location.getWorld() == null) {
				this.out.println("Unknown world '" + words[5] + "'");
				return;
			}
			location.setX(Double.parseDouble(words[2]));
			location.setY(Double.parseDouble(words[3]));
			location.setZ(Double.parseDouble(words[4]));
			player.teleport(location);
		} else if (words[0].endsWith(":") && words.length > 1 && words[1].startsWith("/")) {
			String name = words[0].substring(0, words[0].length() - 1);
			this.command(this.player(name), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
		} else {
			this.command(this.console, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private Player player(String name) {
		return this.players.computeIfAbsent(name, key -> new Player(key, this.worlds.get("world").getSpawnLocation(), this.out));
	}

	// A command that plugin.yml declares goes to the plug-in; when it answers false, its usage is shown.
	private void command(CommandSender sender, String label, String[] args) {
		Command command = this.commands.get(label.toLowerCase());
		if (command == null) {
			this.out.println("Unknown command '" + label + "'");
		} else if (!this.plugin.onCommand(sender, command, label, args)) {
			sender.sendMessage(command.getUsage());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java -jar stubs/target/standin-server.jar PLUGIN.jar");
			System.exit(2);
		}
		Server server = new Server(System.out);
		server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader()));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
			try {
				server.console(line);
			} catch (NumberFormatException oops) {
				System.out.println("Not a number: " + oops.getMessage());
			}
		}
	}
}
