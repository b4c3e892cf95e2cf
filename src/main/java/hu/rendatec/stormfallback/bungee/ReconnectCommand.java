/*
 * Handles the player-run reconnect command by looking up the player's entry in the plugin's shared
 * reconnect queue, resolving the server stored there and trying one connection. The entry is
 * removed when the connection succeeds, and failures count against the plugin's retry limit. The
 * entry and its attempt counter are the same objects the plugin's scheduled retry task updates.
 * Senders that are not players are ignored.
 */
package hu.rendatec.stormfallback.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReconnectCommand extends Command {

    private final StormFallbackBungeePlugin plugin;

    public ReconnectCommand(StormFallbackBungeePlugin plugin) {
        super("reconnect", "stormfallback.reconnect");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (!(sender instanceof ProxiedPlayer player)) return;

        StormFallbackBungeePlugin.ReconnectData data =
                plugin.getReconnectQueue().get(player.getUniqueId());

        if (data == null) {
            player.sendMessage(plugin.getLang().get("no-reconnect"));
            return;
        }

        // A queued server name that no longer resolves in the proxy drops the entry, so no further
        // retries target it.
        ServerInfo target = plugin.getReconnectTarget(player.getUniqueId());

        if (target == null) {
            player.sendMessage(plugin.getLang().get("no-reconnect"));
            plugin.getReconnectQueue().remove(player.getUniqueId());
            return;
        }

        player.sendMessage(plugin.getLang().get("manual-reconnect"));

        player.connect(target, (success, error) -> {

            if (error == null) {

                plugin.getReconnectQueue().remove(player.getUniqueId());

            } else {

                // A failure bumps the shared counter, so manual tries use the same budget as
                // automatic ones; with a limit of 5 and 4 earlier attempts, this failure ends the
                // entry.
                data.attempts++;

                if (data.attempts >= plugin.getMaxRetries()) {
                    player.sendMessage(plugin.getLang().get("server-unavailable"));
                    plugin.getReconnectQueue().remove(player.getUniqueId());
                }
            }

        });

    }
}
