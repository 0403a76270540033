// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.command;

/** The proxy's command registry. */
public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
