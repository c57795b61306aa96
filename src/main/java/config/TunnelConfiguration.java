/*
 * Only kind 3 generates a key pair; every other kind leaves keyCodec null. interfaceSection stays
 * null until the caller assigns it.
 */
package config;

import crypto.KeyCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * kind 0 is a configuration being built: interfaceSection and peers are filled by the caller.
 * kind 3 is a session's key pair: keyCodec holds a new crypto.KeyCodec.
 */
public final class TunnelConfiguration {
    public InterfaceSection interfaceSection;
    /**
     * Filled in place by the caller, and TunnelConfig copies it at construction.
     */
    public final List<Peer> peers = new ArrayList<>();
    public final Object keyCodec;

    public TunnelConfiguration(int kind) {
        keyCodec = kind == 3 ? new KeyCodec() : null;
    }
}
