/*
 * Blocks ordinary players from connecting to a fixed list of backend servers unless an operator is
 * already on that server. A set of player UUIDs is shared by two parts: the opgate command
 * registered at proxy start, which fills and empties it, and the pre-connect listener, which reads
 * it. For a gated target, the listener lets set members and holders of opgate.bypass through at
 * once. It denies everyone else unless a player already on the target is in the set or holds
 * opgate.op. The set is held only in memory for the life of the plugin instance.
 */
package xyz.peltaza.opgate;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

@Plugin(id = "opgate", name = "OpGate", version = "4.0.0", authors = "ExampleAuthor")
public class OpGate {

    private final ProxyServer server;
    private final Logger logger;
    // Edit these server names to match your actual servers
    private static final String[] GATED_SERVERS = { "main1", "main2" }; 
    /**
     * Keyed by UUID rather than name, so entries keep matching a player whatever name is later
     * typed. It is a concurrent set because command execution and connection events can run on
     * different proxy threads.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    /**
     * Velocity builds the plugin through Guice, injecting the proxy and the plugin's logger.
     */
    @Inject
    public OpGate(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        logger.info("OpGate v3.0.0 loaded!");

        // Registration waits for proxy initialisation so the command manager is ready, and the
        // command has the single alias opgate.
        server.getCommandManager().register(
            server.getCommandManager().metaBuilder("opgate").build(),
            new SimpleCommand() {
                @Override
                public void execute(Invocation invocation) {
                    CommandSource source = invocation.source();
                    String[] args = invocation.arguments();

                    // Only the console or a player holding opgate.admin passes; any other kind of
                    // command source is refused, even if it has the permission.
                    boolean isConsole = source instanceof ConsoleCommandSource;
                    boolean isAdmin = source instanceof Player && source.hasPermission("opgate.admin");

                    if (!isConsole && !isAdmin) {
                        source.sendMessage(Component.text("No permission!", NamedTextColor.RED));
                        return;
                    }

                    if (args.length == 0) {
                        source.sendMessage(Component.text("Usage: /opgate addop/removeop/list <player>", NamedTextColor.YELLOW));
                        return;
                    }

                    // The subcommand is matched ignoring case, so ADDOP behaves like addop;
                    // args[1] is taken as the player name.
                    switch (args[0].toLowerCase()) {
                        case "addop" -> {
                            if (args.length < 2) {
                                source.sendMessage(Component.text("Usage: /opgate addop <player>", NamedTextColor.YELLOW));
                                return;
                            }
                            // Lookup by name finds only players connected to the proxy right now,
                            // so an offline player cannot be added by name.
                            Optional<Player> target = server.getPlayer(args[1]);
                            if (target.isEmpty()) {
                                source.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
                                return;
                            }
                            ops.add(target.get().getUniqueId());
                            source.sendMessage(Component.text(args[1] + " is now an OpGate OP!", NamedTextColor.GREEN));
                        }

                        case "removeop" -> {
                            if (args.length < 2) {
                                source.sendMessage(Component.text("Usage: /opgate removeop <player>", NamedTextColor.YELLOW));
                                return;
                            }
                            Optional<Player> target = server.getPlayer(args[1]);
                            if (target.isEmpty()) {
                                source.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
                                return;
                            }
                            // Removing a UUID that is not in the set changes nothing, but the
                            // confirmation is still sent.
                            ops.remove(target.get().getUniqueId());
                            source.sendMessage(Component.text(args[1] + " is no longer an OpGate OP!", NamedTextColor.YELLOW));
                        }

                        case "list" -> {
                            if (ops.isEmpty()) {
                                source.sendMessage(Component.text("No OpGate OPs.", NamedTextColor.YELLOW));
                                return;
                            }
                            StringBuilder list = new StringBuilder("OpGate OPs: ");
                            // Only members who are online are named; offline UUIDs are skipped, so
                            // the message can be just the prefix when every member is offline.
                            for (UUID uuid : ops) {
                                server.getPlayer(uuid).ifPresent(p -> list.append(p.getUsername()).append(", "));
                            }
                            source.sendMessage(Component.text(list.toString(), NamedTextColor.GREEN));
                        }

                        // Any unknown subcommand reprints the general usage text.
                        default -> source.sendMessage(Component.text("Usage: /opgate addop/removeop/list <player>", NamedTextColor.YELLOW));
                    }
                }
            }
        );
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        // 1. Only the name of the target server is needed here
        String targetName = event.getOriginalServer().getServerInfo().getName();
        
        // Does this server matter to us?
        boolean isGated = false;
        // For example, a target named Main1 matches main1 because case is ignored, while lobby
        // matches nothing and the connection passes untouched.
        for (String gated : GATED_SERVERS) {
            if (gated.equalsIgnoreCase(targetName)) {
                isGated = true;
                break;
            }
        }
        if (!isGated) return;

        // 2. Is the JOINING player an op or allowed to bypass?
        // If yes, let them pass without looking at the target server.
        Player player = event.getPlayer();
        if (ops.contains(player.getUniqueId())) return;
        if (player.hasPermission("opgate.bypass")) return;

        // 3. The player is a normal user: check whether an op is on the target server.
        
        // We use getServer(name) to find the actual server instance
        Optional<RegisteredServer> targetServer = server.getServer(targetName);

        if (targetServer.isEmpty()) return; // No server registered under this name

        // The joining player is not yet on the target, so only players already there are counted,
        // and one member of the set or one holder of opgate.op is enough.
        boolean opOnline = targetServer.get().getPlayersConnected().stream()
            .anyMatch(p -> ops.contains(p.getUniqueId()) || p.hasPermission("opgate.op"));

        if (!opOnline) {
            // When an operator is present the result is left as it was, so the original connection
            // goes ahead.
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            player.sendMessage(Component.text("No Operators Online!", NamedTextColor.RED));
        }
    }
}
