/*
 * Loads chat text from the message configuration. get looks up a key and turns '&' colour codes
 * into section-sign codes. The two-argument get then replaces each placeholder string with its
 * value, literally and in map order.
 */
package hu.rendatec.stormfallback.bungee;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;

public class LangManager {

    private final Configuration messages;

    public LangManager(Configuration messages) {
        this.messages = messages;
    }

    public String get(String key) {
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key));
    }

    public String get(String key, Map<String, String> placeholders) {
        String message = get(key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            message = message.replace(placeholder.getKey(), placeholder.getValue());
        }
        return message;
    }
}
