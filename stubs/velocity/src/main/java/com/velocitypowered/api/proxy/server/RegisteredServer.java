// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import java.util.Collection;

/** A backend server the proxy knows. */
public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();
}
