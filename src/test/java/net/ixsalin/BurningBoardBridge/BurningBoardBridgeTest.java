/*
 * Drives the plugin end to end. Each test writes config and language files into the plugin folder,
 * starts a ConsoleServer whose output is captured, and feeds it console lines. It then stops the
 * server and checks the printed text and the rows the plugin left in the MySQL boards wbb3 and
 * wbb4. Before each test the plugins folder is wiped and both board schemas are reloaded, so tests
 * start without files and with fresh tables, which the expected userID 1 relies on. Reflection
 * reaches the plugin's connection pool, and one test drives MiniConnectionPoolManager directly.
 */
package net.ixsalin.BurningBoardBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.ixsalin.BurningBoardBridge.SQLSource.MiniConnectionPoolManager;

import org.bukkit.ConsoleServer;
import org.junit.Before;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

/**
 * Runs the plugin as the stand-in server loads it from plugin.yml, in target/server (Surefire's
 * working folder), against the stand-in board databases wbb3 and wbb4 on 127.0.0.1.
 */
public class BurningBoardBridgeTest {

    /**
     * Relative to the working folder; its parent folder, plugins, is what freshServerAndBoards
     * deletes.
     */
    private static final File PLUGIN_FOLDER = new File("plugins/BurningBoard Bridge");
    /**
     * Nested YAML with one key per line, so writeConfig can swap a single line by its key;
     * Database Name wbb3 with version 3.X makes the WBB 3 board the default.
     */
    private static final String CONFIG = "Config:\n"
            + "  Generally:\n    Language: EN\n    Server name: Skyblock\n    Board URL: http://board.test\n"
            + "  Database:\n    MySQL Server Host: 127.0.0.1\n    MySQL Server Port: 3306\n"
            + "    Database Username: bbbridge\n    Database Passwort: bbbridge\n    Database Name: wbb3\n"
            + "    WBB Version: 3.X\n    WCF Installation Number: 1\n"
            + "  Player:\n    Join message: 'yes'\n    Leave message: 'yes'\n"
            + "  Registration:\n    Everyone group ID: 2\n    Users group ID: 5\n    User rank ID: 7\n    Usertitle: Member\n";
    /**
     * Serves both as a writeConfig line that moves the plugin to the wbb4 board and as the text
     * run looks for in config.yml to pick the database for sql lines.
     */
    private static final String WBB4 = "Database Name: wbb4";

    private ByteArrayOutputStream output;
    private ConsoleServer server;
    private PrintStream console;

    @Before
    public void freshServerAndBoards() throws Exception {
        if (PLUGIN_FOLDER.getParentFile().exists()) {
            try (Stream<Path> files = Files.walk(PLUGIN_FOLDER.getParentFile().toPath())) {
                // Reverse path order puts every file before the folder that holds it, so each
                // folder is already empty when File.delete reaches it; a failed delete is ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        for (String board : new String[] {"wbb3", "wbb4"}) {
            // The schema scripts are found from the basedir system property, not from the working
            // folder.
            String schema = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs/board", board + ".sql")), StandardCharsets.UTF_8);
            // allowMultiQueries lets one execute call run a whole script of many statements;
            // connect joins the login onto this option with &.
            try (Connection con = connect(board + "?allowMultiQueries=true"); Statement st = con.createStatement()) {
                st.execute(schema);
            }
        }
    }

    // The first start writes and loads config.yml and lang/EN.yml; later starts load edits.
    @Test
    public void firstStartWritesDefaultFilesAndLaterStartsLoadEdits() throws Exception {
        // No config.yml exists yet, so this start writes the defaults, and the join message shows
        // the default server name Minecraft.
        String first = run("join Steve 10.0.0.5");
        String config = read("config.yml");
        assertTrue(config.startsWith("# Please use a database with a password protection!"));
        assertTrue(config.contains("MySQL Server Host: example.net") && config.contains("WBB Version: 3.X"));
        assertTrue(read("lang/EN.yml").contains("Join Message: '&c%player &ajoined %servername!'"));
        assertTrue(first.contains("§cSteve §ajoined Minecraft!"));

        writeConfig();
        // The test config sets the server name to Skyblock, and the edited language text must come
        // through with its & colour codes turned into §.
        write("lang/EN.yml", read("lang/EN.yml").replace("&ajoined", "&ehopped onto"));
        assertTrue(run("join Steve 10.0.0.5").contains("§cSteve §ehopped onto Skyblock!"));
    }

    // The configured language picks its file.
    @Test
    public void configuredLanguagePicksItsFile() throws Exception {
        writeConfig("Language: DE");
        // DE.yml holds only the join message, and its & codes must still show as § in the output.
        write("lang/DE.yml", "Join Message: '&c%player &aist %servername beigetreten!'\n");
        assertTrue(run("join Steve 10.0.0.5").contains("§cSteve §aist Skyblock beigetreten!"));
    }

    // A missing language file falls back to EN.yml, which is written when it is missing too.
    @Test
    public void missingLanguageFallsBackToEnglish() throws Exception {
        writeConfig("Language: FR");
        String out = run("join Steve 10.0.0.5");
        assertTrue(out.contains("Unable to load lang/FR.yml"));
        assertTrue(new File(PLUGIN_FOLDER, "lang/EN.yml").exists());
        assertTrue(out.contains("§cSteve §ajoined Skyblock!"));
    }

    // A known version adds the UUID column; any other prints Error(#023) and stays inactive.
    @Test
    public void connectingAddsUuidColumnAndRefusesUnknownVersions() throws Exception {
        writeConfig(WBB4, "WBB Version: 4.X");
        // An empty run only starts and stops the plugin; SHOW COLUMNS with LIKE then gives one row
        // per matching column.
        run();
        assertEquals(1, rows("wbb4", "SHOW COLUMNS FROM wcf1_user LIKE 'UUID'").size());

        // writeConfig starts from CONFIG each time, so this is the wbb3 board again with only the
        // version changed.
        writeConfig("WBB Version: 5.X");
        String out = run("join Steve 10.0.0.5 bbbridge.register", "cmd Steve register steve@mail.test secret");
        // The console error keeps the raw &c code, while the player's copy two checks below has it
        // turned into §c.
        assertTrue(out.contains("[BurningBoard Bridge] Error(#023) > &cThere's something wrong in the configuration file!"));
        // The server's default join text, printed unchanged, shows the plugin did not handle the
        // join.
        assertTrue(out.contains("Steve joined the game"));
        assertTrue(out.contains("[Steve] §cThere's something wrong in the configuration file!"));
    }

    // Registers on WBB 3: password SHA-1(salt + SHA-1(salt + SHA-1(password))), the salt
    // SHA-1 of name, mail, address and time; the group rows carry the configured group IDs.
    @Test
    public void registersOnWbb3Board() throws Exception {
        writeConfig();
        // Words after join's address are permissions, so Steve holds bbbridge.register.
        String out = run("join Steve 10.0.0.5 bbbridge.register", "cmd Steve register steve@mail.test secret");
        assertTrue(out.contains("[Steve] §aSuccessfully registered, Welcome! Board-URL: §9http://board.test§a."));
        List<String> user = rows("wbb3", "SELECT userID, UUID, username, email, password, salt, registrationDate, registrationIpAddress, rankID, userTitle FROM wcf1_user");
        assertEquals(1, user.size());
        // Columns follow the SELECT order: row[6] is registrationDate and row[7] the address.
        String[] row = user.get(0).split("\\|");
        // The salt depends on the registration time, so it is rebuilt from the stored date rather
        // than known in advance.
        String salt = sha1("Steve" + "steve@mail.test" + "10.0.0.5" + row[6]);
        assertEquals(Arrays.asList("1", uuid("Steve"), "Steve", "steve@mail.test", sha1(salt + sha1(salt + sha1("secret"))), salt, row[6], "10.0.0.5", "7", "Member"), Arrays.asList(row));
        // Groups 2 and 5 are the Everyone and Users group IDs from CONFIG; rankID 7 and title
        // Member come from the same section.
        assertEquals(Arrays.asList("1|2", "1|5"), rows("wbb3", "SELECT userID, groupID FROM wcf1_user_to_groups ORDER BY groupID"));
        // wbb1_1_user holds the userID followed by the registration date three times.
        assertEquals(Arrays.asList("1|" + row[6] + "|" + row[6] + "|" + row[6]), rows("wbb3", "SELECT * FROM wbb1_1_user"));
    }

    // Registers on WBB 4: password bcrypt(bcrypt(password, salt), salt).
    @Test
    public void registersOnWbb4Board() throws Exception {
        writeConfig(WBB4, "WBB Version: 4.X");
        String out = run("join Steve 10.0.0.5 bbbridge.register", "cmd Steve register steve@mail.test secret");
        assertTrue(out.contains("[Steve] §aSuccessfully registered, Welcome! Board-URL: §9http://board.test§a."));
        String[] row = rows("wbb4", "SELECT UUID, username, email, password, accessToken, rankID, userTitle FROM wcf1_user").get(0).split("\\|");
        // A bcrypt string begins with its salt: "$2a$08$" is 7 characters plus 22 salt characters,
        // 29 in all, and hashing again with that salt must give the stored value.
        String salt = row[3].substring(0, 29);
        assertTrue(salt.startsWith("$2a$08$"));
        assertEquals(BCrypt.hashpw(BCrypt.hashpw("secret", salt), salt), row[3]);
        // The 20 random bytes of getAccessToken, at two lowercase hex digits each.
        assertTrue(row[4].matches("[0-9a-f]{40}"));
        assertEquals(Arrays.asList(uuid("Steve"), "Steve", "steve@mail.test", "7", "Member"), Arrays.asList(row[0], row[1], row[2], row[5], row[6]));
        // On WBB 4 the table is wcf1_user_to_group, on WBB 3 wcf1_user_to_groups.
        assertEquals(Arrays.asList("1|2", "1|5"), rows("wbb4", "SELECT userID, groupID FROM wcf1_user_to_group ORDER BY groupID"));
        // The new user must get exactly one option row.
        assertEquals(Arrays.asList("1"), rows("wbb4", "SELECT userID FROM wcf1_user_option_value"));
    }

    // /register refuses players without permission, wrong argument counts and repeats; /reg
    // is the same command.
    @Test
    public void registerRefusals() throws Exception {
        writeConfig();
        // Alex joins without the permission; Steve's first reg has one argument instead of two and
        // gets the usage text; the final register repeats a success.
        String out = run("join Alex 10.0.0.6", "cmd Alex register alex@mail.test secret",
                "join Steve 10.0.0.5 bbbridge.register", "cmd Steve reg steve@mail.test",
                "cmd Steve reg steve@mail.test secret", "cmd Steve register steve@mail.test secret");
        assertTrue(out.contains("[Alex] §cYou have no permissions for this command!"));
        assertTrue(out.contains("[Steve] §7Use '/register <Email> <Password>'."));
        assertTrue(out.contains("[Steve] §aSuccessfully registered"));
        assertTrue(out.contains("[Steve] §cYou are already registered!"));
        // Only the one successful registration reaches the board.
        assertEquals(Arrays.asList("Steve"), rows("wbb3", "SELECT username FROM wcf1_user"));
    }

    // A player already on the board by name is linked to the UUID, not registered twice.
    @Test
    public void registerLinksPlayerKnownByName() throws Exception {
        writeConfig(WBB4, "WBB Version: 4.X");
        run();
        // The sql row is added after Steve joined, so register has to find the account by name and
        // fill in the UUID instead of inserting a second row.
        String out = run("join Steve 10.0.0.5 bbbridge.register", "sql INSERT INTO wcf1_user (username) VALUES ('Steve')",
                "cmd Steve register steve@mail.test secret", "no open statements");
        assertTrue(out.contains("[Steve] §cYou are already registered!"));
        assertEquals(Arrays.asList("Steve|" + uuid("Steve")), rows("wbb4", "SELECT username, UUID FROM wcf1_user"));
    }

    // Join links the board account by name and closes its statements; join, quit and
    // kick messages.
    @Test
    public void joinLinksAccountAndAnnouncesPlayers() throws Exception {
        writeConfig();
        run();
        // Alex is on the board before joining, so the join has to find him by name; the check that
        // follows needs the lookup to have left no statement open.
        String out = run("sql INSERT INTO wcf1_user (username) VALUES ('Alex')", "join Alex 10.0.0.6", "no open statements", "quit Alex",
                "join Steve 10.0.0.5", "kick Steve");
        assertEquals(Arrays.asList(uuid("Alex")), rows("wbb3", "SELECT UUID FROM wcf1_user WHERE username = 'Alex'"));
        // The statement check prints nothing, so the join and leave lines follow each other
        // directly.
        assertTrue(out.contains("§cAlex §ajoined Skyblock!\n§cAlex §aleft Skyblock!\n"));
        // A kick shows the same leave message as a quit.
        assertTrue(out.contains("§cSteve §aleft Skyblock!"));
    }

    // Join and leave messages are left alone when set to no.
    @Test
    public void messagesSetToNoAreLeftAlone() throws Exception {
        writeConfig("Join message: 'no'", "Leave message: 'no'");
        String out = run("join Steve 10.0.0.5", "quit Steve", "join Alex 10.0.0.6", "kick Alex");
        // Both events keep the server's default texts.
        assertTrue(out.contains("Steve joined the game\nSteve left the game\nAlex joined the game\nAlex left the game\n"));
    }

    // Stop closes the plugin's database connections.
    @Test
    public void stopClosesConnections() throws Exception {
        writeConfig();
        // start and stop are called separately from run so connections can be counted while the
        // server is up.
        start();
        server.handle("join Steve 10.0.0.5");
        assertTrue(boardConnections() > 0);
        stop();
        // Polls up to 50 times at 100 ms, since the database may list a closed connection for a
        // short time after it is closed.
        for (int i = 0; i < 50 && boardConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, boardConnections());
    }

    // The pool hands a given-back connection out again and ends in TimeoutException when the
    // database can't be reached.
    @Test
    public void poolReusesConnectionsAndTimesOutWhenUnreachable() throws Exception {
        MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();
        dataSource.setServerName("127.0.0.1");
        dataSource.setDatabaseName("wbb3");
        dataSource.setUser("bbbridge");
        dataSource.setPassword("bbbridge");
        // A pool of one: the first connection must be given back before a second one can be handed
        // out.
        MiniConnectionPoolManager pool = new MiniConnectionPoolManager(dataSource, 1);
        long id;
        try (Connection con = pool.getValidConnection()) {
            id = connectionId(con);
        }
        try (Connection con = pool.getValidConnection()) {
            // Closing through try-with-resources returns the connection to the pool, and an equal
            // CONNECTION_ID shows the same server connection was reused rather than a new one
            // opened.
            assertEquals(id, connectionId(con));
        }
        pool.dispose();

        // With port 1 the connection attempt is expected to fail, and the pool wraps the
        // SQLException in TimeoutException.
        dataSource.setPort(1);
        try {
            new MiniConnectionPoolManager(dataSource, 1).getValidConnection();
            // AssertionError is an Error, so the catch below, which takes only TimeoutException,
            // does not swallow it.
            throw new AssertionError("no TimeoutException");
        } catch (MiniConnectionPoolManager.TimeoutException expected) {
        }
    }

    private void start() throws Exception {
        output = new ByteArrayOutputStream();
        console = System.out;
        PrintStream out = new PrintStream(output, true, "UTF-8");
        // Everything the server and the plugin print through System.out lands in output, flushed
        // on every line.
        System.setOut(out);
        server = new ConsoleServer(out);
        server.start();
    }

    private void stop() throws Exception {
        try {
            server.stop();
        } finally {
            // Restoring in finally keeps later tests from writing into the captured stream even
            // when onDisable throws; the captured text is then echoed so it appears in the test
            // log.
            System.setOut(console);
            console.print(output.toString("UTF-8"));
        }
    }

    /**
     * Starts the server, runs the console lines (and `sql` lines against the configured board, and
     * `no open statements`, which checks the plugin's pooled connection), stops it.
     */
    private String run(String... lines) throws Exception {
        start();
        try {
            for (String line : lines) {
                if (line.startsWith("sql ")) {
                    // Each sql line runs on its own fresh connection, to wbb4 when config.yml
                    // holds the WBB4 line and to wbb3 otherwise.
                    try (Connection con = connect(read("config.yml").contains(WBB4) ? "wbb4" : "wbb3"); Statement st = con.createStatement()) {
                        st.executeUpdate(line.substring(4));
                    }
                } else if (line.equals("no open statements")) {
                    // Reads the server's private plugin field, then the plugin's database field,
                    // then its conPool.
                    Object database = field(field(server, "plugin"), "database");
                    // Recycled connections are handed out last-in first-out, so this is the
                    // connection the plugin gave back most recently, and it must have no open
                    // statements.
                    try (Connection con = ((MiniConnectionPoolManager) field(database, "conPool")).getValidConnection()) {
                        assertEquals(0, ((com.mysql.jdbc.Connection) con).getActiveStatementCount());
                    }
                } else {
                    server.handle(line);
                }
            }
        } finally {
            stop();
        }
        // Read after stop, so the Disabling line and anything onDisable printed are included.
        return output.toString("UTF-8");
    }

    private static void writeConfig(String... lines) throws IOException {
        String config = CONFIG;
        for (String line : lines) {
            // Replaces the first line whose key matches the text before the colon, keeping its
            // indentation: "Language: DE" turns "    Language: EN" into "    Language: DE". The
            // key is used as a regex, and a key that is not found leaves the config unchanged.
            config = config.replaceFirst("(?m)^(\\s*)" + line.substring(0, line.indexOf(':')) + ":.*$", "$1" + line);
        }
        write("config.yml", config);
    }

    private static void write(String file, String text) throws IOException {
        File target = new File(PLUGIN_FOLDER, file);
        // Creates lang/ and the plugin folder itself when a test writes a file before any start.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(PLUGIN_FOLDER, file).toPath()), StandardCharsets.UTF_8);
    }

    private static Connection connect(String database) throws SQLException {
        // Adds the login after & when the name already carries options, e.g.
        // "wbb3?allowMultiQueries=true", and after ? otherwise.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database + (database.contains("?") ? "&" : "?")
                + "user=bbbridge&password=bbbridge&useSSL=false");
    }

    /** The rows of a query, each its columns joined by '|'. */
    private static List<String> rows(String database, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection con = connect(database); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // String.valueOf turns a SQL NULL in the first column into the text "null", and
                // StringBuilder.append does the same for later columns.
                StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Connections of the board user other than the one counting them. */
    private static int boardConnections() throws SQLException {
        // PROCESSLIST lists the user's connections to every database, so connections to wbb4 count
        // too; CONNECTION_ID() leaves out the counting connection itself.
        return rows("wbb3", "SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'bbbridge' AND ID <> CONNECTION_ID()").size();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at inherited fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static long connectionId(Connection con) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT CONNECTION_ID()")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static String uuid(String name) {
        // The name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the name, which the tests
        // expect the plugin to store for a player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so each hash is 40 lowercase hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
