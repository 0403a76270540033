// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/** The proxy, as a plugin sees it. Names are matched ignoring case. */
public interface ProxyServer {
    CommandManager getCommandManager();

    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    Optional<RegisteredServer> getServer(String name);

    Collection<Player> getAllPlayers();
}
