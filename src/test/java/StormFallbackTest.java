/*
 * Runs the built plug-in jar end to end. Each test calls run, which starts StandInProxy in a
 * separate JVM over a fresh plugins folder, feeds it scripted lines on standard input and returns
 * everything the process printed. The assertions then look in that text for the proxy's printouts,
 * such as "bob connected to hub", and for the plug-in's chat and log lines. The statsEndpoint
 * field goes to the child as a system property, so stats pings go to port 1 on loopback unless a
 * test first points it at a StatsServer. The build must have produced target/StormFallback.jar and
 * target/classpath.txt before any test runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the stand-in proxy (stubs/) on the built jar, in a fresh plugins folder, and reads what it prints.
class StormFallbackTest {

    /**
     * JUnit gives every test method a new empty directory here, so jars and configs written by one
     * test never reach another.
     */
    @TempDir
    Path plugins;
    /**
     * run reads this when it builds the command line, so a test must change it before calling run,
     * as the stats test does.
     */
    String statsEndpoint = "http://127.0.0.1:1/stats.php";

    // config: lines that override the shipped config.yml (the later key wins); none leaves the plug-in to copy it
    String run(String config, String... lines) throws Exception {
        // Files.copy fails when the target already exists, so run can be called only once per
        // test.
        Files.copy(Path.of("target/StormFallback.jar"), plugins.resolve("StormFallback.jar"));
        // Appending the overrides to the shipped file keeps every other shipped key in the written
        // config.
        if (!config.isEmpty()) {
            Files.createDirectories(plugins.resolve("StormFallback"));
            Files.writeString(plugins.resolve("StormFallback/config.yml"),
                    Files.readString(Path.of("src/main/resources/config.yml")) + config);
        }
        // target/test-classes holds StandInProxy, and classpath.txt holds the dependency
        // classpath. trim drops the file's trailing newline, which would otherwise stick to the
        // last path entry. Stderr is merged so that warnings land in the same text.
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstormfallback.stats.endpoint=" + statsEndpoint, "-cp",
                "target/test-classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim(),
                "StandInProxy", plugins.toString()).redirectErrorStream(true).start();
        // Closing the writer ends the child's input, and that is what lets its read loop finish;
        // without it readAllBytes below would wait forever.
        try (Writer input = new OutputStreamWriter(proxy.getOutputStream())) {
            input.write(String.join("\n", lines) + "\n");
        }
        // Reading all output before waitFor keeps a full pipe from stalling the child; the read
        // ends only when the process closes its output.
        String out = new String(proxy.getInputStream().readAllBytes());
        assertEquals(0, proxy.waitFor(), out);
        return out;
    }

    /**
     * The text is a regular expression, and limit -1 keeps trailing empty parts so that a match at
     * the very end still counts. For example, "bob x" split on "x" gives two parts, so one match;
     * without -1 the trailing empty part is dropped and the count is zero.
     */
    static int count(String out, String text) {
        return out.split(text, -1).length - 1;
    }

    @Test
    void enableCopiesTheFilesAndLogsTheVersion() throws Exception {
        // With no overrides the plug-in must write config.yml, en.yml and hu.yml itself. The stats
        // warning is expected because nothing answers on port 1.
        String out = run("");
        assertTrue(out.contains("[StormFallback] StormFallback V2.1.5"), out);
        assertTrue(out.contains("[WARNING] [StormFallback] Stats error"), out);
        for (String file : List.of("config.yml", "en.yml", "hu.yml")) {
            assertTrue(Files.exists(plugins.resolve("StormFallback").resolve(file)), file);
        }
    }

    @Test
    void kickFromAWatchedServerGoesToTheLeastCrowdedFallback() throws Exception {
        // lobby already holds alice and hub is empty, so bob, kicked from survival, is expected on
        // hub. carol's ban reason and alice's kick from lobby must each end in a plain disconnect
        // with no chat line.
        String out = run("fallback: [lobby, hub]\n", "server survival up", "server lobby up", "server hub up",
                "join alice lobby", "join bob survival", "kick bob Restarting",
                "join carol survival", "kick carol You are BANNED", "kick alice Bye");
        // A text block only matches as one unbroken run of lines, so both messages must come right
        // before the connection line.
        assertTrue(out.contains("""
                bob sees: The server is restarting, you were moved to a fallback server.
                bob sees: You will be reconnected when it is back.
                bob connected to hub"""), out);
        assertTrue(out.contains("carol disconnected: You are BANNED") && !out.contains("carol sees"), out);
        assertTrue(out.contains("alice disconnected: Bye") && !out.contains("alice sees"), out);
    }

    @Test
    void hungarianLanguageFile() throws Exception {
        String out = run("language: hu\n", "server survival up", "server lobby up", "join bob survival", "kick bob x");
        assertTrue(out.contains("bob sees: A szerver újraindul, átkerültél egy tartalék szerverre."), out);
    }

    @Test
    void queuedPlayerArrivingOnTheLobbyIsAnnouncedToIt() throws Exception {
        String out = run("", "server survival up", "server lobby up", "join bob survival", "kick bob Restarting");
        assertTrue(out.contains("lobby gets on storm:fallback: start 120 survival"), out);
    }

    @Test
    void reconnectTaskTakesThePlayerBackWhenTheServerIsUp() throws Exception {
        String out = run("reconnect-delay: 1\nretry-interval: 0\n", "server survival up", "server lobby up",
                "join bob survival", "kick bob Restarting", "wait 1.5", "command bob reconnect");
        assertTrue(out.contains("bob sees: Reconnecting to survival..."), out);
        assertTrue(out.contains("""
                bob connected to survival
                survival gets on storm:fallback: stop"""), out);
        assertTrue(out.contains("bob sees: You have no server to reconnect to."), out);
    }

    @Test
    void reconnectTaskGivesUpAfterMaxRetries() throws Exception {
        // survival goes down before the kick, so every retry fails. With max-retries 2 and 3.5
        // seconds of waiting, the test expects exactly one "still unavailable" line and a stop
        // sent to lobby.
        String out = run("reconnect-delay: 1\nretry-interval: 0\nmax-retries: 2\n", "server survival up",
                "server lobby up", "join bob survival", "server survival down", "kick bob Restarting", "wait 3.5");
        assertEquals(1, count(out, "bob sees: The server is still unavailable."), out);
        assertTrue(out.contains("lobby gets on storm:fallback: stop"), out);
    }

    @Test
    void reconnectCommand() throws Exception {
        // Five reconnect commands are spread over two kicks, and the second kick comes after
        // survival goes down. Across them the assertions count one success, exactly one "still
        // unavailable" and two "no server" answers.
        String out = run("reconnect-delay: 60\nmax-retries: 2\n", "server survival up", "server lobby up",
                "join bob survival", "command bob reconnect", "kick bob Restarting", "command bob reconnect",
                "kick bob Restarting", "server survival down", "command bob reconnect", "command bob reconnect",
                "command bob reconnect");
        assertTrue(out.contains("""
                bob sees: Reconnecting...
                bob connected to survival"""), out);
        assertEquals(1, count(out, "still unavailable"), out);
        assertEquals(2, count(out, "no server to reconnect"), out);
    }

    @Test
    void goingToAWatchedServerThatIsDownQueuesThePlayerOnAFallback() throws Exception {
        // bob's failed switch to survival must land him on lobby, with the start message, before
        // he moves on to creative. dave, joining survival directly, must get the same start
        // message on lobby.
        String out = run("", "server survival down", "server lobby up", "server creative up", "join bob creative",
                "connect bob survival", "connect bob creative", "join dave survival");
        assertTrue(out.contains("""
                bob could not connect to survival
                bob connected to lobby
                lobby gets on storm:fallback: start 120 survival
                bob connected to creative"""), out);
        assertTrue(out.contains("dave connected to lobby\nlobby gets on storm:fallback: start 120 survival"), out);
        assertEquals(2, count(out, "restarting"), out);
    }

    @Test
    void serverSelectorMovesThePlayer() throws Exception {
        // The words after the channel reach the plug-in as writeUTF strings, "connect" and then
        // the server name. The replies are expected in Hungarian although no language override is
        // given.
        String out = run("", "server lobby up", "server hub up", "join bob lobby",
                "message bob storm:serverselector connect hub", "message bob storm:serverselector connect nowhere");
        assertTrue(out.contains("bob connected to hub"), out);
        assertTrue(out.contains("bob sees: Átirányítás a hub szerverre..."), out);
        assertTrue(out.contains("bob sees: A szerver nem található: nowhere"), out);
    }

    @Test
    void disableStopsTheReconnectTask() throws Exception {
        // StandInProxy calls onDisable after its input ends, and the scheduler's cancel log must
        // report exactly one task.
        assertTrue(run("").contains("Scheduler: cancel(StormFallback) stopped 1 task(s)"));
    }

    @Test
    void statsPingReachesTheStatsServerAndItsAnswerIsLogged() throws Exception {
        // Port 0 lets the system pick a free port, which is written into statsEndpoint before run
        // starts the child.
        HttpServer stats = StatsServer.start(0);
        statsEndpoint = "http://127.0.0.1:" + stats.getAddress().getPort() + "/stats.php";
        try {
            String out = run("");
            // pings can be read directly because the stats server runs in this JVM, not in the
            // child. time is checked as epoch milliseconds within a minute of now.
            assertEquals(1, StatsServer.pings.size());
            String serverId = StatsServer.pings.keySet().iterator().next();
            long time = Long.parseLong(StatsServer.pings.get(serverId).get(0));
            assertTrue(Math.abs(System.currentTimeMillis() - time) < 60_000, "time " + time);
            assertTrue(out.contains("[StormFallback] Stats sent: 200\n[INFO] [StormFallback] Response: pings from "
                    + serverId + ": 1"), out);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            stats.stop(0);
        }
    }
}
