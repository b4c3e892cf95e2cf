/*
 * Lets a backend server ask the proxy to move a player by sending a plugin message on the
 * storm:serverselector channel. The constructor registers both the channel and the listener, so
 * creating an instance activates it. The handler reads an action and a server name, and connects
 * the player only when the action is connect.
 */
package hu.rendatec.stormfallback.bungee;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class ServerSelectorListener implements Listener {

    private final Plugin plugin;

    public ServerSelectorListener(Plugin plugin) {
        this.plugin = plugin;
        ProxyServer.getInstance().registerChannel("storm:serverselector");
        ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getTag().equals("storm:serverselector")) return;
        // Only messages whose receiver is a player are handled, and that player is the one moved.
        if (!(event.getReceiver() instanceof ProxiedPlayer player)) return;

        // The payload must hold two strings in writeUTF format, action first and then server name;
        // a shorter or malformed payload throws and is only printed.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            String action = in.readUTF();
            String server = in.readUTF();

            // Unknown actions are read and silently ignored.
            if (action.equalsIgnoreCase("connect")) {
                ServerInfo target = ProxyServer.getInstance().getServerInfo(server);
                if (target != null) {
                    player.connect(target);
                    player.sendMessage("§aÁtirányítás a " + server + " szerverre...");
                } else {
                    player.sendMessage("§cA szerver nem található: " + server);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
