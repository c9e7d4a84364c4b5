package xyz.lanlevio.messaging.messages;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * A plugin's decryption request; the bus checks its token.
 */
public record DecryptMessageRequest(String requestId, String authToken) implements IdentityMessage {
}
