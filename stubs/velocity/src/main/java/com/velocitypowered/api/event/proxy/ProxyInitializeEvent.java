// Stand-in for the Velocity API, which no reachable registry serves: only the members OpGate and the stand-in proxy call.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plugins. */
public final class ProxyInitializeEvent {
}
