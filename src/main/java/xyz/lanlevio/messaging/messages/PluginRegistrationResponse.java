/*
 * Returns a plugin's registration outcome under the request's id.
 */
package xyz.lanlevio.messaging.messages;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * The plugin's authentication token, or why registration failed.
 */
public record PluginRegistrationResponse(String requestId, boolean success, String authToken, String errorMessage)
        implements IdentityMessage {

    /**
     * On success errorMessage is null; on failure authToken is null, so only one of the two is
     * ever set by these factories.
     */
    public static PluginRegistrationResponse success(String requestId, String authToken) {
        return new PluginRegistrationResponse(requestId, true, authToken, null);
    }

    public static PluginRegistrationResponse failure(String requestId, String errorMessage) {
        return new PluginRegistrationResponse(requestId, false, null, errorMessage);
    }
}
