/*
 * Returns the outcome of a decrypt request under that request's id; failure builds the
 * unsuccessful form with its error text.
 */
package xyz.lanlevio.messaging.messages;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * The answer to a {@link DecryptMessageRequest}.
 */
public record DecryptMessageResponse(String requestId, boolean success, String errorMessage) implements IdentityMessage {

    public static DecryptMessageResponse failure(String requestId, String errorMessage) {
        return new DecryptMessageResponse(requestId, false, errorMessage);
    }
}
