// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

/** Whoever types a command: the console or a player. */
public interface CommandSource {
    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
