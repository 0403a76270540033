/*
 * A Velocity proxy plugin that keeps a saved set of player UUIDs, called OPs, and uses it to gate
 * joins to a fixed list of backend servers. On proxy start it loads the set from ops.properties in
 * the data directory and registers /opgate, whose subcommands add, remove, list and reload
 * entries; add and remove rewrite the file at once. Two pieces of state work together: ops holds
 * the UUIDs that the connect check reads, and opNames maps each UUID string to the last known
 * username for display and for lookup by name. loadOps must run before saveOps, because it sets
 * opsFile.
 */
package xyz.peltaza.opgate;

import com.google.inject.Inject;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

@Plugin(
        id = "opgate",
        name = "OpGate",
        version = "4.0.0",
        authors = {"Example Author"}
)
public class OpGate {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Volatile because loadOps swaps in a whole new set rather than editing this one, and readers
    // such as the connect check must see the new reference.
    private volatile Set<UUID> ops = ConcurrentHashMap.newKeySet();
    // Keys are UUID strings and values are usernames, the same layout as ops.properties; this
    // object is cleared and refilled in place, unlike ops.
    private final Properties opNames = new Properties();
    // Stays null until loadOps first runs; saveOps writes to whatever path this holds.
    private Path opsFile;

    // Compared ignoring case against the requested server's name, so "Main1" is gated too.
    private static final String[] GATED_SERVERS = {
            "main1",
            "main2"
    };

    @Inject
    public OpGate(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Loading before registering the command means list and removeop work on the saved entries
        // from the first use.
        loadOps();
        logger.info("OpGate v4.0.0 loaded with {} permanent OP(s).", ops.size());

        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("opgate").build(),
                new SimpleCommand() {
                    @Override
                    public void execute(Invocation invocation) {
                        CommandSource src = invocation.source();
                        String[] args = invocation.arguments();
                        boolean console = src instanceof ConsoleCommandSource;
                        // True for holders of opgate.admin or opgate.op, and for any player
                        // already in ops.
                        boolean admin = canManageOps(src);

                        if (!console && !admin) {
                            src.sendMessage(Component.text("No permission!", NamedTextColor.RED));
                            return;
                        }

                        if (args.length == 0) {
                            sendUsage(src);
                            return;
                        }

                        // Only the first one or two arguments are read; anything after a player
                        // name is ignored.
                        switch (args[0].toLowerCase()) {
                            case "addop" -> {
                                if (args.length < 2) {
                                    src.sendMessage(Component.text("Usage: /opgate addop <player>", NamedTextColor.YELLOW));
                                    return;
                                }
                                addOp(src, args[1]);
                            }
                            case "removeop" -> {
                                if (args.length < 2) {
                                    src.sendMessage(Component.text("Usage: /opgate removeop <player>", NamedTextColor.YELLOW));
                                    return;
                                }
                                removeOp(src, args[1]);
                            }
                            case "list" -> listOps(src);
                            case "reload" -> {
                                // Reads the file again and replaces the in-memory set, so entries
                                // edited by hand in the file take effect.
                                loadOps();
                                src.sendMessage(Component.text("Reloaded OpGate OPs from disk.", NamedTextColor.GREEN));
                            }
                            default -> sendUsage(src);
                        }
                    }

                    @Override
                    public List<String> suggest(Invocation invocation) {
                        String[] args = invocation.arguments();
                        // Sources that cannot manage OPs get no completions at all.
                        if (!canManageOps(invocation.source())) {
                            return List.of();
                        }

                        if (args.length == 0) {
                            return List.of("addop", "removeop", "list", "reload");
                        }

                        if (args.length == 1) {
                            return startsWith(List.of("addop", "removeop", "list", "reload"), args[0]);
                        }

                        // Completes from every player on the proxy. For example, "/opgate addop
                        // st" with Steve and alex online gives [Steve].
                        if (args.length == 2 && (args[0].equalsIgnoreCase("addop") || args[0].equalsIgnoreCase("removeop"))) {
                            return startsWith(server.getAllPlayers().stream()
                                    .map(Player::getUsername)
                                    .sorted(String.CASE_INSENSITIVE_ORDER)
                                    .toList(), args[1]);
                        }

                        return List.of();
                    }
                }
        );
    }

    // Needs the target to be online, since the UUID comes from the live player. The name is stored
    // and saved even when the UUID was already present, which refreshes a changed username.
    private void addOp(CommandSource src, String targetName) {
        Optional<Player> target = server.getPlayer(targetName);
        if (target.isEmpty()) {
            src.sendMessage(Component.text("Player not found. They need to be online the first time you add them.", NamedTextColor.RED));
            return;
        }

        Player player = target.get();
        boolean added = ops.add(player.getUniqueId());
        opNames.setProperty(player.getUniqueId().toString(), player.getUsername());
        saveOps();

        if (added) {
            src.sendMessage(Component.text(player.getUsername() + " is now a permanent OpGate OP.", NamedTextColor.GREEN));
        } else {
            src.sendMessage(Component.text(player.getUsername() + " was already an OpGate OP.", NamedTextColor.YELLOW));
        }
    }

    // Console always passes; other sources need a permission node or membership in ops.
    private boolean canManageOps(CommandSource src) {
        if (src instanceof ConsoleCommandSource) {
            return true;
        }
        return src.hasPermission("opgate.admin")
                || src.hasPermission("opgate.op")
                || (src instanceof Player player && ops.contains(player.getUniqueId()));
    }

    private void removeOp(CommandSource src, String targetName) {
        // A stored-name match is tried first, then the UUID of an online player with that name. So
        // an OP who renamed can be removed by the old stored name, or by the new name while
        // online.
        Optional<UUID> stored = findStoredOp(targetName);
        Optional<Player> currentPlayer = server.getPlayer(targetName);
        UUID targetId = stored.or(() -> currentPlayer.map(Player::getUniqueId)).orElse(null);

        // remove returns false when the UUID resolved from an online player is not an OP, which
        // gives the same reply as an unknown name.
        if (targetId == null || !ops.remove(targetId)) {
            src.sendMessage(Component.text(targetName + " is not an OpGate OP.", NamedTextColor.YELLOW));
            return;
        }

        // The name is read before the entry is deleted, falling back to the typed name when none
        // was stored.
        String removedName = opNames.getProperty(targetId.toString(), targetName);
        opNames.remove(targetId.toString());
        saveOps();
        src.sendMessage(Component.text(removedName + " is no longer an OpGate OP.", NamedTextColor.GREEN));
    }

    private void listOps(CommandSource src) {
        if (ops.isEmpty()) {
            src.sendMessage(Component.text("No OpGate OPs.", NamedTextColor.YELLOW));
            return;
        }

        // Each entry shows the live username if the player is online, else the stored name, else
        // the raw UUID; the result is sorted ignoring case.
        String names = ops.stream()
                .map(id -> server.getPlayer(id)
                        .map(Player::getUsername)
                        .orElse(opNames.getProperty(id.toString(), id.toString())))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.joining(", "));
        src.sendMessage(Component.text("OpGate OPs: " + names, NamedTextColor.GREEN));
    }

    // Names compare ignoring case. If two stored OPs share a name, which one is found depends
    // on the set's iteration order.
    private Optional<UUID> findStoredOp(String targetName) {
        // Ids with no stored name compare as "", so a non-empty name never matches them.
        return ops.stream()
                .filter(id -> opNames.getProperty(id.toString(), "").equalsIgnoreCase(targetName))
                .findFirst();
    }

    private void sendUsage(CommandSource src) {
        src.sendMessage(Component.text("Usage: /opgate addop <player>, /opgate removeop <player>, /opgate list, /opgate reload", NamedTextColor.YELLOW));
    }

    // Keeps the input order and drops values whose lowercase form lacks the lowercase prefix; an
    // empty prefix keeps every value.
    private List<String> startsWith(List<String> values, String prefix) {
        String lowercase = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowercase))
                .toList();
    }

    // The ids are read into a fresh set that then replaces ops, so a reload drops in-memory
    // entries that are not on disk and connect checks never see a half-filled set. A missing file
    // leaves no OPs.
    private void loadOps() {
        opsFile = dataDirectory.resolve("ops.properties");
        Set<UUID> loaded = ConcurrentHashMap.newKeySet();
        // Cleared first so names of entries that were removed from the file do not linger.
        opNames.clear();

        if (!Files.exists(opsFile)) {
            ops = loaded;
            return;
        }

        try (InputStream input = Files.newInputStream(opsFile)) {
            opNames.load(input);
            // Every key is tried as a UUID. Invalid keys are logged and skipped for ops, but they
            // stay in opNames.
            for (String key : opNames.stringPropertyNames()) {
                try {
                    loaded.add(UUID.fromString(key));
                } catch (IllegalArgumentException e) {
                    logger.warn("Ignoring invalid OpGate OP UUID in {}: {}", opsFile, key);
                }
            }
        } catch (IOException e) {
            // On a read error, ops still ends up as the ids read so far, possibly none.
            logger.error("Failed to load OpGate OPs from {}.", opsFile, e);
        }
        ops = loaded;
    }

    // Builds a new Properties from ops alone, so names in opNames whose key is not in ops are not
    // written.
    private void saveOps() {
        try {
            Files.createDirectories(dataDirectory);
            List<UUID> sorted = new ArrayList<>(ops);
            sorted.sort(Comparator.comparing(id -> opNames.getProperty(id.toString(), "")));

            Properties sortedProps = new Properties();
            for (UUID id : sorted) {
                // An id with no stored name is written with the id itself as its value.
                sortedProps.setProperty(id.toString(), opNames.getProperty(id.toString(), id.toString()));
            }

            try (OutputStream output = Files.newOutputStream(opsFile)) {
                sortedProps.store(output, "Permanent OpGate OPs. Remove entries with /opgate removeop <player>.");
            }
        } catch (IOException e) {
            // A failed write is only logged; the in-memory set keeps the change.
            logger.error("Failed to save OpGate OPs to {}.", opsFile, e);
        }
    }

    // Joins to servers outside GATED_SERVERS pass untouched. On a gated server, a player who is in
    // ops or holds opgate.bypass always gets through; anyone else gets through only if someone
    // already there counts as an operator.
    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        // Uses the server the player asked for, before any change to the event's result.
        String targetName = event.getOriginalServer().getServerInfo().getName();
        boolean gatedServer = java.util.Arrays.stream(GATED_SERVERS)
                .anyMatch(name -> name.equalsIgnoreCase(targetName));
        if (!gatedServer) {
            return;
        }

        Player player = event.getPlayer();
        if (ops.contains(player.getUniqueId()) || player.hasPermission("opgate.bypass")) {
            return;
        }

        // The server is looked up again by name, and the join is allowed if no registered server
        // has that name.
        Optional<RegisteredServer> target = server.getServer(targetName);
        if (target.isEmpty()) {
            return;
        }

        // Only let the player in if an operator is already on the target server
        boolean opOnline = target.get().getPlayersConnected().stream()
                .anyMatch(p -> ops.contains(p.getUniqueId()) || p.hasPermission("opgate.op"));

        // An opgate.op holder already on the server counts as online, but that permission alone
        // does not let its holder in. For example, such a player joining an empty main1 while not
        // in ops and without opgate.bypass is denied.
        if (!opOnline) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            player.sendMessage(Component.text("No Operators Online!", NamedTextColor.RED));
        }
    }

}
