// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/** Fired before a player connects to a server; a denied result keeps him where he is. */
public final class ServerPreConnectEvent {
    private final Player player;
    private final RegisteredServer originalServer;
    private ServerResult result = new ServerResult(true);

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.originalServer = originalServer;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getOriginalServer() {
        return originalServer;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static final class ServerResult {
        private final boolean allowed;

        private ServerResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static ServerResult denied() {
            return new ServerResult(false);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
