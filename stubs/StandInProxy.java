// A plain stand-in for the BungeeCord proxy (no registry serves it; it is not rebuilt here). It does the host's
// part and no more over the real bungeecord-api: it sets the ProxyServer instance, loads the plug-in jars of a
// plugins folder through the real PluginManager, and plays what players and backend servers do from typed lines
// (README). The proxy, players, servers and scheduler are fakes; the events, PluginManager and plug-ins are real.
import java.io.*;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy {

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        System.setErr(System.out);
    }

    interface Answer {
        Object answer(Object self, String method, Object[] args) throws Exception;
    }

    static final Logger log = Logger.getLogger("StandInProxy");
    static final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    static final Set<String> up = ConcurrentHashMap.newKeySet();
    static final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    static final Map<ProxiedPlayer, Server> connections = new ConcurrentHashMap<>();
    static final ExecutorService network = Executors.newSingleThreadExecutor();
    static final AtomicInteger pending = new AtomicInteger();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static final Map<Object, List<Future<?>>> tasks = new ConcurrentHashMap<>();
    static PluginManager plugins;

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "plugins");
        // Here only the repeating schedule (plugin, task, delay, period, unit) and cancel(Plugin)
        // do anything. Every other scheduler call does nothing and returns null or zero, while
        // BungeeCord carries them out.
        TaskScheduler scheduler = fake(TaskScheduler.class, (self, method, a) -> switch (method) {
            case "schedule" -> {
                Runnable task = (Runnable) a[1];
                tasks.computeIfAbsent(a[0], plugin -> new CopyOnWriteArrayList<>()).add(timer.scheduleAtFixedRate(() -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        log.log(Level.SEVERE, "Task failed", e);
                    }
                }, (long) a[2], (long) a[3], (TimeUnit) a[4]));
                // schedule returns null here, where BungeeCord returns the ScheduledTask.
                yield null;
            }
            case "cancel" -> {
                long stopped = tasks.getOrDefault(a[0], List.of()).stream().filter(task -> task.cancel(false)).count();
                log.info("Scheduler: cancel(" + ((Plugin) a[0]).getDescription().getName() + ") stopped " + stopped + " task(s)");
                yield (int) stopped;
            }
            default -> null;
        });
        ProxyServer.setInstance(new ByteBuddy().subclass(ProxyServer.class).method(ElementMatchers.isAbstract())
                .intercept(InvocationHandlerAdapter.of(handler((self, method, a) -> switch (method) {
                    case "getName" -> "StandInProxy";
                    case "getLogger" -> log;
                    case "getPluginManager" -> plugins;
                    case "getPluginsFolder" -> folder;
                    case "getScheduler" -> scheduler;
                    case "getServerInfo" -> servers.get(a[0]);
                    case "getPlayer" -> players.values().stream().filter(p -> p.getUniqueId().equals(a[0])).findFirst().orElse(null);
                    case "getDisabledCommands" -> List.of();
                    // This configuration answers every getter with null, false or zero, unlike
                    // BungeeCord, which returns the settings from its own config file.
                    case "getConfig" -> fake(ProxyConfig.class, (config, m, x) -> null);
                    // A translation comes out as the key followed by its arguments, not the
                    // localized text that BungeeCord produces.
                    case "getTranslation" -> a[0] + " " + Arrays.toString((Object[]) a[1]);
                    case "registerChannel" -> {
                        log.info("Channel registered: " + a[0]);
                        yield null;
                    }
                    default -> null;
                })))
                .make().load(StandInProxy.class.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance());
        plugins = new PluginManager(ProxyServer.getInstance());
        plugins.detectPlugins(folder);
        plugins.loadPlugins();
        plugins.enablePlugins();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] w = line.trim().split(" +");
            String rest = w.length > 2 ? line.trim().split(" +", 3)[2] : "";
            ProxiedPlayer player = w.length > 1 ? players.get(w[1]) : null;
            switch (w[0]) {
                case "server" -> {
                    servers.computeIfAbsent(w[1], StandInProxy::server);
                    if (w[2].equals("up") ? up.add(w[1]) : up.remove(w[1])) System.out.println(w[1] + " is " + w[2]);
                }
                case "join" -> connect(players.computeIfAbsent(w[1], StandInProxy::player), servers.get(w[2]), (ok, e) -> { });
                case "connect" -> connect(player, servers.get(w[2]), (ok, e) -> { });
                case "leave" -> {
                    players.remove(w[1]);
                    connections.remove(player);
                    System.out.println(w[1] + " left");
                }
                case "kick" -> {
                    ServerKickEvent kick = plugins.callEvent(new ServerKickEvent(player, connections.get(player).getInfo(),
                            new TextComponent(rest), null, ServerKickEvent.State.CONNECTED));
                    if (kick.isCancelled() && kick.getCancelServer() != null) {
                        connect(player, kick.getCancelServer(), (ok, e) -> { });
                    } else {
                        players.remove(w[1]);
                        connections.remove(player);
                        System.out.println(w[1] + " disconnected: " + rest);
                    }
                }
                case "message" -> {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    for (int i = 3; i < w.length; i++) out.writeUTF(w[i]);
                    plugins.callEvent(new PluginMessageEvent(connections.get(player), player, w[2], bytes.toByteArray()));
                }
                case "command" -> {
                    if (!plugins.dispatchCommand(player, rest)) System.out.println("Unknown command: " + rest);
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                default -> System.out.println("Lines: server NAME up|down, join PLAYER SERVER, connect PLAYER SERVER, leave PLAYER,"
                        + " kick PLAYER REASON, message PLAYER CHANNEL TEXT..., command PLAYER COMMAND, wait SECONDS");
            }
            while (pending.get() > 0) Thread.sleep(10);
        }
        for (Plugin plugin : plugins.getPlugins()) plugin.onDisable();
        System.out.println("Proxy stopped");
        System.exit(0);
    }

    // synchronized with the network's answers, which come only after ServerConnectEvent is decided
    static synchronized void connect(ProxiedPlayer player, ServerInfo target, Callback<Boolean> callback) {
        ServerConnectEvent event = plugins.callEvent(new ServerConnectEvent(player, target));
        if (event.isCancelled()) {
            later(() -> callback.done(false, null));
            return;
        }
        ServerInfo to = event.getTarget();
        Server current = connections.get(player);
        if (current != null && current.getInfo() == to) {
            System.out.println(player + " is already on " + to);
            return;
        }
        later(() -> {
            if (!up.contains(to.getName())) {
                System.out.println(player + " could not connect to " + to);
                callback.done(false, new IOException(to + " is down"));
                return;
            }
            Server server = fake(Server.class, (self, method, a) -> switch (method) {
                case "getInfo" -> to;
                case "sendData" -> {
                    System.out.println(to + " gets on " + a[0] + ": " + readable((byte[]) a[1]));
                    yield null;
                }
                default -> null;
            });
            System.out.println(player + " connected to " + to);
            plugins.callEvent(new ServerConnectedEvent(player, server)); // before the switch, as in the proxy
            connections.put(player, server);
            callback.done(true, null);
        });
    }

    // storm:fallback as the backend reads it: an action, and with "start" a timeout and a server
    static String readable(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String action = in.readUTF();
        return in.available() > 0 ? action + " " + in.readInt() + " " + in.readUTF() : action;
    }

    static void later(Runnable answer) {
        pending.incrementAndGet();
        network.execute(() -> {
            try {
                synchronized (StandInProxy.class) {
                    answer.run();
                }
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    @SuppressWarnings("unchecked")
    static ProxiedPlayer player(String name) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        return fake(ProxiedPlayer.class, (self, method, a) -> switch (method) {
            case "getName", "toString" -> name;
            case "getUniqueId" -> id;
            // Every permission check passes here, unlike BungeeCord, which checks the permissions
            // granted to the player.
            case "hasPermission" -> true;
            case "getServer" -> connections.get(self);
            case "connect" -> {
                connect((ProxiedPlayer) self, (ServerInfo) a[0], a.length > 1 ? (Callback<Boolean>) a[1] : (ok, e) -> { });
                yield null;
            }
            case "sendMessage" -> {
                System.out.println(name + " sees: " + ChatColor.stripColor((String) a[0]));
                yield null;
            }
            // Any other player method, such as disconnect, does nothing here and returns null,
            // false or zero, while BungeeCord acts on the connection.
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    static ServerInfo server(String name) {
        return fake(ServerInfo.class, (self, method, a) -> switch (method) {
            case "getName", "toString" -> name;
            case "getPlayers" -> connections.keySet().stream().filter(p -> connections.get(p).getInfo() == self).toList();
            case "ping" -> {
                // A reachable server answers with an empty ServerPing, with no players, version or
                // description, while BungeeCord fills it from the backend's reply.
                later(() -> ((Callback<ServerPing>) a[0]).done(up.contains(name) ? new ServerPing() : null,
                        up.contains(name) ? null : new IOException(name + " is down")));
                yield null;
            }
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, handler(answer));
    }

    static InvocationHandler handler(Answer answer) {
        return (self, method, args) -> {
            Class<?> type = method.getReturnType();
            if (method.getName().equals("equals")) return self == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(self);
            Object result = answer.answer(self, method.getName(), args);
            return result != null || !type.isPrimitive() || type == void.class ? result : Array.get(Array.newInstance(type, 1), 0);
        };
    }
}
