package xyz.lanlevio.messaging.messages;

import java.util.List;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Asks for an event of the given kind, content and tags to be signed.
 */
public record SignEventRequest(String requestId, String authToken, int kind, String content, List<List<String>> tags)
        implements IdentityMessage {
}
