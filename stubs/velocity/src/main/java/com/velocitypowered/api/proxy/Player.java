// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import java.util.UUID;

/** A player online on the proxy. */
public interface Player extends CommandSource {
    UUID getUniqueId();

    String getUsername();
}
