package xyz.lanlevio.messaging.messages;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * A plugin's encryption request; the bus checks its token.
 */
public record EncryptMessageRequest(String requestId, String authToken) implements IdentityMessage {
}
