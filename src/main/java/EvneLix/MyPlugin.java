/*
 * Provides a warp command that saves named teleport destinations in a SQLite file and moves
 * players to them. onEnable fills three static fields and then calls sqlInit, which creates the
 * warp table and logs its rows. Every later helper reads those fields, so nothing else works
 * before onEnable has run. Each command opens its own connection through sqlopen, runs prepared
 * statements through sqlQuery or sqlUpdate, and closes the connection in a finally block with
 * sqlclose. Names are stored through ampEncode and compared after ampDecode, while worlds are
 * stored as a hex-encoded UID that findWorld turns back into a World.
 */
package EvneLix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class MyPlugin extends JavaPlugin implements Listener, CommandExecutor {
	// This Plugin is intended to provide warp services between locations.
	// The plugins has two action levels.  OP level and general player level.
	// OP level allows: List warps, set new warps, remove existing warps.
	// General player level allows: List warps, warp to existing warps.

	private static Logger logger = null;
	/**
	 * Filled from getDescription in onEnable; its getName supplies the bracketed prefix of every
	 * log line and of the console-sender reply, so logging through these fields before onEnable
	 * would throw a NullPointerException.
	 */
	private static PluginDescriptionFile pdfFile = null;
	/**
	 * SQLite file name used in the JDBC URL; a bare file name like this resolves against the
	 * server process's working directory, and the field is set once in onEnable.
	 */
	private static String dbName = null;
	
	public void onEnable()
	{
		// This is the on enable method.  It is called after the plugin
		// has been loaded.
		// Remember to register an event if you want to see events.
		//
		// The logger is how you send messages that show in the Minecraft
		// log file.
		pdfFile = this.getDescription();
		getServer().getPluginManager().registerEvents(this, this);
		MyPlugin.logger = Logger.getLogger("Minecraft");
		MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Allows the admin to create multiple warp locations and allows players to warp to those locations. ");
		// sqlopen builds its JDBC URL from this static field, so it must be set before sqlInit
		// runs.
		MyPlugin.dbName = "Warpkeeper.db";
		this.sqlInit(MyPlugin.dbName);
	}


	/**
	 * Runs once at enable time on its own connection. The create statement is idempotent, so
	 * restarts keep existing rows, and the select afterwards only writes each row to the log. Any
	 * exception in either step is logged and swallowed, so enabling continues even when the table
	 * cannot be read, and the finally block closes the connection in every case.
	 */
	private void sqlInit(String dbName) {
		Connection connection = this.sqlopen(dbName);
		PreparedStatement statement = null;
		ResultSet data = null; 
		try {
			// Create a table if it has not been created.
			// The table is a warp destination.
			statement = connection.prepareStatement("create table if not exists warp (name varchar(16) primary key, world varchar(16), locx float, locy int, locz float);  ");
			// SQLite does not enforce the varchar(16) length, which matters because a hex-encoded
			// world UID is 73 characters: '#' plus two digits for each of the 36 characters of a
			// UUID string.
			this.sqlUpdate(connection,statement);
			// To help with debugging, the table's content is logged.
			statement = connection.prepareStatement("select * from warp order by name; ");
			data = this.sqlQuery(connection, statement);
			int count = 0;
			while (data.next()) {
				// Coordinates are read with getLong and getInt here, so the log shows x and z cut
				// to whole numbers, for example a stored 12.7 logs as 12, while the teleport path
				// reads them with getFloat.
				MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Warp destination '"+this.ampDecode(data.getString("name"))+"' in world '"+this.findWorld(data.getString("world")).getName()+"' ID ("+data.getString("world")+") at location ("+data.getLong("locx")+", "+data.getInt("locy")+", "+data.getLong("locz")+"). ");
				count++;
			}
			// count stays zero only when the select returned no rows, which also covers a freshly
			// created table.
			if (count == 0) {
				MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] No warp destinations defined. ");
			}
		} catch (Exception oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Exception: '"+oops.getMessage()+"'. ");
			oops.printStackTrace(System.err);
		} finally {
			this.sqlclose(connection);
		}
	}

	
	/**
	 * Loads the SQLite JDBC driver by name and opens a new connection on each call; the caller
	 * owns the returned connection and passes it to sqlclose. On a missing driver or any SQL error
	 * it logs and returns null, so the caller's next prepareStatement throws and lands in that
	 * caller's own catch block.
	 */
	private Connection sqlopen(String dbName) {
		Connection connection = null;
		try {
			// This is the setup required for the open source SQLite database.
			Class.forName("org.sqlite.JDBC");
			// MyPlugin.dbName is the name of the SQLite file.
			connection = DriverManager.getConnection("jdbc:sqlite:"+MyPlugin.dbName);
		} catch (ClassNotFoundException oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] You need the SQLite JBDC library.  DuckDuckGo it. ");
			oops.printStackTrace(System.err);
		} catch (SQLException oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] SQL Exception: '"+oops.getErrorCode()+"'. ");
			oops.printStackTrace();
		} catch (Exception oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Exception: '"+oops.getMessage()+"'. ");
			oops.printStackTrace(System.err);
		}

		return connection;
	}
	
	
	/**
	 * Executes a prepared select and returns its ResultSet, or null after logging if execution
	 * fails; the result is only readable while the connection is open, so callers read it before
	 * sqlclose.
	 */
	private ResultSet sqlQuery(Connection connection, PreparedStatement statement) {
		ResultSet data = null;
		try {
			data = statement.executeQuery();
		} catch (SQLException oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] SQL Exception: '"+oops.getErrorCode()+"'. ");
			oops.printStackTrace();
		} catch (Exception oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Exception: '"+oops.getMessage()+"'. ");
			oops.printStackTrace(System.err);
		}

		return data;
	}

	
	/**
	 * Executes an insert, delete or create statement and discards the update count. Failures such
	 * as a duplicate primary key are logged here and not rethrown, which is why the set and remove
	 * paths query the table again to learn whether the change took effect.
	 */
	private void sqlUpdate(Connection connection, PreparedStatement statement) {
		try {
			statement.executeUpdate();
		} catch (SQLException oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] SQL Exception: '"+oops.getErrorCode()+"'. ");
			oops.printStackTrace();
		} catch (Exception oops) {
			MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Exception: '"+oops.getMessage()+"'. ");
			oops.printStackTrace(System.err);
		}
	}

	
	/**
	 * Accepts null, so a finally block can call it even after sqlopen failed; errors while closing
	 * are only logged.
	 */
	private void sqlclose(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException oops) {
				MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] SQL Exception: '"+oops.getErrorCode()+"'. ");
				oops.printStackTrace();
			} catch (Exception oops) {
				MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Exception: '"+oops.getMessage()+"'. ");
				oops.printStackTrace(System.err);
			}
		}
	}

	
	// Encodes text as '#' followed by the hex code of each character.
	private static String hexEncode(String textValue) {
		// Integer.toHexString adds no leading zeros, so each character contributes as many digits
		// as its value needs; for the characters of a UUID string that is always two, so 'a'
		// (0x61) and '-' (0x2d) give "#612d".
		char byteValue[] = textValue.toCharArray();  
		String hexValue = "#";                       
		try {                                        
			for (int ix = 0; ix < byteValue.length; ix++ ) {
				hexValue = hexValue+Integer.toHexString(byteValue[ix]);
			}                                                                                                
		} catch (Exception oops) {                       
			return "#00";                     
		}                                            
		return hexValue;
	} 

	
	/**
	 * Reverses hexEncode by reading two hex digits per character after the leading '#', so "#612d"
	 * yields "a-". Text without the '#' returns an empty string, and a parse failure, such as an
	 * odd digit count running past the end, returns a single space; both then fail UUID.fromString
	 * in findWorld, which moves on to its next lookup.
	 */
	private static String hexDecode(String hexValue) {
		String textValue = ""; 
		if (hexValue.startsWith("#")) {
			try {      
				for (int ix = 1; ix < hexValue.length(); ix += 2) {
					textValue = textValue + (char) Integer.parseInt(hexValue.substring(ix, ix+2),16);
				}                                                                                                
			} catch (Exception oops) {                       
				return " ";                                
			}  
		}
		return textValue;
	}
	

	/**
	 * Replaces thirteen punctuation and space characters with named entities, so "my spot" is
	 * stored as "my&space;spot". Lookups encode the lowercased argument the same way, so the
	 * stored and searched forms can be compared directly in SQL.
	 */
	private String ampEncode(String text) {
		text = this.findReplace(text,"<","&lt;");
		text = this.findReplace(text,">",  "&gt;");
		text = this.findReplace(text,"(",  "&lparen;");
		text = this.findReplace(text,")",  "&rparen;");
		text = this.findReplace(text,"'",  "&apost;");
		text = this.findReplace(text,"\"", "&quote;");
		text = this.findReplace(text,"\\", "&bslash;");
		text = this.findReplace(text,"/",  "&slash;");
		text = this.findReplace(text," ",  "&space;");
		text = this.findReplace(text,",",  "&comma;"); 
		text = this.findReplace(text,"%",  "&percent;"); 
		text = this.findReplace(text,"-",  "&ndash;"); 
		text = this.findReplace(text,"?",  "&quest;"); 
		return text;
	}
	
	
	/**
	 * Inverts ampEncode entity by entity for display and for the case-insensitive name checks;
	 * text with no entities comes back unchanged.
	 */
	private String ampDecode(String text) {
		text = this.findReplace(text,"&lt;","<");
		text = this.findReplace(text,"&gt;",">");
		text = this.findReplace(text,"&lparen;","(");
		text = this.findReplace(text,"&rparen;",")");
		text = this.findReplace(text,"&apost;","'");
		text = this.findReplace(text,"&quote;","\"");
		text = this.findReplace(text,"&bslash;","\\");
		text = this.findReplace(text,"&slash;","/");
		text = this.findReplace(text,"&space;"," ");
		text = this.findReplace(text,"&comma;",",");
		text = this.findReplace(text,"&percent;","%");
		text = this.findReplace(text,"&ndash;","-");
		text = this.findReplace(text,"&quest;","?");
		return text;
	}


	// Replaces every occurrence of find in text with replace.
	private String findReplace(String text,String find,String replace) {
		boolean finding = true;
		int stringIx = 0;
		while (finding) {
			stringIx = text.indexOf(find);
			if (stringIx >= 0) {
			    // A match that covers the whole text becomes just the replacement, so "<" becomes
			    // "&lt;".
			    if (stringIx == 0 && stringIx + find.length() >= text.length() ) {
					text = replace;
			    } else if (stringIx == 0) {
					text = replace + text.substring(find.length(),text.length());
				} else if (stringIx + find.length() > text.length() ) {
					text = text.substring(0,stringIx) + replace;
				} else {
					text = text.substring(0,stringIx) + replace + text.substring(stringIx+find.length(),text.length());
				}
			} else {
				finding = false;
			}
		}
		return text;
	}
	
	
	/**
	 * Resolves a stored world value by trying, in order, a hex-encoded UID as written by the set
	 * command, a world name after ampDecode, and a plain UID string. Each failed try, whether a
	 * null result or an exception from UUID.fromString, falls through to the next. When none match
	 * it returns the world named "world", which is itself null if no world has that name.
	 */
	private World findWorld(String worldKey) {
		World world = null;
		try {
			world = this.getServer().getWorld(UUID.fromString(MyPlugin.hexDecode(worldKey)));
		} catch (Exception oops) {
			world = null;
		}
		if (world == null) {
			try {
				world = this.getServer().getWorld(this.ampDecode(worldKey));
			} catch (Exception oops) {
				world = null;
			}
		}
		if (world == null) {
			try {
				world = this.getServer().getWorld(UUID.fromString(worldKey));
			} catch (Exception oops) {
				world = null;
			}
		}
		if (world == null) {
			world = this.getServer().getWorld("world");
		}
		return world;
	}
	
	/**
	 * Answers only the "warp" label and only for players. No argument or "list" prints the names,
	 * one other argument is a destination to teleport to, two arguments are OP-only set or remove,
	 * and more than two get a usage message. It returns true for every warp label so the server
	 * prints no usage text of its own, and false for any other label.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Handles the in game command.
		// The command it is responding to is the user typing "warp" in the game.
 
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet data = null;
		boolean found = false;
 		int count = 0;
 		if (label.equalsIgnoreCase("warp")) {
			if (sender instanceof Player) {
				Player player = (Player) sender;
				// Warp is an easy one.  Warp to specific location.
				// Warp named location.  Warp list locations.
				// Warp set and warp remove are optionally availiable to OPs.
				connection = this.sqlopen(MyPlugin.dbName);
				try {
					// This branch and the "list" branch below build the same list: names in SQL
					// order, each single-quoted and separated by commas.
					if (args.length <= 0) {
						// Display all the warp destinations that have been
						// defined.
						statement = connection.prepareStatement("select * from warp order by name; ");
						data = this.sqlQuery(connection, statement);
						count = 0;
						String output = "<WARP> The following warp destinations exist: ";
						while (data.next()) {
							if (count == 0) {
								output = output + "'"+this.ampDecode(data.getString("name")) + "'";
							} else {
								output = output + ", '"+this.ampDecode(data.getString("name"))+"'";
							}
							count++;
						}
						output = output + ". ";
						if (count > 0) {
							player.sendMessage(output);
						} else {
							player.sendMessage("<WARP> No warp destinations have been defined. ");
						}
					} else if (args.length == 1) {
						// Show usage; OPs also see the set and remove commands.
						if (args[0].equals("help")) {
							// Only the lowercase "help" reaches here because the test uses
							// case-sensitive equals; "Help" or "HELP" goes to the destination
							// lookup below.
							if (player.isOp()) {
								player.sendMessage("<WARP> Issue /WARP [NAME] to warp to a warp location.  \n Issue /WARP [NAME] SET to set a new warp location.  \n Issue /WARP LIST to list all warp locations.  \n Issue /WARP [NAME] REMOVE to remove a warp location. ");
							} else {
								player.sendMessage("<WARP> Issue /WARP [NAME] to warp to a warp location.  \n Issue /WARP LIST to list all warp locations.  ");
							}
						} else if (args[0].equalsIgnoreCase("list") ) {
							// Display all the warp destinations that have been
							// defined.
							statement = connection.prepareStatement("select * from warp order by name; ");
							data = this.sqlQuery(connection, statement);
							count = 0;
							String output = "<WARP> The following warp destinations exist: ";
							while (data.next()) {
								if (count == 0) {
									output = output + "'"+this.ampDecode(data.getString("name"))+"'";
								} else {
									output = output + ", '"+this.ampDecode(data.getString("name"))+"'";
								}
								count++;
							}
							output = output + ". ";
							if (count > 0) {
								player.sendMessage(output);
							} else {
								player.sendMessage("<WARP> No warp destinations have been defined. ");
							}
						} else {
							// This is everything else.  Assume it is warp destination name.
							// If it is not found, issue a could not find an error message.
							statement = connection.prepareStatement("select * from warp where lower(name)=?; ");
							// The argument is lowercased and trimmed before encoding so that it
							// compares with lower(name) on the stored, encoded form.
							statement.setString(1,this.ampEncode(args[0].toLowerCase().trim()));
							data = this.sqlQuery(connection, statement);
							found = false;
							while (data.next()) {
								// Each returned row is checked again after decoding against the
								// raw argument, ignoring case; only rows that pass teleport the
								// player and set found.
								if (this.ampDecode(data.getString("name")).equalsIgnoreCase(args[0])) {
									found = true;
									// Starting from the player's own location keeps their yaw and
									// pitch, since only the world and coordinates are replaced; y
									// is the whole block height saved by set.
									Location destination = player.getLocation();
									destination.setWorld(this.findWorld(data.getString("world")));
									destination.setX(data.getFloat("locx"));
									destination.setY(data.getInt("locy"));
									destination.setZ(data.getFloat("locz"));
									player.teleport(destination);
									player.sendMessage("<WARP> You warp to destination '"+this.ampDecode(data.getString("name"))+"'. ");
								}
							}
							if (!found) {
								// Oops.  Could not find destination.
								player.sendMessage("<WARP> Warp destination '"+args[0]+"' does not exist. ");
							}
						}
					} else if (args.length == 2 ) {
						// Setting and removing warp destinations is for OPs only.
						if (player.isOp()) {
							if (args[1].equalsIgnoreCase("set")) {
								// Only the name "list" is refused, in any case, as the list command
								// recognises it, so "playlist" passes and "LIST" does not.
								if (!args[0].equalsIgnoreCase("list")) {
									// This is an easy thing.  Just take the warp name and 
									// associate that warp name with the current location.
									Location location = player.getLocation();
									// The case-insensitive lookup refuses names already present,
									// so "Spawn" cannot be added beside "spawn" even though
									// SQLite's default case-sensitive comparison on the primary
									// key would allow both.
									found = false;
									statement = connection.prepareStatement("select * from warp where lower(name)=?; ");
									statement.setString(1, this.ampEncode(args[0].toLowerCase().trim()));
									data = this.sqlQuery(connection, statement);
									while (data.next()) {
										if (this.ampDecode(data.getString("name")).equalsIgnoreCase(args[0])) {
											found = true;
											player.sendMessage("<WARP> Warp destination '"+this.ampDecode(data.getString("name"))+"' already exists. ");
										}
									}
									if (!found) {
										statement = connection.prepareStatement("insert into warp values(?, ?, ?, ?, ?);");
										// The name is stored trimmed with its case kept, while
										// every lookup lowercases it; the world column gets the
										// hex form of the world UID, which findWorld tries first.
										statement.setString(1,this.ampEncode(args[0].trim()));
										statement.setString(2, MyPlugin.hexEncode(location.getWorld().getUID().toString()));
										statement.setDouble(3, location.getX());
										// Y is stored as the block Y, so a player standing at 64.5
										// is saved at 64.
										statement.setInt(4, location.getBlockY());
										statement.setDouble(5,location.getZ());
										this.sqlUpdate(connection, statement);
										// Need to confirm it.  The insert may not result in a
										// change to the warp location table.  For instance,
										// a duplicate primary key.
										statement = connection.prepareStatement("select * from warp where lower(name)=?; ");
										statement.setString(1, this.ampEncode(args[0].toLowerCase().trim()));
										data = this.sqlQuery(connection, statement);
										while (data.next()) {
											if (this.ampDecode(data.getString("name")).equalsIgnoreCase(args[0])) {
												found = true;
												// The confirmation reads x, y and z with getInt, so
												// it shows whole numbers even though x and z were
												// stored with fractions.
												player.sendMessage("<WARP> Warp destination '"+this.ampDecode(data.getString("name"))+"' in world '"+this.findWorld(data.getString("world")).getName()+"' at ("+data.getInt("locx")+", "+data.getInt("locy")+", "+data.getInt("locz")+") defined.  You can remove it with /WARP "+this.ampDecode(data.getString("name"))+" REMOVE . ");
											}
										}
										if (!found) {
											player.sendMessage("<WARP> Unable to define warp destination '"+args[0]+"'. ");
										}
									}
								} else {
									player.sendMessage("<WARP> 'List' is not a valid warp destination name because it is a command used by this plugin. ");
								}
							} else if (args[1].equalsIgnoreCase("remove") ) {
								// Check if the named destination exists.
								// Remove the named the destination.
								statement = connection.prepareStatement("select * from warp where lower(name)=?; ");
								statement.setString(1, this.ampEncode(args[0].toLowerCase().trim()));
								data = this.sqlQuery(connection, statement);
								found = false;
								while (data.next()) {
									if (this.ampDecode(data.getString("name")).equalsIgnoreCase(args[0])) {
										found = true;
										// The delete uses the same encoded, lowercased key as the
										// lookup, so it removes every row whose stored name
										// lowercases to that key.
										statement = connection.prepareStatement("delete from warp where lower(name)=?; ");
										statement.setString(1, this.ampEncode(args[0].toLowerCase().trim()));
										this.sqlUpdate(connection, statement);
										// Check whether the delete worked.
										ResultSet checkData;
										statement = connection.prepareStatement("select * from warp where lower(name)=?; ");
										statement.setString(1, this.ampEncode(args[0].toLowerCase().trim()));
										// Because sqlUpdate does not rethrow, this fresh select is
										// how the outcome is learned; checkFound true means the
										// row survived the delete.
										checkData = this.sqlQuery(connection, statement);
										boolean checkFound = false;
										while (checkData.next()) {
											if (this.ampDecode(checkData.getString("name")).equalsIgnoreCase(args[0])) {
												checkFound = true;
											}
										}
										if (checkFound) {
											player.sendMessage("<WARP> Unable to remove Warp destination '"+args[0]+"'. ");
										} else {
											player.sendMessage("<WARP> Warp destination '"+args[0]+"' removed. ");
										}
									}
								}
								if (!found) {
									player.sendMessage("<WARP> Warp destination '"+args[0]+"' not found. ");
								}
							} else {
								// Two arguments whose second word is neither "set" nor "remove"
								// get both words echoed back along with the full OP usage text.
								player.sendMessage("<WARP> We do not know the meaning of '"+args[0]+" "+args[1]+"'.  " +
										"\n Issue /WARP [NAME] to warp to a warp location.  " +
										"\n Issue /WARP [NAME] SET to set a new warp location.  " +
										"\n Issue /WARP LIST to list all warp locations.  " +
										"\n Issue /WARP [NAME] REMOVE to remove a warp location. ");
							}
						} else {
							// Non-OPs get this refusal for any two-argument command before the
							// second word is examined.
							player.sendMessage("<WARP> You are not OP. ");
						}
					} else if (args.length > 2) {
						// Only the third argument is quoted back; any later arguments are ignored.
						player.sendMessage("<WARP> '"+args[2]+"' is not a valid option.  Issue /WARP to see a list of all warp destinations.  Issue /WARP [NAME] to warp to a warp destination.  Issue /WARP [NAME] SET to set a new warp destination.  Issue /WARP [NAME] REMOVE to remove a warp destination. ");
				    }
				} catch (Exception oops) {
					// Any exception thrown during dispatch is logged here without a message to the
					// player, and the command still returns true.
					MyPlugin.logger.info("["+MyPlugin.pdfFile.getName()+"] Exception: '"+oops.getMessage()+"'. ");
					oops.printStackTrace(System.err);
				} finally {
					this.sqlclose(connection);
				}
				return true;
			} else {
				// Senders that are not players, such as the console, get this reply because
				// teleporting needs a Player.
				sender.sendMessage("["+MyPlugin.pdfFile.getName()+"] This command can only be issued by a player in the game. ");
				return true;
			}
		}
		return false;
	}
}
