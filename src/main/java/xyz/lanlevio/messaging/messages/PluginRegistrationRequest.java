/*
 * Asks for a plugin's token, given the plugin's name and version.
 */
package xyz.lanlevio.messaging.messages;

import java.util.UUID;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Asks for an authentication token for a plugin.
 */
public record PluginRegistrationRequest(String requestId, String pluginName, String pluginVersion)
        implements IdentityMessage {

    /**
     * Each request gets a fresh random UUID as its id, which the response carries back.
     */
    public static PluginRegistrationRequest create(String pluginName, String pluginVersion) {
        return new PluginRegistrationRequest(UUID.randomUUID().toString(), pluginName, pluginVersion);
    }
}
