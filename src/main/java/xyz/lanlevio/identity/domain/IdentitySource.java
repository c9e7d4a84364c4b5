package xyz.lanlevio.identity.domain;

/**
 * Source types for Nostr identities.
 * <p>
 * This enum defines the different methods by which private keys can be stored and accessed for signing operations:
 * <ul>
 *   <li>{@link #LOCAL} - Private key stored locally</li>
 *   <li>{@link #BUNKER} - Remote-signer service (NIP-46) where the private key never leaves the bunker</li>
 * </ul>
 *
 * @see BunkerIdentity
 */
public enum IdentitySource {
    /** Private key stored locally. */
    LOCAL,
    /** Private key stored remotely in a bunker signer service using NIP-46 RPC */
    BUNKER,
}
