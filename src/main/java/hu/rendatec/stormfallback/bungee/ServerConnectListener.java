/*
 * Intercepts connections to monitored servers and pings the target asynchronously. When the ping
 * fails or returns no result, the player is sent to the least-loaded fallback and the original
 * server is queued for automatic reconnection. A null target, an unmonitored server or a missing
 * fallback leaves the connection alone.
 */
package hu.rendatec.stormfallback.bungee;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerConnectListener implements Listener {

    private final StormFallbackBungeePlugin plugin;

    public ServerConnectListener(StormFallbackBungeePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {

        ServerInfo target = event.getTarget();
        if (target == null) return;
        String serverName = target.getName();

        if (!plugin.getMonitoredServers().contains(serverName)) return;

        ProxiedPlayer player = event.getPlayer();

        // check if server is alive
        target.ping((result, error) -> {
            if (error != null || result == null) {
                // server is offline
                ServerInfo fallback = plugin.getAvailableFallback();

                if (fallback == null) return;

                event.setCancelled(true);

                player.sendMessage(plugin.getLang().get("server-restarting"));
                // The entry below is added with putIfAbsent, so a player already waiting keeps
                // their original server, attempt count and start time.
                player.connect(fallback);

                // add into auto reconnect queue
                plugin.getReconnectQueue().putIfAbsent(
                        player.getUniqueId(),
                        new StormFallbackBungeePlugin.ReconnectData(serverName)
                );
            }
        });
    }
}
