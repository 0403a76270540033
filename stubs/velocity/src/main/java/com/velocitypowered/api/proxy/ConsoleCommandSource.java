// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/** The proxy's console. */
public interface ConsoleCommandSource extends CommandSource {
}
