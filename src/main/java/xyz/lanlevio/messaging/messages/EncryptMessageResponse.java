/*
 * Returns the outcome of an encrypt request under that request's id; failure builds the
 * unsuccessful form with its error text.
 */
package xyz.lanlevio.messaging.messages;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * The answer to a {@link EncryptMessageRequest}.
 */
public record EncryptMessageResponse(String requestId, boolean success, String errorMessage) implements IdentityMessage {

    public static EncryptMessageResponse failure(String requestId, String errorMessage) {
        return new EncryptMessageResponse(requestId, false, errorMessage);
    }
}
