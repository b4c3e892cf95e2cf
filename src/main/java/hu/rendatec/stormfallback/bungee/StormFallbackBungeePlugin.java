/*
 * Core of the fallback system on a BungeeCord proxy: it loads the config and language files,
 * registers the command and listeners, and owns the reconnect queue mapping player UUIDs to the
 * server they should return to. When a monitored server kicks a player for a reason not on the
 * ignore list, the player is moved to the least-populated fallback and queued. A repeating task
 * then retries the original server until it succeeds, hits the retry limit or passes the timeout.
 * Messages on storm:fallback tell the backend server to start or stop.
 */
package hu.rendatec.stormfallback.bungee;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public final class StormFallbackBungeePlugin extends Plugin implements Listener {

    /**
     * These three collections are replaced wholesale by loadConfiguration, so the empty defaults
     * only hold before that or if loading fails.
     */
    private List<String> fallbackServers = new ArrayList<>();
    private Set<String> monitoredServers = new HashSet<>();
    private List<String> ignoreReasons = new ArrayList<>();

    /**
     * A ConcurrentHashMap, because event handlers, connect callbacks, the command and the
     * scheduler all add and remove entries.
     */
    private final Map<UUID, ReconnectData> reconnectQueue = new ConcurrentHashMap<>();

    /**
     * Timing values are in seconds: reconnectDelay is the task period, retryInterval the minimum
     * gap between one player's attempts, and reconnectTimeout the total budget since the entry was
     * created.
     */
    private int reconnectDelay;
    private int reconnectTimeout;
    private int retryInterval;
    private int maxRetries;
    private boolean debug;

    private LangManager lang;

    @Override
    public void onEnable() {
        // Copying the files first means a first start finds defaults to load; configuration must
        // be loaded before lang or any setting is used.
        loadFiles();
        loadConfiguration();

        new StatsSender(this).sendPing();

        ProxyServer.getInstance().getPluginManager().registerListener(this, this);
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new ReconnectCommand(this));
        ProxyServer.getInstance().getPluginManager().registerListener(this, new ServerConnectListener(this));
        ProxyServer.getInstance().getPluginManager().registerListener(this, new ServerSelectorListener(this));

        startReconnectTask();
        getLogger().info("StormFallback V2.1.5");

    }

    @Override
    public void onDisable() {
        // Cancelling all of this plugin's tasks stops the retry loop before the queue is emptied.
        ProxyServer.getInstance().getScheduler().cancel(this);
        reconnectQueue.clear();
    }

    @EventHandler
    public void onServerKick(ServerKickEvent event) {

        if (event.getKickedFrom() == null) return;
        String serverName = event.getKickedFrom().getName();

        if (!monitoredServers.contains(serverName)) return;

        // The reason is flattened to lower-case plain text so ignore entries match
        // case-insensitively as substrings, e.g. an entry Banned matches the reason You are
        // banned!.
        String reason = event.getKickReasonComponent() != null
                ? TextComponent.toPlainText(event.getKickReasonComponent()).toLowerCase()
                : "";

        for (String ignore : ignoreReasons) {
            if (reason.contains(ignore.toLowerCase())) return;
        }

        ProxiedPlayer player = event.getPlayer();
        ServerInfo fallback = getAvailableFallback();

        if (fallback == null) {
            getLogger().severe("Nincs fallback szerver!");
            return;
        }

        // put overwrites any existing entry, so a repeated kick restarts the attempt count and
        // timeout.
        reconnectQueue.put(player.getUniqueId(), new ReconnectData(serverName));
        player.sendMessage(lang.get("server-restarting"));
        player.sendMessage(lang.get("auto-reconnect"));

        // Cancelling the kick and setting the cancel server keeps the player on the proxy and
        // moves them to the fallback instead of disconnecting them.
        event.setCancelled(true);
        event.setCancelServer(fallback);
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {

        ProxiedPlayer player = event.getPlayer();
        String serverName = event.getServer().getInfo().getName();

        // Only arrivals on a fallback server, with names compared ignoring case and a pending
        // queue entry, send start with the timeout and the awaited server.
        if (fallbackServers.stream().anyMatch(serverName::equalsIgnoreCase)) {

            ReconnectData data = reconnectQueue.get(player.getUniqueId());

            if (data != null) {
                sendPluginMessage(event.getServer(), "start", reconnectTimeout, data.serverName);
            }
        }
    }

    private void startReconnectTask() {

        // Runs every reconnectDelay seconds, first after the same delay; the iterator lets entries
        // be removed in place while the map is still modified concurrently.
        ProxyServer.getInstance().getScheduler().schedule(this, () -> {

            Iterator<Map.Entry<UUID, ReconnectData>> it = reconnectQueue.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<UUID, ReconnectData> entry = it.next();
                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(entry.getKey());

                if (player == null) {
                    it.remove();
                    continue;
                }

                ReconnectData data = entry.getValue();

                long now = System.currentTimeMillis();

                // Throttles per player: with retry-interval 10 and a 5-second period, an entry is
                // tried at most every other pass; lastAttempt 0 makes a new entry eligible at
                // once.
                if (now - data.lastAttempt < retryInterval * 1000L) {
                    continue;
                }

                // The timestamp and counter are updated before the asynchronous connect, so the
                // next pass sees this attempt even while it is pending.
                data.lastAttempt = now;
                data.attempts++;

                ServerInfo target = ProxyServer.getInstance().getServerInfo(data.serverName);

                if (target == null) {
                    debug("Server nem létezik: " + data.serverName);
                    it.remove();
                    continue;
                }

                debug("Reconnect attempt " + data.attempts + " -> " + data.serverName);

                player.sendMessage(lang.get("reconnecting",
                        Map.of("%server%", data.serverName)));

                player.connect(target, (success, error) -> {

                    if (error == null) {

                        debug("Sikeres reconnect: " + data.serverName);
                        reconnectQueue.remove(player.getUniqueId());
                        sendPluginMessage(player.getServer(), "stop", 0, null);

                    } else {

                        debug("Reconnect fail: " + error.getMessage());

                        // Gives up on either limit: with max-retries 5, the fifth failed attempt
                        // ends it, and with reconnect-timeout 60, any failure after 60 seconds
                        // does; otherwise the entry waits for the next pass.
                        if (data.attempts >= maxRetries ||
                                System.currentTimeMillis() - data.startTime > reconnectTimeout * 1000L) {

                            player.sendMessage(lang.get("server-unavailable"));
                            sendPluginMessage(player.getServer(), "stop", 0, null);
                            reconnectQueue.remove(player.getUniqueId());
                        }
                    }

                });

            }

        }, reconnectDelay, reconnectDelay, TimeUnit.SECONDS);
    }

    /**
     * Writes the action with writeUTF; start adds the timeout as a four-byte int and the server
     * name as a UTF string, written as empty when null, while other actions carry only the action.
     */
    private void sendPluginMessage(Server server, String action, int timeout, String serverName) {

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);

            data.writeUTF(action);

            if (action.equals("start")) {
                data.writeInt(timeout);
                data.writeUTF(serverName != null ? serverName : "");
            }

            server.sendData("storm:fallback", out.toByteArray());

        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Plugin message send error", e);
        }
    }

    public Set<String> getMonitoredServers() {
        return monitoredServers;
    }

    /**
     * Resolves each configured name, skips names unknown to the proxy and picks the fewest
     * players, e.g. lobby1 with 12 and lobby2 with 3 gives lobby2; ties keep config order, and
     * null means none resolve.
     */
    public ServerInfo getAvailableFallback() {

        return fallbackServers.stream()
                .map(name -> ProxyServer.getInstance().getServerInfo(name))
                .filter(Objects::nonNull)
                .min(Comparator.comparingInt(s -> s.getPlayers().size()))
                .orElse(null);
    }

    private void debug(String msg) {
        if (debug) {
            getLogger().info("[DEBUG] " + msg);
        }
    }

    private void loadFiles() {

        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        copy("config.yml");
        copy("hu.yml");
        copy("en.yml");
    }

    private void copy(String file) {

        File f = new File(getDataFolder(), file);
        // Copying only missing files keeps user edits across restarts.
        if (f.exists()) return;

        try (InputStream in = getResourceAsStream(file)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "File copy error", e);
        }
    }

    private void loadConfiguration() {

        try {

            File configFile = new File(getDataFolder(), "config.yml");

            Configuration config =
                    ConfigurationProvider.getProvider(YamlConfiguration.class)
                            .load(configFile);

            fallbackServers = config.getStringList("fallback");
            monitoredServers = new HashSet<>(config.getStringList("servers"));
            ignoreReasons = config.getStringList("ignore-reasons");

            reconnectDelay = config.getInt("reconnect-delay");
            reconnectTimeout = config.getInt("reconnect-timeout");
            retryInterval = config.getInt("retry-interval");
            // Only max-retries, debug and language have explicit defaults here (5, false, en).
            maxRetries = config.getInt("max-retries", 5);

            debug = config.getBoolean("debug", false);

            String langName = config.getString("language", "en");

            // The language value becomes the file name directly, so hu loads hu.yml from the data
            // folder.
            File langFile = new File(getDataFolder(), langName + ".yml");

            Configuration langCfg =
                    ConfigurationProvider.getProvider(YamlConfiguration.class)
                            .load(langFile);

            lang = new LangManager(langCfg);

        } catch (Exception e) {
            // Failures are only logged, so the earlier field values stay, and lang remains null if
            // the error came before it was set.
            getLogger().log(Level.SEVERE, "Config load error", e);
        }
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public Map<UUID, ReconnectData> getReconnectQueue() {
        return reconnectQueue;
    }

    public LangManager getLang() {
        return lang;
    }

    /**
     * Returns null both when the player has no entry and when the queued server name no longer
     * resolves.
     */
    public ServerInfo getReconnectTarget(UUID uuid) {
        ReconnectData data = reconnectQueue.get(uuid);
        if (data == null) return null;
        return ProxyServer.getInstance().getServerInfo(data.serverName);
    }

    /**
     * Per-player state that the scheduler task and the reconnect command change in place through
     * public fields.
     */
    public static class ReconnectData {
        public String serverName;
        public long startTime;
        public int attempts;
        public long lastAttempt;

        public ReconnectData(String serverName) {
            this.serverName = serverName;
            this.startTime = System.currentTimeMillis();
            this.lastAttempt = 0;
            this.attempts = 0;
        }
    }
}
