package EvneLix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Starts the plug-in as the stand-in server does, from plugin.yml on the class path, on a fresh
// Warpkeeper.db in the working folder (target/), and types console lines as a user would.
class MyPluginTest {
	/**
	 * Receives the server log, player messages and teleport reports alike; start and type share
	 * it.
	 */
	private ByteArrayOutputStream output;
	private Server server;
	private JavaPlugin plugin;
	/**
	 * Output printed while loading and enabling, captured before any type call clears the buffer.
	 */
	private String enableLog;

	@BeforeEach
	void startOnFreshDatabase() throws Exception {
		// Without this, warps left by an earlier test would show up in the enable log and in every
		// list.
		Files.deleteIfExists(Path.of("Warpkeeper.db"));
		this.start();
	}

	private void start() throws Exception {
		this.output = new ByteArrayOutputStream();
		// Autoflush puts text in the buffer as soon as println returns. The constructor also moves
		// the Minecraft logger onto this stream, so after a restart no handler writes to the old
		// buffer.
		this.server = new Server(new PrintStream(this.output, true));
		this.plugin = this.server.load(this.getClass().getClassLoader());
		this.enableLog = this.output.toString();
	}

	// Types the lines at the server's console and returns what comes back.
	private String type(String... lines) {
		// Cleared first so the result holds only what these lines caused.
		this.output.reset();
		for (String line : lines) {
			this.server.console(line);
		}
		return this.output.toString();
	}

	@Test
	void enableCreatesTheTableAndWarpsSurviveARestart() throws Exception {
		assertEquals("[MyPlugin] Allows the admin to create multiple warp locations and allows players to warp to those locations. \n"
				+ "[MyPlugin] No warp destinations defined. \n", this.enableLog);
		assertTrue(Files.exists(Path.of("Warpkeeper.db")));
		this.type("op alice", "alice: /warp home set");
		// Restart without deleting the file: the new enable log can only name 'home' if the
		// plug-in read it back from storage.
		this.start();
		// (?s) lets the leading .* cross lines, so only the last line is pinned, with a 72-digit
		// hex ID.
		assertTrue(this.enableLog.matches("(?s).*\\[MyPlugin\\] Warp destination 'home' in world 'world' ID \\(#[0-9a-f]{72}\\) at location \\(0, 64, 0\\)\\. \n"), this.enableLog);
		// The warp lands bob on the spawn spot alice stood on, (0.5, 64.0, 0.5).
		assertEquals("bob is now in world at (0.5, 64.0, 0.5)\nto bob: <WARP> You warp to destination 'home'. \n", this.type("bob: /warp home"));
	}

	@Test
	void listShowsTheNamesInNameOrder() {
		assertEquals("to bob: <WARP> No warp destinations have been defined. \n", this.type("bob: /warp"));
		// b is set before a, so the expected 'a', 'b' shows the list is ordered by name, not by
		// creation.
		this.type("op alice", "alice: /warp b set", "alice: /warp a set");
		String listed = "to bob: <WARP> The following warp destinations exist: 'a', 'b'. \n";
		assertEquals(listed, this.type("bob: /warp"));
		// The list keyword matches in any case, so all three forms give the same text.
		assertEquals(listed, this.type("bob: /warp list"));
		assertEquals(listed, this.type("bob: /warp LIST"));
	}

	@Test
	void helpShowsSetAndRemoveToOperatorsOnly() {
		this.type("op alice");
		assertEquals("to alice: <WARP> Issue /WARP [NAME] to warp to a warp location.  \n Issue /WARP [NAME] SET to set a new warp location.  \n"
				+ " Issue /WARP LIST to list all warp locations.  \n Issue /WARP [NAME] REMOVE to remove a warp location. \n", this.type("alice: /warp help"));
		// A non-operator sees neither the SET nor the REMOVE line.
		assertEquals("to bob: <WARP> Issue /WARP [NAME] to warp to a warp location.  \n Issue /WARP LIST to list all warp locations.  \n", this.type("bob: /warp help"));
	}

	@Test
	void setStoresANameOnceInAnyCaseAndRefusesList() {
		this.type("op alice", "tp alice 10.5 70.9 -3.25");
		// Alice stands at (10.5, 70.9, -3.25) and the reply gives (10, 70, -3). The warp at the
		// end of this test lands at y 70.0 with x and z unchanged, so only the height is stored as
		// a whole number.
		assertEquals("to alice: <WARP> Warp destination 'Home' in world 'world' at (10, 70, -3) defined.  You can remove it with /WARP Home REMOVE . \n", this.type("alice: /warp Home set"));
		// Names clash regardless of case, and the reply names the stored 'Home'.
		assertEquals("to alice: <WARP> Warp destination 'Home' already exists. \n", this.type("alice: /warp HOME set"));
		assertEquals("to alice: <WARP> 'List' is not a valid warp destination name because it is a command used by this plugin. \n", this.type("alice: /warp list set"));
		assertTrue(this.type("alice: /warp LIST set").startsWith("to alice: <WARP> 'List' is not a valid warp destination name"));
		// Only a name equal to list is refused; a name that merely contains it is accepted.
		assertTrue(this.type("alice: /warp playlist set").startsWith("to alice: <WARP> Warp destination 'playlist' in world 'world' at (10, 70, -3) defined."));
		assertEquals("bob is now in world at (10.5, 70.0, -3.25)\nto bob: <WARP> You warp to destination 'playlist'. \n", this.type("bob: /warp playlist"));
		assertEquals("to bob: <WARP> The following warp destinations exist: 'Home', 'playlist'. \n", this.type("bob: /warp"));
	}

	@Test
	void warpToTakesThePlayerToTheStoredWorldAndPlace() {
		this.type("op alice", "tp alice 100.5 70.9 -20.25 world_nether", "alice: /warp Far set");
		// Lookup ignores case, and the stored world is restored along with the coordinates.
		assertEquals("bob is now in world_nether at (100.5, 70.0, -20.25)\nto bob: <WARP> You warp to destination 'Far'. \n", this.type("bob: /warp far"));
		assertEquals("to bob: <WARP> Warp destination 'nowhere' does not exist. \n", this.type("bob: /warp nowhere"));
	}

	@Test
	void removeDeletesTheWarpInAnyCase() {
		this.type("op alice", "alice: /warp home set");
		// The reply echoes the name as typed, not as stored.
		assertEquals("to alice: <WARP> Warp destination 'HOME' removed. \n", this.type("alice: /warp HOME remove"));
		assertEquals("to bob: <WARP> Warp destination 'home' does not exist. \n", this.type("bob: /warp home"));
		assertEquals("to alice: <WARP> Warp destination 'home' not found. \n", this.type("alice: /warp home remove"));
	}

	@Test
	void refusesNonOperatorsUnknownOptionsAndTheConsole() {
		this.type("op alice", "alice: /warp home set");
		assertEquals("to bob: <WARP> You are not OP. \n", this.type("bob: /warp home remove"));
		assertTrue(this.type("alice: /warp home now").startsWith("to alice: <WARP> We do not know the meaning of 'home now'.  \n Issue /WARP [NAME] to warp"));
		// Without a "NAME:" prefix the console sends the command, and the plug-in refuses it.
		assertEquals("[MyPlugin] This command can only be issued by a player in the game. \n", this.type("warp list"));
		// Three arguments give a separate message, and the list at the end shows 'far' was not
		// stored.
		assertEquals("to alice: <WARP> 'now' is not a valid option.  Issue /WARP to see a list of all warp destinations.  Issue /WARP [NAME] to warp to a warp destination.  "
				+ "Issue /WARP [NAME] SET to set a new warp destination.  Issue /WARP [NAME] REMOVE to remove a warp destination. \n", this.type("alice: /warp far set now"));
		assertEquals("to bob: <WARP> The following warp destinations exist: 'home'. \n", this.type("bob: /warp"));
	}

	@Test
	void anotherLabelIsLeftToTheServer() {
		// Called directly with a sender that drops messages; a false result is what makes the
		// server show the command's usage.
		assertFalse(this.plugin.onCommand(message -> { }, new Command("/warp"), "spawn", new String[0]));
	}

	@Test
	void encodedNamesComeBackAsTyped() {
		// Names with a quote, slash, percent sign and hyphen must be stored and listed unchanged.
		this.type("op alice", "alice: /warp a'b set", "alice: /warp x/y set", "alice: /warp 50% set", "alice: /warp n-1 set");
		assertEquals("to alice: <WARP> Warp destination 'why?' in world 'world' at (0, 64, 0) defined.  You can remove it with /WARP why? REMOVE . \n", this.type("alice: /warp why? set"));
		// The list follows character order, so '5' comes before the letters.
		assertEquals("to bob: <WARP> The following warp destinations exist: '50%', 'a'b', 'n-1', 'why?', 'x/y'. \n", this.type("bob: /warp list"));
		// The quote in the name does not stop a lookup typed in another case.
		assertEquals("bob is now in world at (0.5, 64.0, 0.5)\nto bob: <WARP> You warp to destination 'a'b'. \n", this.type("bob: /warp A'B"));
		assertEquals("to alice: <WARP> Warp destination 'X/Y' removed. \n", this.type("alice: /warp X/Y remove"));
	}
}
