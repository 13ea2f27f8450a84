// Stand-in for the Bukkit API's PluginDescriptionFile: what a plug-in's plugin.yml says. Not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream in) {
		this.yaml = new Yaml().load(in);
	}

	public String getName() {
		return (String) this.yaml.get("name");
	}

	public String getMain() {
		return (String) this.yaml.get("main");
	}

	// Each command's name, with its settings (description, usage).
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) this.yaml.get("commands");
	}
}
