/*
 * Returns the outcome of a sign request under that request's id; failure builds the unsuccessful
 * form with its error text.
 */
package xyz.lanlevio.messaging.messages;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * The answer to a {@link SignEventRequest}.
 */
public record SignEventResponse(String requestId, boolean success, String errorMessage) implements IdentityMessage {

    public static SignEventResponse failure(String requestId, String errorMessage) {
        return new SignEventResponse(requestId, false, errorMessage);
    }
}
