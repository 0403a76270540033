// Stand-in for the Velocity proxy, which is not served here and is not rebuilt: it loads one plugin
// through Guice, fires its events and lets the console and players type lines on standard input.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started as {@code StandinProxy PLUGIN_CLASS SERVER...}; each line on standard input is one of
 * {@code join NAME [PERMISSION...]}, {@code quit NAME}, {@code NAME /server SERVER},
 * {@code NAME /COMMAND ARGS}, {@code [NAME] tab COMMAND ARGS}, or a console command.
 */
public final class StandinProxy implements ProxyServer, CommandManager {
    private final Path pluginsFolder;
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private Object plugin;
    private List<Method> listeners;

    public StandinProxy(Path pluginsFolder, String... serverNames) {
        this.pluginsFolder = pluginsFolder;
        for (String name : serverNames) {
            servers.put(key(name), new Backend(new ServerInfo(name)));
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        StandinProxy proxy = new StandinProxy(Path.of("plugins"), Arrays.copyOfRange(args, 1, args.length));
        proxy.load(Class.forName(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            proxy.type(line);
        }
    }

    /** Creates the plugin through Guice, registers its listeners and fires ProxyInitializeEvent. */
    public void load(Class<?> pluginClass) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(id));
        }).getInstance(pluginClass);
        listeners = Arrays.stream(pluginClass.getMethods())
                .filter(method -> method.isAnnotationPresent(Subscribe.class)).toList();
        fire(new ProxyInitializeEvent());
    }

    /** Handles one line, as typed on standard input. */
    public void type(String line) {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        OnlinePlayer player = players.get(key(parts[0]));
        if (parts[0].equals("join") && !rest.isEmpty()) {
            String[] words = rest.split(" ");
            players.put(key(words[0]), new OnlinePlayer(words[0], List.of(words).subList(1, words.length)));
        } else if (parts[0].equals("quit")) {
            players.remove(key(rest));
        } else if (parts[0].equals("tab")) {
            run(console, rest, true);
        } else if (player != null && rest.startsWith("tab ")) {
            run(player, rest.substring(4), true);
        } else if (player != null && rest.startsWith("/server ")) {
            connect(player, rest.substring(8));
        } else if (player != null && rest.startsWith("/")) {
            run(player, rest.substring(1), false);
        } else {
            run(console, line, false);
        }
    }

    private void run(CommandSource source, String text, boolean tab) {
        String[] parts = text.split(" ", 2);
        SimpleCommand command = commands.get(key(parts[0]));
        // An unregistered command gets this reply here even from a player, whereas Velocity
        // forwards a player's unknown command to his backend server.
        if (command == null) {
            source.sendMessage(Component.text("Unknown command."));
            return;
        }
        // For Tab a trailing space starts an empty last argument; a bare alias has no arguments.
        String[] arguments = parts.length < 2 || parts[1].isEmpty() ? new String[0] : parts[1].split(" ", tab ? -1 : 0);
        Call call = new Call(source, arguments);
        if (tab) {
            System.out.println(String.join(", ", command.suggest(call)));
        } else {
            command.execute(call);
        }
    }

    private void connect(OnlinePlayer player, String name) {
        Optional<RegisteredServer> target = getServer(name);
        if (target.isEmpty()) {
            player.sendMessage(Component.text("Unknown server."));
            return;
        }
        ServerPreConnectEvent event = new ServerPreConnectEvent(player, target.get());
        fire(event);
        if (event.getResult().isAllowed()) {
            // The player switches server as soon as the event allows it, with no backend
            // connection that could fail, unlike Velocity.
            player.server = target.get();
            System.out.println(player.name + " connected to " + target.get().getServerInfo().getName());
        }
    }

    private void fire(Object event) {
        for (Method listener : listeners) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return () -> () -> List.of(alias);
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(key(alias), command));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(key(username)));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return getAllPlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst();
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(key(name)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final class Backend implements RegisteredServer {
        private final ServerInfo info;

        Backend(ServerInfo info) {
            this.info = info;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return players.values().stream().filter(player -> player.server == this).map(Player.class::cast).toList();
        }
    }

    /** An online player holding just the permissions given on join, with an offline-mode UUID. */
    private static final class OnlinePlayer implements Player {
        private final String name;
        private final List<String> permissions;
        private final UUID uuid;
        private RegisteredServer server;

        OnlinePlayer(String name, List<String> permissions) {
            this.name = name;
            this.permissions = permissions;
            // Every player gets the offline-mode UUID derived from his name; Velocity does this
            // only in offline mode and otherwise uses the UUID from authentication.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public void sendMessage(Component message) {
            // Writes the message to standard output as plain text behind the name, dropping any
            // styling, where Velocity sends the component to the player's client.
            System.out.println("[" + name + "] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }
    }
}
