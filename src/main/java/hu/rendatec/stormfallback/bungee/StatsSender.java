/*
 * Sends one HTTP GET carrying an identifier and the current time to a statistics endpoint, then
 * logs the status code and response body. The endpoint can be overridden with the
 * stormfallback.stats.endpoint system property. Any exception is caught and logged as a warning.
 */
package hu.rendatec.stormfallback.bungee;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StatsSender {

    private final StormFallbackBungeePlugin plugin;
    private final String endpoint = System.getProperty("stormfallback.stats.endpoint", "https://stats.example/stats.php");

    public StatsSender(StormFallbackBungeePlugin plugin) {
        this.plugin = plugin;
    }

    public void sendPing() {
        try {
            // Szerver ID
            String serverId = getServerId();

            // Idő (milliszekundum -> string)
            String time = String.valueOf(System.currentTimeMillis());

            // URL összeállítása
            String urlStr = endpoint
                    + "?serverId=" + URLEncoder.encode(serverId, "UTF-8")
                    + "&time=" + URLEncoder.encode(time, "UTF-8");

            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Five-second connect and read timeouts bound how long the call blocks, since it runs
            // on the caller's thread.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            int response = con.getResponseCode();
            // Non-2xx responses are read from the error stream, which can be null; the check below
            // then leaves the text empty.
            InputStream is = (response >= 200 && response < 300)
                    ? con.getInputStream()
                    : con.getErrorStream();

            String responseText = "";
            if (is != null) {
                responseText = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }

            plugin.getLogger().info("Stats sent: " + response);
            plugin.getLogger().info("Response: " + responseText);

        } catch (Exception e) {
            plugin.getLogger().warning("Stats error: " + e.getMessage());
        }
    }

    private String getServerId() {
        // A new random UUID is produced per call, so each ping carries a different identifier.
        return UUID.randomUUID().toString();
    }
}
